/*
 * Describes each platform that media can target: its XML value and the file and path separator
 * characters used there, which need not match the JVM running the build. getCurrent picks the
 * constant for the running JVM.
 */
package com.install4j.runtime.installer;

import com.welneria.internal.util.XMLEnum;
import com.install4j.api.Util;

/**
 * The platforms media files are built for.
 */
public enum MediaPlatformType implements XMLEnum {
    WINDOWS("windows", '\\', ';'),
    MACOS("macos", '/', ':'),
    UNIX("unix", '/', ':');

    private final String xmlValue;
    private final char fileSeparatorChar;
    private final char pathSeparatorChar;

    MediaPlatformType(String xmlValue, char fileSeparatorChar, char pathSeparatorChar) {
        this.xmlValue = xmlValue;
        this.fileSeparatorChar = fileSeparatorChar;
        this.pathSeparatorChar = pathSeparatorChar;
    }

    /**
     * The platform this JVM runs on.
     */
    public static MediaPlatformType getCurrent() {
        // Windows is tested first and macOS second, and any other OS falls to UNIX, which uses the
        // same '/' and ':' as MACOS.
        return Util.isWindows() ? WINDOWS : Util.isMacOS() ? MACOS : UNIX;
    }

    public char getFileSeparatorChar() {
        return fileSeparatorChar;
    }

    public char getPathSeparatorChar() {
        return pathSeparatorChar;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
