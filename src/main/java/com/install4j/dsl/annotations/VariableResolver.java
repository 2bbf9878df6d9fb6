package com.install4j.dsl.annotations;

import com.install4j.launcher.Logger;

/**
 * Translates project variables between stored, encoded and resolved forms. The listener is the
 * only shared state, and the copy constructor carries it over.
 */
public abstract class VariableResolver {
    private Logger listener = null;

    public Logger getListener() {
        return listener;
    }

    public void setListener(Logger listener) {
        this.listener = listener;
    }

    public abstract String resolveValue(String value) throws ProjectException;

    public abstract String encodeValue(String value) throws ProjectException;

    public abstract String decodeValue(String value) throws ProjectException;

    public abstract String resolveValueIn(String value, ResourceBundleSource bundle) throws ProjectException;

    public VariableResolver() {
    }

    public VariableResolver(VariableResolver other) {
        listener = other.listener;
    }

    /**
     * Defaults: no path is excluded, and getOverrideValue supplies no override (null).
     */
    public boolean isExcludedPath(String path) {
        return false;
    }

    /**
     * The path with its variables replaced; a path that cannot be resolved is returned unchanged.
     */
    public String expandPath(String path) {
        try {
            return resolveValue(path);
        } catch (ProjectException e) {
            return path;
        }
    }

    public String getOverrideValue(String variableName, String expectedValue) throws ProjectException {
        return null;
    }

    /**
     * The resolved value of the named variable, or null if it is not defined; description names
     * the use in messages.
     */
    public String resolve(String description, String variableName) throws ProjectException {
        return getOverrideValue(description, variableName);
    }
}
