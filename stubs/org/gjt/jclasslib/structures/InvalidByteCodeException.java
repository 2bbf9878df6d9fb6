package org.gjt.jclasslib.structures;

/**
 * Stand-in for the jclasslib exception for bytes that are not a valid class file.
 */
public class InvalidByteCodeException extends Exception {
    public InvalidByteCodeException(String message) {
        super(message);
    }
}
