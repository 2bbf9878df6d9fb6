/*
 * Links every executable regular file of the command line tools directory into the link directory
 * under the tool's own name.
 */
package com.install4j.launcher;

import com.install4j.Install4JApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The launcher that links the command line tools into a directory on the PATH:
 * -Dinstall4j.symlinkDir, /usr/local/bin by default. Existing links are replaced. Ends with status 1
 * if there is no tool to link or a link cannot be made.
 */
public class SymlinkInstaller {
    public static void main(String[] args) {
        Path linkDir = Path.of(System.getProperty("install4j.symlinkDir", "/usr/local/bin"));
        File toolsDir = Install4JApplication.getInstance().getCommandLineToolsDirectory();
        // Only regular files that can be executed count, so subdirectories are ignored. listFiles
        // gives null when the directory is missing or cannot be read.
        File[] tools = toolsDir.listFiles(file -> file.isFile() && file.canExecute());
        if (tools == null || tools.length == 0) {
            System.err.println("There are no command line tools in " + toolsDir);
            System.exit(1);
        }
        try {
            Files.createDirectories(linkDir);
            for (File tool : tools) {
                Path link = linkDir.resolve(tool.getName());
                // Whatever already has the tool's name is deleted first, whether a link or a plain
                // file, because createSymbolicLink fails when the name exists.
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, tool.toPath());
            }
        } catch (IOException e) {
            // The first failure ends the loop; links made before it are left in place.
            System.err.println("Could not install the links: " + e);
            System.exit(1);
        }
    }
}
