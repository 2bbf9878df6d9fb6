/*
 * Answers operating system checks from os.name, read once when the class loads. It opens URLs and
 * paths through java.awt.Desktop when the action is supported, and otherwise starts an external
 * command. Failures are printed, not thrown, so callers never learn that nothing opened.
 */
package com.install4j.api;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Platform queries.
 */
public class Util {
    /**
     * Lower-cased once. A missing property becomes the empty string, so both checks then return
     * false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    /**
     * Opens the URL in the default browser, through the desktop command where Java has no desktop
     * support.
     */
    public static void showUrl(URL url) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(url.toURI());
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            openWithDesktopCommand(url.toString());
        }
    }

    /**
     * Shows the file or directory in the desktop's file manager, through the desktop command where
     * Java has no desktop support.
     */
    public static void showPath(String path) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            try {
                Desktop.getDesktop().open(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            openWithDesktopCommand(path);
        }
    }

    /**
     * Hands the URL or path to the desktop's opener: xdg-open, or the command that
     * -Dinstall4j.desktopCommand names.
     */
    private static void openWithDesktopCommand(String target) {
        try {
            // The command gets the target as its single argument. The process is started and not
            // waited for, and its output goes to this process's streams.
            new ProcessBuilder(System.getProperty("install4j.desktopCommand", "xdg-open"), target).inheritIO().start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
