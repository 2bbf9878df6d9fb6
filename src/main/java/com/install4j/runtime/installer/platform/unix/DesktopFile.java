/*
 * Builds a desktop entry whose main section holds a fixed application type plus the given name and
 * Exec command.
 */
package com.install4j.runtime.installer.platform.unix;

/**
 * A freedesktop.org desktop entry that starts an application from the menu.
 */
public class DesktopFile extends UnixConfigFile {
    public DesktopFile(String name, String exec) {
        super("Desktop Entry");
        addToMain("Type", "Application");
        addToMain("Name", name);
        addToMain("Exec", exec);
    }
}
