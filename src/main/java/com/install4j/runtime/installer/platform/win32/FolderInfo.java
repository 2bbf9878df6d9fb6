/*
 * Asks cmd.exe for the short form of a path.
 */
package com.install4j.runtime.installer.platform.win32;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Windows folder queries.
 */
public class FolderInfo {
    /**
     * The 8.3 form of the path, which contains no spaces, as the command interpreter reports it;
     * the path itself if that fails.
     */
    public static String getShortPathName(String path) {
        try {
            // %~sI expands the loop variable to its short path, and the path is quoted so spaces
            // do not split it.
            Process process = new ProcessBuilder("cmd.exe", "/c", "for %I in (\"" + path + "\") do @echo %~sI").start();
            // All output is read before waitFor, so a full pipe cannot block the child.
            String shortPath = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
            // A non-zero exit, empty output or any exception falls back to the given path, and an
            // interrupt also restores the interrupt flag.
            return process.waitFor() == 0 && !shortPath.isEmpty() ? shortPath : path;
        } catch (IOException e) {
            return path;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return path;
        }
    }
}
