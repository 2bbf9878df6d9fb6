/*
 * Formats license texts from a resource bundle that is loaded once, for the default locale, when
 * the class initializes.
 */
package com.welneria.internal.license;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the license checks, read from the messages bundle beside this class.
 */
public class LicenseMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.welneria.internal.license.messages");

    private LicenseMessages() {
    }

    public static String get(String key, Object[] arguments) {
        // For example a pattern "{0} days" with arguments {5} gives "5 days"; an unknown key
        // throws MissingResourceException.
        return MessageFormat.format(BUNDLE.getString(key), arguments);
    }
}
