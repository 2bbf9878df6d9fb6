package com.welneria.internal.util;

/**
 * Names shared by the program's parts.
 */
public class Constants {
    /**
     * The id of the JDK provider that new projects take their JRE bundles from.
     */
    public static final String JDK_PROVIDER = "Adoptium";
}
