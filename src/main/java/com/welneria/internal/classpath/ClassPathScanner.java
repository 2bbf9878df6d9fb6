package com.welneria.internal.classpath;

/**
 * The class sources that a class path visitor collects for one class path.
 */
public class ClassPathScanner extends ClassPath {
}
