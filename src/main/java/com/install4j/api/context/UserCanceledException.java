/*
 * Checked exception with the fixed message "canceled", used to signal that an operation was
 * stopped on request.
 */
package com.install4j.api.context;

/**
 * Thrown when the user or the build cancels a running operation.
 */
public class UserCanceledException extends Exception {
    public UserCanceledException() {
        super("canceled");
    }
}
