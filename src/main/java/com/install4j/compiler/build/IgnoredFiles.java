/*
 * Tells whether a path names a file-manager leftover, judging only its last '/'-separated segment.
 */
package com.install4j.compiler.build;

import java.util.Set;

/**
 * Files that file managers leave in directories; a distribution tree may carry them without them
 * belonging to a component.
 */
public final class IgnoredFiles {
    private static final Set<String> NAMES = Set.of(".DS_Store", "Thumbs.db", "desktop.ini");

    private IgnoredFiles() {
    }

    public static boolean isIgnored(String path) {
        // With no '/', lastIndexOf gives -1 and the whole path is compared. Matching is exact and
        // case-sensitive: "lib/.DS_Store" matches, "lib/.ds_store" does not.
        return NAMES.contains(path.substring(path.lastIndexOf('/') + 1));
    }
}
