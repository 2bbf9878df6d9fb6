/*
 * Value object around a path string. Equality and hash code go by the path alone, with two null
 * paths equal, and toString returns the path unchanged.
 */
package com.install4j.api.beans;

import java.util.Objects;

/**
 * A file outside the project, given by its path; the path may be relative to the project file and
 * may contain variables.
 */
public class ExternalFile {
    private final String path;

    public ExternalFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExternalFile other && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return path;
    }
}
