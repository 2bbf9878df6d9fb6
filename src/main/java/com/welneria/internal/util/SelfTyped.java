/*
 * Objects that hand themselves back through getSelf.
 */
package com.welneria.internal.util;

/**
 * Gives access to the object as its own most specific type.
 */
public interface SelfTyped {
    SelfTyped getSelf();
}
