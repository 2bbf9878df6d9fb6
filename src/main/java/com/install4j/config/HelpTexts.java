/*
 * Holds two fixed help sentences as string constants, for settings that accept compiler variables
 * or relative paths.
 */
package com.install4j.config;

/**
 * Help text parts (HTML) that several settings share.
 */
public class HelpTexts {
    public static final String VARIABLE_HINT = "You can use compiler variables in this field, they are replaced when the project is built.";
    public static final String DIRECTORY_NOTE = "Relative paths are resolved against the directory of the project file.";
}
