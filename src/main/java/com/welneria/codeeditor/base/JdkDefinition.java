/*
 * Describes one configured JDK through getters and setters for its home, Javadoc directory,
 * version and JRE-only flag.
 */
package com.welneria.codeeditor.base;

/**
 * A JDK the code editor compiles against: its home, Javadoc location and version.
 */
public interface JdkDefinition {
    String getDisplayText();

    String getJavaHome();

    void setJavaHome(String javaHome);

    String getJavadocDirectory();

    void setJavadocDirectory(String javadocDirectory);

    String getVersion();

    void setVersion(String version);

    boolean isJreOnly();

    void setJreOnly(boolean jreOnly);

    JdkDefinition copyDefinition();
}
