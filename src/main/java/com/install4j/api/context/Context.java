package com.install4j.api.context;

/**
 * The context in which beans run.
 */
public interface Context {
    /**
     * The value of an installer variable, or null if it is not set.
     */
    Object getVariable(String variableName);

    /**
     * Whether the installer variable is set to Boolean.TRUE or "true".
     */
    boolean getBooleanVariable(String variableName);
}
