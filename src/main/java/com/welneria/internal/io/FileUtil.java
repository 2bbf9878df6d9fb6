/*
 * Collects static helpers for copying streams, files and trees, deleting, reading text as UTF-8
 * and handling paths. The progress variants pass each copied block's size to a ProgressListener,
 * whose InterruptedException becomes InterruptedIOException with the thread's interrupt flag
 * restored. Path checks work on normalized absolute paths, so "." and ".." segments cannot change
 * the outcome.
 */
package com.welneria.internal.io;

import com.welneria.internal.io.progress.ProgressListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

/**
 * File and stream helpers.
 */
public final class FileUtil {
    private static final int BUFFER_SIZE = 64 * 1024;

    private FileUtil() {
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until end of input and leaves both streams open.
        in.transferTo(out);
    }

    public static void copy(InputStream in, OutputStream out, @Nullable ProgressListener listener) throws IOException {
        try {
            copyStreamWithProgress(in, out, listener, false);
        } catch (InterruptedException e) {
            // Restores the flag that catching InterruptedException cleared, so callers further up
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        copy(in, out);
    }

    /**
     * Reports each copied block to the listener, if any, and flushes the output at the end if asked.
     */
    public static void copyStreamWithProgress(InputStream in, OutputStream out, @Nullable ProgressListener listener, boolean flush) throws IOException, InterruptedException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // A blocking read returns at least one byte or -1, so the listener never receives 0.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            if (listener != null) {
                listener.progressPerformed(count);
            }
        }
        if (flush) {
            out.flush();
        }
    }

    public static void copyStreamToFile(InputStream in, File file) throws IOException {
        // The file is created or truncated, and closed even if copying fails; the input stream
        // stays open.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            copy(in, out);
        }
    }

    /**
     * Copies the contents and the modification time; the parent directory is created if needed.
     */
    public static void copyFile(File source, File target) throws IOException {
        copyFile(source, target, null);
    }

    public static void copyFile(File source, File target, @Nullable ProgressListener listener) throws IOException {
        // Made absolute first, so a bare name such as "a.txt" still has a parent directory to
        // create.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out, listener);
        }
        // Set after both streams are closed, so no later write moves the time again.
        target.setLastModified(source.lastModified());
    }

    public static void copyDirectory(File source, File target) throws IOException {
        copyDirectory(source, target, true);
    }

    /**
     * Copies the whole tree; existing files in the target are only replaced if overwrite is true.
     */
    public static void copyDirectory(File source, File target, boolean overwrite) throws IOException {
        // An existing directory is used as it is; otherwise it is created with its parents.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create directory " + target);
        }
        File[] children = source.listFiles();
        // listFiles returns null when source is not a directory or cannot be read.
        if (children == null) {
            throw new IOException("Cannot list directory " + source);
        }
        for (File child : children) {
            File targetChild = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, targetChild, overwrite);
            } else if (overwrite || !targetChild.exists()) {
                copyFile(child, targetChild);
            }
        }
    }

    /**
     * Copies a text file, replacing all matches of patterns[i] with replacements[i].
     */
    public static void copyFiltered(File source, File target, Pattern[] patterns, String[] replacements) throws IOException {
        String text = readText(source);
        for (int i = 0; i < patterns.length; i++) {
            // Each pattern runs on the result of the previous one, and quoteReplacement makes $
            // and \ in the replacement literal. replacements must have at least as many entries as
            // patterns.
            text = patterns[i].matcher(text).replaceAll(java.util.regex.Matcher.quoteReplacement(replacements[i]));
        }
        Files.writeString(target.toPath(), text, StandardCharsets.UTF_8);
    }

    public static void moveFile(File source, File target) throws IOException {
        // An existing target is replaced instead of failing.
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes the directory's contents, but not the directory itself.
     */
    public static void cleanDirectory(File dir) throws IOException {
        File[] children = dir.listFiles();
        // A path that is not a directory or cannot be listed is left alone.
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    public static void deleteRecursively(File file) throws IOException {
        // A symbolic link to a directory is deleted as a link, without touching what it points to.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            cleanDirectory(file);
        }
        // A file that is already gone counts as deleted.
        if (!file.delete() && file.exists()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    /**
     * Like deleteRecursively, but a file that cannot be deleted is left in place.
     */
    public static void deleteDirectory(File dir) {
        // Errors are ignored throughout, and deleting the directory fails when a child could not
        // be removed, so the tree may be only partly gone.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    public static void setExecutable(File file) {
        // ownerOnly=false sets the bit for everyone, not just the owner.
        file.setExecutable(true, false);
    }

    public static void clearExecutable(File file) {
        file.setExecutable(false, false);
    }

    public static byte[] readBytes(String fileName) throws IOException {
        return readFile(new File(fileName));
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static String readText(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public static String readAll(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        reader.transferTo(writer);
        return writer.toString();
    }

    /**
     * The canonical file, or the absolute file if it cannot be determined.
     */
    @NotNull
    public static File getCanonicalFile(File file) {
        // Canonicalizing resolves symbolic links and needs the file system, so it can fail, unlike
        // getAbsoluteFile.
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    @NotNull
    public static File canonicalize(File file) {
        return getCanonicalFile(file);
    }

    /**
     * Removes "." and ".." segments and duplicate separators, e.g. "a/./b/../c" becomes "a/c".
     */
    public static String normalizePath(String path) {
        if (path.isEmpty()) {
            return path;
        }
        // The result uses the platform separator, so on Windows "a/b" comes back as "a\b"; a
        // leading ".." is kept.
        return new File(path).toPath().normalize().toString();
    }

    /**
     * A relative file is taken against the directory; an absolute one is returned as it is.
     */
    public static File resolveRelative(File file, File dir) {
        if (file.isAbsolute()) {
            return file;
        }
        return new File(dir, file.getPath());
    }

    /**
     * The path taken against the directory. An archive entry such as "../x" that would land
     * outside it fails.
     */
    public static File resolveInside(File dir, String path) throws IOException {
        File file = new File(dir, path);
        // Both sides are absolute and normalized before comparing, and Path.startsWith compares
        // whole names, so /x/dir2 is not inside /x/dir while dir/a/../b is accepted.
        if (!file.toPath().toAbsolutePath().normalize().startsWith(dir.toPath().toAbsolutePath().normalize())) {
            throw new IOException("Entry outside of the extraction directory: " + path);
        }
        return file;
    }

    /**
     * The file relative to the directory, e.g. /p/a/b.txt against /p/c gives ../a/b.txt. Files on
     * another root are returned absolute.
     */
    public static File makeRelative(File file, File dir) {
        try {
            return dir.getAbsoluteFile().toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize()).toFile();
        } catch (IllegalArgumentException e) {
            return file.getAbsoluteFile();
        }
    }

    public static String replaceExtension(String fileName, String extension) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading dot: (".bashrc", "txt") gives ".bashrc.txt", and ("a.tar.gz",
        // "zip") gives "a.tar.zip".
        return (dot > 0 ? fileName.substring(0, dot) : fileName) + "." + extension;
    }

    public static long roundUp(long value, long multiple) {
        // multiple must be positive; e.g. 10 and 4 give (10+3)/4*4 = 12, and 12 stays 12.
        return (value + multiple - 1) / multiple * multiple;
    }

    public static int roundUp(int value, int multiple) {
        // value + multiple - 1 must fit in an int.
        return (value + multiple - 1) / multiple * multiple;
    }
}
