/*
 * Strips ${...} variable references from text using one regular expression.
 */
package com.install4j.runtime.installer;

import java.util.regex.Pattern;

/**
 * Installer variable references in texts.
 */
public class InstallerVariables {
    /**
     * Stops at the first "}", so "${a}b}" loses only "${a}" and keeps "b}"; an unclosed "${a"
     * stays untouched.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{[^}]*}");

    /**
     * The text without its variable references, e.g. "a ${installer:b} c" gives "a  c".
     */
    public static String removeVariables(String text) {
        return VARIABLE_PATTERN.matcher(text).replaceAll("");
    }
}
