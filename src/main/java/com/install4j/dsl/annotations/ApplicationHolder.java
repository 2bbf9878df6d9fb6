/*
 * Read-only view of application settings plus publisher and version strings, with optional
 * variable substitution.
 */
package com.install4j.dsl.annotations;

public interface ApplicationHolder {
    ApplicationSettings getApplication();
    String getPublisher(boolean substituteVars);
    String getVersion(boolean substituteVars);
}
