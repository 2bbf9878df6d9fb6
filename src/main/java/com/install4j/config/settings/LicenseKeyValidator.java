/*
 * Validates license keys through LicenseKeyParser and keeps a licensed flag. validateKey sets the
 * flag from each parse; during an edit, setPendingLicenseCode can stage an edition code that
 * getEditionCode reports and finishEdit applies on commit, falling back to the multi-platform
 * setting from ConfigPaths when nothing is staged. getProductCode builds its prefix from the flag.
 */
package com.install4j.config.settings;

import com.welneria.internal.AppServices;
import com.welneria.internal.license.AbstractLicenseValidator;
import com.welneria.internal.license.LicenseCallbacks;
import com.install4j.Install4JApplication;
import com.install4j.config.ConfigPaths;

public class LicenseKeyValidator extends AbstractLicenseValidator {
    /**
     * Char codes stored as ints, 'I' being 73 and '?' being 63; both are positive, as the
     * pendingLicenseCode > 0 checks require.
     */
    public static final int ENTERPRISE_LICENSE_CODE = 'I';
    public static final int PROFESSIONAL_LICENSE_CODE = '?';

    private boolean licensed = false;
    /**
     * Zero means no edition code is staged.
     */
    private int pendingLicenseCode = 0;

    public boolean isLicensed() {
        return licensed;
    }

    @Override
    protected int validateKey(String licenseKey) {
        LicenseKeyParser.ParseResult parseResult = new LicenseKeyParser().parseLicenseKey(licenseKey);

        // Every validation overwrites the flag, including one that fails.
        licensed = parseResult.isValid();
        return parseResult.getCode();
    }

    @Override
    public String getProductCode() {
        // With VERSION 13 this gives "IM13" when licensed and "IW13" otherwise.
        return (licensed ? "IM" : "IW") + LicenseKeyParser.VERSION;
    }

    @Override
    protected boolean isInteractive() {
        return !AppServices.getInstance().isUnattended();
    }

    @Override
    protected String getLicenseKeyEnvVariable() {
        return "INSTALL4J_LICENSE_KEY";
    }

    @Override
    protected void finishEdit(boolean commit) {
        if (commit) {
            if (pendingLicenseCode > 0) {
                // A staged professional code '?' sets the flag to false; only the enterprise code
                // sets it to true.
                licensed = pendingLicenseCode == ENTERPRISE_LICENSE_CODE;
            } else {
                licensed = ConfigPaths.getInstance().isMultiPlatform();
            }
        }
        // The reset also runs when the edit is not committed, so a staged code never outlasts one
        // edit.
        pendingLicenseCode = 0;
    }

    @Override
    protected int getEditionCode() {
        if (pendingLicenseCode > 0) {
            return pendingLicenseCode;
        }
        // With nothing staged, the edition follows the multi-platform setting: true gives 'I',
        // false gives '?'.
        return ConfigPaths.getInstance().isMultiPlatform() ? ENTERPRISE_LICENSE_CODE : PROFESSIONAL_LICENSE_CODE;
    }

    @Override
    protected LicenseCallbacks.KeyCallback getKeyCallback() {
        // Key checks are delegated to the application's verifyKey.
        return value -> Install4JApplication.getInstance().verifyKey(value);
    }

    public void setPendingLicenseCode(int pendingLicenseCode) {
        this.pendingLicenseCode = pendingLicenseCode;
    }

    @Override
    protected int getMajorVersion() {
        return LicenseKeyParser.VERSION;
    }

    @Override
    protected String getProductName() {
        return "install4j";
    }
}
