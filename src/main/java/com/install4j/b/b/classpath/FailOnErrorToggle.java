/*
 * Lets callers read and set failOnError regardless of entry type.
 */
package com.install4j.b.b.classpath;

public interface FailOnErrorToggle {
    boolean isFailOnError();

    void setFailOnError(boolean failOnError);
}
