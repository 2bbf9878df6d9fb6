/*
 * Holds string constants naming operating system and processor architecture pairs, each built by
 * one helper when the class is initialized.
 */
package com.install4j.jdk.spi;

public class CommonPlatforms {

    /**
     * Joins the parts with a hyphen, so ("macos", "aarch64") yields "macos-aarch64".
     */
    private static String createPlatform(String os, String arch) {
        return os + "-" + arch;
    }

    public static final String WINDOWS_AMD64 = createPlatform("windows", "amd64");
    public static final String WINDOWS_X86 = createPlatform("windows", "x86");

    public static final String MACOS_AMD64 = createPlatform("macos", "amd64");
    public static final String MACOS_AARCH64 = createPlatform("macos", "aarch64");
    public static final String MACOS_UNIVERSAL = createPlatform("macos", "universal");

    public static final String LINUX_AMD64 = createPlatform("linux", "amd64");
    public static final String LINUX_X86 = createPlatform("linux", "x86");

    /**
     * Private, so other classes cannot create instances and use only the static constants.
     */
    private CommonPlatforms() {
        // intentionally empty
    }
}
