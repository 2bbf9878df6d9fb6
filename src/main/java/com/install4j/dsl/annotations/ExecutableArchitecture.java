/*
 * Lists the supported executable architectures. Each has a display text, an architecture name,
 * file and launcher suffixes, and the value stored in XML.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.util.XMLEnum;

public enum ExecutableArchitecture implements XMLEnum {
    /**
     * The constructor order is description, archName, suffix, launcherSuffix, xmlValue. So 64-bit
     * x86 has suffix .64 but an empty launcher suffix, while arm64 uses .arm64 for both.
     */
    X86_32("32-bit x86 executables", "x86", "", "", "32"),
    X86_64("64-bit x86 executables", "amd64", ".64", "", "64"),
    ARM64("arm64 executables", "aarch64", ".arm64", ".arm64", "arm64");

    public static final String SUFFIX_64 = ".64";
    public static final String SUFFIX_ARM64 = ".arm64";

    private final String description;
    private final String suffix;
    private final String xmlValue;
    private final String archName;
    private final String launcherSuffix;

    ExecutableArchitecture(String description, String archName, String suffix, String launcherSuffix, String xmlValue) {
        this.description = description;
        this.archName = archName;
        this.suffix = suffix;
        this.launcherSuffix = launcherSuffix;
        this.xmlValue = xmlValue;
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * Returns all constants, as a new array on each call because values() copies.
     */
    public ExecutableArchitecture[] getArchitectures() {
        return values();
    }

    @Override
    public String toString() {
        return description;
    }

    public String getArchName() {
        return archName;
    }

    public String getWindowsName() {
        // For example, windows-amd64 for X86_64.
        return "windows-" + getArchName();
    }

    public String getLauncherSuffix() {
        return launcherSuffix;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getArchitectures();
    }
}
