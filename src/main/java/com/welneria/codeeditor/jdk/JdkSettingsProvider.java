/*
 * Exposes the current and default JDK names and the mode, with the mode typed only as Enum.
 */
package com.welneria.codeeditor.jdk;

/**
 * Holds the code editor's JDK choice: a {@link JdkMode} and, in JDK mode, the name of a configured
 * JDK of type T.
 */
public interface JdkSettingsProvider<T> {
    String getJdkName();

    String getDefaultJdkName();

    Enum getJdkModeEnum();

    void setJdkModeEnum(Enum jdkMode);
}
