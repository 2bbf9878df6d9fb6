/*
 * Immutable outcome: the shared VALID constant for success, invalid for failures; the private
 * constructor lets no other combination be built.
 */
package com.welneria.internal.util;

import org.jetbrains.annotations.Nls;

/**
 * Outcome of validating an element: valid, or a message with a detail naming what is wrong.
 */
public class ValidationResult {
    /**
     * Message and detail are both null here, so read them only when isValid is false.
     */
    public static final ValidationResult VALID = new ValidationResult(true, null, null);

    private final boolean valid;
    private final String message;
    private final String detail;

    private ValidationResult(boolean valid, String message, String detail) {
        this.valid = valid;
        this.message = message;
        this.detail = detail;
    }

    public static ValidationResult invalid(@Nls String message, String detail) {
        return new ValidationResult(false, message, detail);
    }

    public boolean isValid() {
        return valid;
    }

    @Nls
    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }
}
