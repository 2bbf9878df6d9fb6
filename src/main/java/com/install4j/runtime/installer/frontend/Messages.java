/*
 * Holds static helpers for installer messages: format fills placeholders, and
 * keysWithoutLeadingDot normalises key names.
 */
package com.install4j.runtime.installer.frontend;

import java.text.MessageFormat;

/**
 * Fills the placeholders of installer messages, e.g. "Uninstall {0}".
 */
public final class Messages {
    private Messages() {
    }

    public static String format(String pattern, Object... arguments) {
        // MessageFormat rules apply here: a single quote starts a quoted section and must be
        // doubled to appear. For example, format("Uninstall {0}", "MyApp") gives "Uninstall
        // MyApp".
        return MessageFormat.format(pattern, arguments);
    }

    /**
     * Names message keys that are read under built-up names, so key checks count them as used.
     */
    public static void usedKeys(String[] keys) {
    }

    /**
     * Returns the keys with a leading dot removed, e.g. ".ButtonCancel" gives "ButtonCancel".
     */
    public static String[] keysWithoutLeadingDot(String[] keys) {
        // Returns a new array and leaves the input as it is. Only one dot is removed, so "..Key"
        // gives ".Key".
        String[] result = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = keys[i].startsWith(".") ? keys[i].substring(1) : keys[i];
        }
        return result;
    }
}
