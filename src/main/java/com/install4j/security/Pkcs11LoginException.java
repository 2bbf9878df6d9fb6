/*
 * A checked exception carrying only a message. It does not extend Pkcs11Exception.
 */
package com.install4j.security;

/**
 * A rejected PIN or password; the caller may ask again.
 */
public class Pkcs11LoginException extends Exception {
    public Pkcs11LoginException(String message) {
        super(message);
    }
}
