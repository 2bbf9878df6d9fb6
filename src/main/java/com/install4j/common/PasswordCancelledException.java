/*
 * Unchecked, so it passes through callers without throws clauses, always with the same fixed
 * message.
 */
package com.install4j.common;

/**
 * The user cancelled a password prompt; the build ends without a further error message.
 */
public class PasswordCancelledException extends RuntimeException {
    public PasswordCancelledException() {
        super("Password entry cancelled");
    }
}
