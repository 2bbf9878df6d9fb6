/*
 * A checked exception with the three usual constructor forms: message, cause, or both.
 */
package com.install4j.security;

/**
 * A failure of a signing key source, whether a token, a key store or a signing command.
 */
public class Pkcs11Exception extends Exception {
    public Pkcs11Exception(String message) {
        super(message);
    }

    public Pkcs11Exception(Throwable cause) {
        super(cause);
    }

    public Pkcs11Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
