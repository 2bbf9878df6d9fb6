/*
 * Maps an index to a native library file name for each platform.
 */
package com.install4j.runtime.installer.platform.win32;

/**
 * The Windows and macOS parts of the installer runtime: names of the native libraries that the
 * media carry.
 */
public class Common {
    private static final String[] WIN_LIBRARIES = {"i4jwin.dll"};
    private static final String[] MAC_LIBRARIES = {"libi4jmac.dylib", "libi4jmacjni.dylib"};

    /**
     * Windows has only index 0 and macOS has indexes 0 and 1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getWinLibraryFilename(int index) {
        return WIN_LIBRARIES[index];
    }

    public static String getMacLibraryFilename(int index) {
        return MAC_LIBRARIES[index];
    }
}
