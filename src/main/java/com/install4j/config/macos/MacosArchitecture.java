/*
 * Enumerates the CPU targets for generated macOS binaries. Each constant holds an XML value, a
 * display label, a binary name, a file suffix and an HTML description. The binary name links a
 * constant to platform strings: fromBinaryName maps it back to a constant, and getFullPlatform
 * prefixes it with "macos-". DEFAULT selects AARCH64.
 */
package com.install4j.config.macos;

import com.welneria.internal.annotations.HtmlText;
import com.welneria.internal.util.DescribedEnum;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

import org.jetbrains.annotations.Nullable;

public enum MacosArchitecture implements XMLEnum, DescribedEnum {
    /**
     * Of the three constants, UNIVERSAL is the only one with an empty file suffix; AARCH64 uses
     * ".arm64" and AMD64 uses ".x86_64".
     */
    AARCH64("aarch64", "ARM binaries", "aarch64", ".arm64", "The generated binaries will only run on ARM64 processors (Apple M1)."),
    AMD64("amd64", "Intel binaries", "amd64", ".x86_64", "The generated binaries will run natively on Intel processors, on ARM processors they will run under Rosetta translation."),
    @XsdDoc("Universal binary running natively on both ARM64 and Intel x64 processors.")
    UNIVERSAL("universal", "Universal binaries", "universal", "", "The generated binaries will run natively on ARM64 processors (Apple M1) as well as on AMD x64 processors.");

    public static final MacosArchitecture DEFAULT = AARCH64;

    private final String xmlValue;
    private final String displayName;
    private final String binaryName;
    private final String fileSuffix;

    @HtmlText
    private final String description;

    @Nullable
    public static MacosArchitecture fromBinaryName(String binaryName) {
        for (MacosArchitecture value : values()) {
            if (value.getBinaryName().equals(binaryName)) {
                return value;
            }
        }
        return null;
    }

    MacosArchitecture(String xmlValue, String displayName, String binaryName, String fileSuffix, @HtmlText String description) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
        this.binaryName = binaryName;
        this.fileSuffix = fileSuffix;
        this.description = description;
    }

    public String getBinaryName() {
        return binaryName;
    }

    /**
     * For example, AMD64 yields "macos-amd64" and UNIVERSAL yields "macos-universal".
     */
    public String getFullPlatform() {
        return "macos-" + binaryName;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public MacosArchitecture[] getValues() {
        return values();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }

}
