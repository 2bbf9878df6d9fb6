/*
 * Holds fixed platform identifier strings, each an operating system name joined to an architecture
 * constant from CommonArchitectures.
 */
package com.install4j.jdk.spi;

@SuppressWarnings("unused")
public class CommonPlatforms {
    public static final String WINDOWS_AMD64 = createPlatform("windows", CommonArchitectures.AMD64);
    public static final String WINDOWS_X86 = createPlatform("windows", CommonArchitectures.X86);
    public static final String MACOS_AMD64 = createPlatform("macos", CommonArchitectures.AMD64);
    public static final String LINUX_AMD64 = createPlatform("linux", CommonArchitectures.AMD64);
    public static final String LINUX_X86 = createPlatform("linux", CommonArchitectures.X86);

    /**
     * Joins with a hyphen, so "windows" and AMD64 give "windows-amd64"; the macos prefix is what
     * detectDirectoryLayoutPrefix checks.
     */
    private static String createPlatform(String os, String arch) {
        return os + "-" + arch;
    }

    private CommonPlatforms() {
    }

}
