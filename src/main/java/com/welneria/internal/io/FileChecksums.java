/*
 * Computes MD5 and SHA-256 checksums of a file in one pass, feeding each 64 KiB block to whichever
 * digests were requested, and keeps the results as lower-case hex strings. The static create
 * forwards to PackedFileInfo.create.
 */
package com.welneria.internal.io;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 and SHA-256 checksums of media files.
 */
public final class FileChecksums {
    private FileChecksums() {
    }

    public static PackedFileInfo create(File file, boolean md5, boolean sha256) throws IOException {
        return PackedFileInfo.create(file, md5, sha256);
    }

    /**
     * The checksums of one file as lower-case hex strings; a checksum that was not computed is null.
     */
    public static class PackedFileInfo {
        @Nullable
        private final String md5;
        @Nullable
        private final String sha256;

        /**
         * Takes the checksums of the data the digests have seen so far; a null digest gives no
         * checksum.
         */
        public PackedFileInfo(@Nullable MessageDigest md5Digest, @Nullable MessageDigest sha256Digest) {
            // digest() finishes and resets the digest; a digest that saw no data still yields the
            // hash of empty input.
            md5 = md5Digest == null ? null : HexFormat.of().formatHex(md5Digest.digest());
            sha256 = sha256Digest == null ? null : HexFormat.of().formatHex(sha256Digest.digest());
        }

        public static PackedFileInfo create(File file, boolean md5, boolean sha256) throws IOException {
            try {
                MessageDigest md5Digest = md5 ? MessageDigest.getInstance("MD5") : null;
                MessageDigest sha256Digest = sha256 ? MessageDigest.getInstance("SHA-256") : null;
                // The stream is closed before the checksums are formatted, also when reading fails
                // with IOException.
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    // One read pass feeds both digests, so the file is read only once even when
                    // both checksums are wanted.
                    while ((count = in.read(buffer)) != -1) {
                        if (md5Digest != null) {
                            md5Digest.update(buffer, 0, count);
                        }
                        if (sha256Digest != null) {
                            sha256Digest.update(buffer, 0, count);
                        }
                    }
                }
                // With both flags false, both fields are null, although the file has still been
                // read.
                return new PackedFileInfo(md5Digest, sha256Digest);
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must offer both algorithms, so this is not expected; it
                // surfaces as IllegalStateException instead of a checked exception.
                throw new IllegalStateException(e);
            }
        }

        @Nullable
        public String getMd5() {
            return md5;
        }

        @Nullable
        public String getSha256() {
            return sha256;
        }
    }
}
