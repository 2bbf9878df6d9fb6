/*
 * Holds architecture names that CommonPlatforms appends to operating system names.
 */
package com.install4j.jdk.spi;

@SuppressWarnings("unused")
public class CommonArchitectures {
    public static final String AMD64 = "amd64";
    public static final String X86 = "x86";

    private CommonArchitectures() {
    }
}
