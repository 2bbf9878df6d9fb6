/*
 * Holds the result of a successful compile in final fields: the warning text, which may be empty,
 * and the origins in the order the classes were added.
 */
package com.welneria.codeeditor.compiler;

import java.util.List;

/**
 * A successful compilation: the compiler's warnings and the origins of the compiled classes.
 */
public class CompilationResult<O> {
    private final String warnings;
    private final List<O> classOrigins;

    public CompilationResult(String warnings, List<O> classOrigins) {
        this.warnings = warnings;
        this.classOrigins = classOrigins;
    }

    public String getWarnings() {
        return warnings;
    }

    public List<O> getClassOrigins() {
        return classOrigins;
    }
}
