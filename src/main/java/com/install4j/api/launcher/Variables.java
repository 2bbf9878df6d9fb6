/*
 * Reads one value from the compiler_variables.properties resource at the root of the class path.
 * The file is loaded anew on every call, with nothing cached.
 */
package com.install4j.api.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Access to the compiler variables that a build writes into the launcher's class path as a
 * properties resource.
 */
public class Variables {
    /**
     * The leading slash makes the lookup absolute, from the class path root instead of this
     * class's package.
     */
    private static final String RESOURCE = "/compiler_variables.properties";

    /**
     * Returns the value of the compiler variable, or null if it is not defined. Throws an
     * IOException if the build wrote no compiler variables.
     */
    public static String getCompilerVariable(String variableName) throws IOException {
        try (InputStream in = Variables.class.getResourceAsStream(RESOURCE)) {
            // A missing resource throws, while a missing key returns null. Callers can thus tell
            // "no variables at all" apart from "this variable undefined".
            if (in == null) {
                throw new IOException("no compiler variables");
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(variableName);
        }
    }
}
