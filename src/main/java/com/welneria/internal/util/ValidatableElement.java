/*
 * List elements that report a ValidationResult for their current values.
 */
package com.welneria.internal.util;

/**
 * Element of a list that can check its own values.
 */
public interface ValidatableElement {
    ValidationResult getValidation();
}
