/*
 * Adds the Contents/MacOS/libjli.dylib symlink to a JRE bundle already in an archive, pointing at
 * whichever of two library locations holds the dylib.
 */
package com.install4j.compiler.macos;

import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.SymlinkArchiveEntry;

import java.io.IOException;

/**
 * Completes a JRE bundle in an archive: macOS starts a bundled JRE through
 * Contents/MacOS/libjli.dylib, which links to the library in Contents/Home.
 */
public class JreBundleHelper {
    private static final String LIBJLI = "libjli.dylib";

    /**
     * Adds the Contents/MacOS/libjli.dylib link below jreDir if the JRE has the library and the
     * link is missing.
     */
    public static void processJreBundle(ArchiveBuilder archiveBuilder, String jreDir) throws IOException, InterruptedException {
        // The locations are checked in order and only the first hit gets a link. jreDir must end
        // with "/", because it is joined directly.
        for (String libraryPath : new String[] {"Contents/Home/lib/", "Contents/Home/jre/lib/"}) {
            if (archiveBuilder.findEntry(jreDir + libraryPath + LIBJLI) != null) {
                // With jreDir "jre.bundle/" and the library under Contents/Home/lib, the link
                // "jre.bundle/Contents/MacOS/libjli.dylib" points to "../Home/lib/libjli.dylib".
                // The target resolves from Contents/MacOS, so "../" means Contents.
                archiveBuilder.addEntry(new SymlinkArchiveEntry(jreDir + "Contents/MacOS/" + LIBJLI, 0755, "../" + libraryPath.substring("Contents/".length()) + LIBJLI));
                return;
            }
        }
    }
}
