/*
 * Target for collected class sources; ClassPath implements it by appending to its list.
 */
package com.welneria.internal.classpath;

/**
 * Receives the class sources that a collector finds.
 */
public interface ClassSourceSink {
    void add(AbstractClassSource source);
}
