/*
 * Defines string constants for operating system and architecture pairs, each built by one helper
 * that joins the two parts with a hyphen.
 */
package com.install4j.jdk.spi;

import org.jetbrains.annotations.NotNull;

public class CommonPlatforms {

    /**
     * Yields names such as windows-amd64 from windows and amd64, so every constant shares one
     * format.
     */
    @NotNull
    private static String createPlatform(String os, String arch) {
        return os + "-" + arch;
    }

    public static final String WINDOWS_AMD64 = createPlatform("windows", "amd64");
    public static final String WINDOWS_X86 = createPlatform("windows", "x86");
    public static final String WINDOWS_AARCH64 = createPlatform("windows", "aarch64");

    public static final String MACOS_AMD64 = createPlatform("macos", "amd64");
    public static final String MACOS_AARCH64 = createPlatform("macos", "aarch64");
    public static final String MACOS_UNIVERSAL = createPlatform("macos", "universal");

    public static final String LINUX_AMD64 = createPlatform("linux", "amd64");
    public static final String LINUX_X86 = createPlatform("linux", "x86");

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private CommonPlatforms() {
    }
}
