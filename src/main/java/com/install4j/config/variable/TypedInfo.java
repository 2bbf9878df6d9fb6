package com.install4j.config.variable;

import java.util.EnumSet;

/**
 * A variable with a known Java type.
 */
public interface TypedInfo {
    /**
     * Null if the type is unknown.
     */
    Class getType();

    /**
     * Null if there are no flags.
     */
    EnumSet<VariableFlag> getFlags();
}
