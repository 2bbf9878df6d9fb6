/*
 * Recursively copies a FileTreeNode's children into a target directory, applying a Unix mode to
 * each copied file for which the provider returns one.
 */
package com.install4j.compiler.build;

import com.welneria.internal.io.FileUtil;
import com.install4j.api.unix.UnixFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

public class TreeCopier {
    /**
     * Existing target directories are reused; a directory that neither exists nor can be created
     * stops the copy with an IOException. Modes apply only to copied files, for example "755" from
     * DebugInstallerBuilder.executableMode.
     */
    public static void copyTree(FileTreeNode fileTree, File targetDir, boolean copyDirectories, Function<FileTreeNode, String> modeProvider) throws IOException {
        for (FileTreeNode child : fileTree.getChildren()) {
            final File file = new File(targetDir, child.getName2());
            if (child.isDirectory() && copyDirectories) {
                if (!file.exists() && !file.mkdirs()) {
                    throw new IOException("Cannot create " + targetDir.getPath()); 
                }
                copyTree(child, file, true, modeProvider);
            } else {
                FileUtil.copyFile(child.getFile(), file);
                String mode = modeProvider.apply(child);
                if (mode != null) {
                    UnixFileSystem.setMode(mode, file);
                }
            }
        }
    }
}
