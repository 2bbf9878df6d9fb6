package com.install4j.runtime.installer.frontend;

import java.text.MessageFormat;

/**
 * Fills the placeholders of installer messages, e.g. "Uninstall {0}".
 */
public final class Messages {
    private Messages() {
    }

    public static String format(String pattern, Object... arguments) {
        return MessageFormat.format(pattern, arguments);
    }
}
