/*
 * Describes one data segment file and the media file it belongs to. getDirectoryName gives the
 * data directory name, e.g. "setup.exe" gives "setup.exe.dat". getCacheKey returns the component
 * ids, so segments built from the same components map to one key. isSameFile then decides whether
 * two such segments really hold identical bytes.
 */
package com.install4j.compiler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A data segment of a media file ("section.ids.dat"), copied next to the media file into its data
 * directory. Segments of several media sets with the same components share a cache key.
 */
public class ContentFile {
    private final String componentIds;
    private final File file;
    private final Map<String, String> digests;
    private final String mediaFileName;

    public ContentFile(String componentIds, File file, @Nullable Map<String, String> digests, String mediaFileName) {
        this.componentIds = componentIds;
        this.file = file;
        this.digests = digests;
        this.mediaFileName = mediaFileName;
    }

    public File getFile() {
        return file;
    }

    public String getDirectoryName() {
        return mediaFileName + ".dat";
    }

    public String getCacheKey() {
        return componentIds;
    }

    /**
     * Equal digests decide when both segments have them, otherwise the contents are compared.
     */
    public boolean isSameFile(ContentFile other) {
        // Different lengths reject at once, before any digest or byte comparison.
        if (file.length() != other.file.length()) {
            return false;
        }
        if (digests != null && other.digests != null) {
            // The digest maps are compared whole, so segments digested with different key sets
            // count as different even if their bytes match.
            return digests.equals(other.digests);
        }
        try {
            // Files.mismatch returns -1 only when both files are identical, and a read failure
            // surfaces as UncheckedIOException.
            return Files.mismatch(file.toPath(), other.file.toPath()) == -1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
