package com.welneria.internal.classpath;

/**
 * An entry chosen from a class path or module path, such as a main class.
 */
public interface ClassPathEntry {
    /**
     * The entry's name on its path, e.g. a class name, or a module's path for a module.
     */
    String getPath();

    /**
     * The module that holds the entry.
     */
    ClassPathEntry getModule();
}
