/*
 * Gives one description text; Describable, DescribedEnum and HasDescription extend it unchanged.
 */
package com.welneria.internal.util;

/**
 * Something with a description for the user.
 */
public interface DescriptionProvider {
    String getDescription();
}
