/*
 * Carries one flag telling listeners whether the class tree must be rebuilt; ClassPath always
 * sends true.
 */
package com.welneria.internal.classpath;

/**
 * Change of a class path; entries added or removed require the class tree to be rebuilt.
 */
public class ClassPathChangeEvent {
    private final boolean rebuild;

    public ClassPathChangeEvent(boolean rebuild) {
        this.rebuild = rebuild;
    }

    public boolean requiresRebuild() {
        return rebuild;
    }
}
