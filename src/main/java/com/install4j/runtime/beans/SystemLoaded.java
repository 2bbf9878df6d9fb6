package com.install4j.runtime.beans;

/**
 * Marks bean classes that the installer runtime loads from its own class path, so the compiler
 * does not add their jar file as an extension.
 */
public interface SystemLoaded {
}
