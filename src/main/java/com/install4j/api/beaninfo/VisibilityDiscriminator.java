/*
 * Single-method callback, usable as a lambda, that decides whether a child property is visible.
 */
package com.install4j.api.beaninfo;

/**
 * Decides from the value of its parent property whether a child property is shown.
 */
@FunctionalInterface
public interface VisibilityDiscriminator {
    boolean isVisible(Object bean, Object value);
}
