/*
 * Lets a launch be prepared and given an argument, and reports its exit code.
 */
package com.install4j.dsl.annotations;

public interface LaunchHandler {
    void prepare();
    int getExitCode();
    void setArgument(String argument);

}
