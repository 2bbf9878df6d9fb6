/*
 * Immutable pair of a parameter name and its declared class, both kept as passed.
 */
package com.install4j.api.beaninfo;

/**
 * A parameter that a script of a bean receives.
 */
public class ScriptParameter {
    private final String name;
    private final Class<?> type;

    public ScriptParameter(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }
}
