/*
 * Carries as its message the compiler's error text, or the note that no compiler was found.
 */
package com.welneria.codeeditor.compiler;

/**
 * Compilation failed; the message holds the compiler's errors.
 */
public class CompilationException extends Exception {
    public CompilationException(String message) {
        super(message);
    }
}
