/*
 * Signs Mach-O binaries inside a zip archive by streaming it into a new temp zip in the compiler's
 * output directory. Each entry is spooled to a temp file first. It is signed in place when the
 * binary filter accepts it and its header is Mach-O. It is searched recursively when the file
 * filter accepts it and it is itself a zip; the signed copy of that nested archive then replaces
 * the entry. search keeps the new archive only when some entry was replaced; otherwise it deletes
 * it and returns null.
 */
package com.install4j.compiler.macos;

import com.install4j.archive.ArchiveEntry2;
import com.install4j.codesign.CodeSigner;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.security.Pkcs11Exception;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Signs the Mach-O binaries inside a jar or zip file, and inside the archives nested in it that
 * the file filter selects. The binary filter selects the binaries by their entry names.
 */
public class BinarySearcher {
    /**
     * Matches zip files (and jar files), which may hold binaries.
     */
    public static final FileMatcher MACHO_MATCHER = file -> hasMagic(file, 0x504b0304);

    /**
     * These are the header values checked by isMacho. 0xcafebabe needs a second check there,
     * because Java class files start with it too.
     */
    private static final int[] MACHO_MAGICS = {0xcafebabe, 0xfeedfacf, 0xcffaedfe, 0xfeedface, 0xcefaedfe};

    private final File file;
    private final MediaSetCompiler compiler;
    private final Predicate<ArchiveEntry2> binaryFilter;
    private final Predicate<ArchiveEntry2> fileFilter;
    private final CodeSigner codeSigner;

    public BinarySearcher(File file, MediaSetCompiler compiler, Predicate<ArchiveEntry2> binaryFilter, Predicate<ArchiveEntry2> fileFilter, CodeSigner codeSigner) {
        this.file = file;
        this.compiler = compiler;
        this.binaryFilter = binaryFilter;
        this.fileFilter = fileFilter;
        this.codeSigner = codeSigner;
    }

    /**
     * Returns a copy of the file with signed binaries, or null if it holds none.
     */
    @Nullable
    public File search() throws IOException, Pkcs11Exception {
        return search(file);
    }

    @Nullable
    private File search(File archive) throws IOException, Pkcs11Exception {
        // Created before reading starts, and deleted again at the end when no entry changed.
        File output = File.createTempFile("signed", ".zip", compiler.getOutputDirectory());
        boolean changed = false;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive.toPath())));
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(output.toPath())))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Spooled to disk because the signer and the header checks work on files. The
                // finally block deletes it however the entry ends.
                File content = File.createTempFile("entry", ".tmp", compiler.getOutputDirectory());
                try {
                    Files.copy(in, content.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // The mode 0644 only fills the entry handed to the filters.
                    ArchiveEntry2 archiveEntry = new ArchiveEntry2(entry.getName(), 0644, content);
                    File replacement = null;
                    // Directories never match either branch. Binary detection is tried first, so a
                    // file that passes the binary filter but is not Mach-O can still be searched
                    // as a nested archive.
                    if (!entry.isDirectory() && binaryFilter.test(archiveEntry) && isMacho(content)) {
                        compiler.getLogger().info("Signing " + entry.getName() + " in " + file.getName());
                        codeSigner.sign(content);
                        replacement = content;
                    } else if (!entry.isDirectory() && fileFilter.test(archiveEntry) && MACHO_MATCHER.matches(content)) {
                        // search returns null when the nested archive holds no binaries, and the
                        // spooled copy is then written unchanged.
                        replacement = search(content);
                    }
                    // The new entry keeps only the name and modification time of the original.
                    ZipEntry newEntry = new ZipEntry(entry.getName());
                    newEntry.setTime(entry.getTime());
                    out.putNextEntry(newEntry);
                    if (!entry.isDirectory()) {
                        Files.copy(replacement != null ? replacement.toPath() : content.toPath(), out);
                    }
                    out.closeEntry();
                    // A nested search result is a separate temp file, so it is deleted after
                    // copying. A signed entry is the spooled file itself, which the finally block
                    // removes.
                    if (replacement != null && replacement != content) {
                        replacement.delete();
                    }
                    changed |= replacement != null;
                } finally {
                    content.delete();
                }
            }
        }
        if (!changed) {
            output.delete();
            return null;
        }
        return output;
    }

    /**
     * A universal binary with 2 architectures reads 2 at offset 4 and counts as Mach-O. A class
     * file of version 52 reads 52 there and does not.
     */
    static boolean isMacho(File file) throws IOException {
        for (int magic : MACHO_MAGICS) {
            if (hasMagic(file, magic)) {
                // 0xcafebabe also starts Java class files, whose version (at least 45) follows where a
                // universal binary has its small architecture count.
                return magic != 0xcafebabe || readInt(file, 4) < 20;
            }
        }
        return false;
    }

    private static boolean hasMagic(File file, int magic) throws IOException {
        // Files under 8 bytes never match. The same check ensures that four bytes can be read at
        // offsets 0 and 4.
        return file.length() >= 8 && readInt(file, 0) == magic;
    }

    private static int readInt(File file, int offset) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            in.skipNBytes(offset);
            byte[] bytes = in.readNBytes(4);
            // Bytes are assembled big-endian, the order the magic constants are written in; a
            // short read gives 0.
            return bytes.length < 4 ? 0 : ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        }
    }

    public interface FileMatcher {
        boolean matches(File file) throws IOException;
    }
}
