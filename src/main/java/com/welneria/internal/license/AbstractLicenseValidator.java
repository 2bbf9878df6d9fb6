/*
 * Checks a license key entered in a dialog for one product. validate asks the product's own parser
 * first and, only when that reports LicenseErrors.INVALID, hands the key to the application's
 * KeyCallback. It then ends the license edit, committing it only when the final code counts as
 * accepted.
 */
package com.welneria.internal.license;

/**
 * Checks the keys of one product. The product supplies its key parser, the edition that an edit
 * of the license asks for, and the callback through which the application verifies a key.
 */
public abstract class AbstractLicenseValidator implements LicenseInfo {

    /**
     * Returns a status code as described for LicenseInfo.validate; negative codes other than
     * INVALID are returned without a second check.
     */
    protected abstract int validateKey(String licenseKey);

    public abstract String getProductCode();

    protected abstract boolean isInteractive();

    protected abstract String getLicenseKeyEnvVariable();

    /**
     * Ends an edit of the license; commit tells whether the entered key was accepted.
     */
    protected abstract void finishEdit(boolean commit);

    protected abstract int getEditionCode();

    protected abstract LicenseCallbacks.KeyCallback getKeyCallback();

    protected abstract int getMajorVersion();

    protected abstract String getProductName();

    /**
     * A key that the product's parser reports invalid may still be one that the application checks
     * itself: a floating key asks its license server.
     */
    @Override
    public int validate(String key) {
        int code = validateKey(key);
        if (code == LicenseErrors.INVALID) {
            code = getKeyCallback().verifyKey(key);
        }
        // Codes of -1 and above count as accepted, so a parser result of -3 that the callback
        // turns into -1 commits the edit, while a callback result of -4 cancels it.
        finishEdit(code >= -1);
        return code;
    }

    /**
     * No key is ever accepted (the key reader is a stand-in), so no evaluation period is running.
     */
    @Override
    public int getRemainingDays() {
        return 0;
    }
}
