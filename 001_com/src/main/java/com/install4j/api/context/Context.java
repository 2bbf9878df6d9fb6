package com.install4j.api.context;

/**
 * The context in which beans run.
 */
public interface Context {
}
