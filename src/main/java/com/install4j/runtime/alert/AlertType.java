/*
 * Maps each alert kind to a JOptionPane message type and back. fromOptionType scans the constants
 * in declaration order and falls back to the caller's default when none matches.
 */
package com.install4j.runtime.alert;

import javax.swing.JOptionPane;

/**
 * The kind of an alert, which selects its icon.
 */
public enum AlertType {
    ERROR(JOptionPane.ERROR_MESSAGE),
    INFORMATION(JOptionPane.INFORMATION_MESSAGE),
    WARNING(JOptionPane.WARNING_MESSAGE),
    QUESTION(JOptionPane.QUESTION_MESSAGE);

    private final int messageType;

    AlertType(int messageType) {
        this.messageType = messageType;
    }

    int getMessageType() {
        return messageType;
    }

    /**
     * Maps a JOptionPane message type, for example JOptionPane.ERROR_MESSAGE to ERROR. Other values
     * give defaultType.
     */
    public static AlertType fromOptionType(int messageType, AlertType defaultType) {
        for (AlertType alertType : values()) {
            // Each constant holds a different JOptionPane message type, so the first match is the
            // only one; for example, QUESTION_MESSAGE gives QUESTION.
            if (alertType.messageType == messageType) {
                return alertType;
            }
        }
        return defaultType;
    }
}
