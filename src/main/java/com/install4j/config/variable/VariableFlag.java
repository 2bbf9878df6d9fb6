package com.install4j.config.variable;

/**
 * Properties of predefined variables.
 */
public enum VariableFlag {
}
