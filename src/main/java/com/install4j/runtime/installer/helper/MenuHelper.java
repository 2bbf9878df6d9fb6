/*
 * Derives the file names of desktop menu entries from the installation directory and the
 * executable name.
 */
package com.install4j.runtime.installer.helper;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Names of the menu entries of an installation.
 */
public class MenuHelper {
    /**
     * The desktop file name without extension. xdg-desktop-menu wants a vendor prefix; a checksum
     * of the installation directory keeps entries of two installations apart, for example
     * "install4j_1x2abc-myapp".
     */
    public static String getRelativeDesktopFileName(String installDir, String executableName) {
        CRC32 crc = new CRC32();
        crc.update(installDir.getBytes(StandardCharsets.UTF_8));
        // The CRC32 of the UTF-8 directory path is an unsigned 32-bit value written in base 36, so
        // it has at most seven characters. Slashes in the executable name become '_' so the result
        // stays a single file name.
        return "install4j_" + Long.toString(crc.getValue(), Character.MAX_RADIX) + "-" + executableName.replace('/', '_');
    }
}
