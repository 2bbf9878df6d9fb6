/*
 * Unchecked exception that carries only a message.
 */
package com.install4j.dsl.annotations;

public class ProjectException extends RuntimeException {
    public ProjectException(String message) {
        super(message);
    }
}
