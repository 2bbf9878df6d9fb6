/*
 * Looks up GUI texts by key in a resource bundle that is loaded once, when the class initializes,
 * and fills in MessageFormat arguments when any are given.
 */
package com.welneria.internal.gui;

import org.jetbrains.annotations.Nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the GUI framework, read from the messages bundle beside this class. A missing key gives
 * the key itself.
 */
public class Messages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.welneria.internal.gui.messages");

    @Nls
    public static String get(String key, Object... args) {
        String text;
        try {
            text = BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        // With arguments the {0}-style placeholders are filled, e.g. "Delete {0}?" with "a" gives
        // "Delete a?". Without arguments the text is returned raw, so a single quote shows as
        // written only in that case.
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }

    @Nls
    public static String getString(String key) {
        return get(key);
    }
}
