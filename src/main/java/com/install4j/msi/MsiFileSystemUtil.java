/*
 * Walks an MSI compound file recursively and reads each document stream to its end, so a truncated
 * or damaged stream fails the check with an IOException. Only streams that are read fully count,
 * and the total is logged at verbose level.
 */
package com.install4j.msi;

import com.install4j.launcher.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class MsiFileSystemUtil {

    /**
     * Reads every stream of the compound file and fails when one is shorter than its directory
     * entry says.
     */
    public static void checkFileSystem(POIFSFileSystem poifs, Logger logger) throws IOException {
        int count = checkDirectory(poifs.getRoot());
        logger.verbose("Checked " + count + " MSI streams");
    }

    private static int checkDirectory(DirectoryEntry directory) throws IOException {
        int count = 0;
        for (Entry entry : directory) {
            if (entry instanceof DirectoryEntry subDirectory) {
                count += checkDirectory(subDirectory);
            } else if (entry instanceof DocumentEntry document) {
                try (InputStream in = new DocumentInputStream(document)) {
                    // transferTo returns the number of bytes actually read, so a stream that ends
                    // before the size recorded in its directory entry gives a smaller number and
                    // fails.
                    if (in.transferTo(OutputStream.nullOutputStream()) != document.getSize()) {
                        throw new IOException("MSI stream " + document.getName() + " is damaged");
                    }
                }
                count++;
            }
        }
        return count;
    }
}
