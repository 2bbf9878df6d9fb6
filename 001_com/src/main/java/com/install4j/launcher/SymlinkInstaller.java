package com.install4j.launcher;

import com.install4j.Install4JApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The launcher that links the command line tools into a directory on the PATH:
 * -Dinstall4j.symlinkDir, /usr/local/bin by default. Existing links are replaced. Ends with status 1
 * if a link cannot be made.
 */
public class SymlinkInstaller {
    public static void main(String[] args) {
        Path linkDir = Path.of(System.getProperty("install4j.symlinkDir", "/usr/local/bin"));
        File[] tools = Install4JApplication.getInstance().getCommandLineToolsDirectory().listFiles(file -> file.isFile() && file.canExecute());
        try {
            Files.createDirectories(linkDir);
            for (File tool : tools == null ? new File[0] : tools) {
                Path link = linkDir.resolve(tool.getName());
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, tool.toPath());
            }
        } catch (IOException e) {
            System.err.println("Could not install the links: " + e);
            System.exit(1);
        }
    }
}
