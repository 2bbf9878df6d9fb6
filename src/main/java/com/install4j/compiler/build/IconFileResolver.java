/*
 * Turns configured icon paths into files through LauncherFiles.resolveFile, and picks a launcher's
 * widest readable image among them.
 */
package com.install4j.compiler.build;

import com.install4j.config.launcher.Launcher2;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.launcher2.LauncherFiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the icon image files of launchers and applications.
 */
public final class IconFileResolver {
    private IconFileResolver() {
    }

    /**
     * Resolves icon paths (strings or files) against the project of their owner.
     */
    public static List<File> resolve(List<?> iconFiles, ConfigSection owner) {
        List<File> result = new ArrayList<>();
        // Each element goes through toString, so strings and File objects both work. The result
        // keeps the input order and size.
        for (Object iconFile : iconFiles) {
            result.add(LauncherFiles.resolveFile(iconFile.toString(), owner));
        }
        return result;
    }

    /**
     * The widest icon image of a launcher, for desktop entries; null if it has none that can be
     * read.
     */
    @Nullable
    public static File getIconFile(Launcher2 launcher) throws IOException {
        File best = null;
        int bestWidth = 0;
        // Entries that are not regular files, or that ImageIO cannot decode (read returns null),
        // are skipped. An IOException thrown while decoding propagates to the caller.
        for (File file : resolve(launcher.getIconImageFiles(), launcher)) {
            BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
            // The comparison is strictly greater, so among equally wide images the first wins:
            // widths 32, 256, 256 select the first 256 file.
            if (image != null && image.getWidth() > bestWidth) {
                best = file;
                bestWidth = image.getWidth();
            }
        }
        return best;
    }
}
