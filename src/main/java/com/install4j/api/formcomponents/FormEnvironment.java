package com.install4j.api.formcomponents;

/**
 * The form a form component is placed in, passed to its scripts.
 */
public interface FormEnvironment {
}
