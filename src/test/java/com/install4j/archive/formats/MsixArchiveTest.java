/*
 * Writes an MSIX package with MsixArchive and reopens it with java.util.zip to check the result.
 * File entries must appear in the order they were added, followed by AppxBlockMap.xml and then
 * [Content_Types].xml. The block map must hold per-file block hashes, and the content-types part
 * must have extension defaults and part-name overrides. The read helper also checks that those
 * metadata parts are stored uncompressed.
 */
package com.install4j.archive.formats;

import com.install4j.archive.ArchiveEntry2;
import com.install4j.launcher.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class MsixArchiveTest {

    @TempDir
    File dir;

    @Test
    void writesBlockMapAndContentTypesAfterTheFiles() throws Exception {
        // 70,000 bytes exceed one 64 KiB block (65,536 bytes), so this file needs two blocks in
        // the block map.
        File big = file("big file.dll", new byte[70000]);
        File readme = file("README", "hello".getBytes(StandardCharsets.UTF_8));
        File catalog = file("CodeIntegrity.cat", new byte[3]);
        File msix = new File(dir, "app.msix");
        try (var out = Files.newOutputStream(msix.toPath())) {
            MsixArchive archive = new MsixArchive(out, () -> false, Logger.NO_OP_LOGGER, null);
            archive.addEntry(new ArchiveEntry2("/bin/big file.dll", big));
            archive.addEntry(new ArchiveEntry2("/README", readme));
            // A directory entry produces no zip entry of its own; the expected names contain no
            // "bin/".
            archive.addEntry(new ArchiveEntry2("/bin", dir));
            archive.addEntry(new ArchiveEntry2("/AppxMetadata/CodeIntegrity.cat", catalog));
            archive.finish();
        }

        try (ZipFile zip = new ZipFile(msix)) {
            List<String> names = new ArrayList<>();
            Collections.list(zip.entries()).forEach(entry -> names.add(entry.getName()));
            // Zip names drop the leading slash and percent-encode the space: "bin/big file.dll"
            // becomes "bin/big%20file.dll".
            assertEquals(List.of("bin/big%20file.dll", "README", "AppxMetadata/CodeIntegrity.cat", "AppxBlockMap.xml", "[Content_Types].xml"), names);
            String blockMap = read(zip, "AppxBlockMap.xml");
            // The block map uses backslashes and the unescaped name. LfhSize 48 is the 30-byte
            // local header plus the 18-byte name "bin/big%20file.dll".
            assertTrue(blockMap.contains("<File Name=\"bin\\big file.dll\" Size=\"70000\" LfhSize=\"48\"><Block Hash=\"" ), blockMap);
            // Splitting on "<Block " yields one more piece than there are blocks: 2 for the large
            // file plus 1 each for README and the catalog gives 4.
            assertEquals(4, blockMap.split("<Block ").length - 1, "two blocks for the large file, one each for the others");
            String contentTypes = read(zip, "[Content_Types].xml");
            assertTrue(contentTypes.contains("<Default Extension=\"dll\" ContentType=\"application/x-msdownload\" />"), contentTypes);
            // README has no extension, so it is matched by part name rather than by a Default
            // extension.
            assertTrue(contentTypes.contains("<Override PartName=\"/README\""), contentTypes);
            // The signature part is declared in the content types even though no such entry was
            // added.
            assertTrue(contentTypes.contains("/AppxSignature.p7x"), contentTypes);
        }
    }

    private File file(String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // Metadata parts must be stored uncompressed, not deflated.
        assertEquals(ZipEntry.STORED, entry.getMethod());
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
