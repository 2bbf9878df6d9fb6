/*
 * Keeps the negative status codes shared by the license checks, all below -1 so that none counts
 * as accepted, and the text of the last server error.
 */
package com.welneria.internal.license;

/**
 * Status codes of a license check and the message that a license server sent with its last error.
 */
public class LicenseErrors {
    public static final int INVALID = -3;
    public static final int SERVER_INVALID = -4;
    public static final int SERVER_COMMUNICATION = -5;
    public static final int SERVER_MESSAGE = -6;
    public static final int AUTHENTICATION_FILE_MISSING = -14;

    /**
     * Overwritten by each ERROR answer and never cleared, so it still holds the previous text
     * after later checks.
     */
    private static String statusMessage = "";

    private LicenseErrors() {
    }

    public static String getStatusMessage() {
        return statusMessage;
    }

    static void setStatusMessage(String statusMessage) {
        LicenseErrors.statusMessage = statusMessage;
    }
}
