package com.welneria.internal.license;

import com.install4j.dsl.annotations.ConfigStore;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks what the license form holds and tells the user why it was refused. Subclasses supply the
 * license state that keys are checked against and the texts of the messages.
 */
public abstract class LicenseKeyValidator extends LicensePanel {
    /**
     * The setting that names the server that hands out evaluation keys as "host[:port]"; by default
     * the license server stand-in on this machine.
     */
    public static final String EVALUATION_SERVER_PROPERTY = "license.evaluation.server";

    protected final Component parent;

    protected LicenseKeyValidator(Component parent) {
        this.parent = parent;
    }

    public abstract LicenseInfo getLicenseInfo();

    protected abstract void showLicenseExpiredMessage();

    protected abstract void showLicenseInvalidMessage();

    protected abstract void showLicensePreviousMessage();

    protected abstract void showLicenseNewerMessage();

    protected abstract void showLicenseOtherProductMessage();

    protected abstract void showWarningMessage(String licenseWarning);

    /**
     * Checks the entered key, or asks the evaluation server for a key, and keeps an accepted
     * license in the application's settings. A refused key leaves the dialog open.
     */
    @Override
    public boolean validateAndSave() {
        int code;
        if (isAutoEvalSelected()) {
            Map<String, String> params = new LinkedHashMap<>();
            buildAutoEvalRequestParams(params);
            code = new LicenseClient(System.getProperty(EVALUATION_SERVER_PROPERTY, "127.0.0.1"), "").requestEvaluation(params);
        } else {
            code = getLicenseInfo().validate(getEnteredKey());
        }
        switch (code) {
            case -12, -8 -> showLicenseExpiredMessage();
            case -10 -> showLicensePreviousMessage();
            case LicenseErrors.SERVER_MESSAGE -> showWarningMessage(LicenseErrors.getStatusMessage());
            case LicenseErrors.SERVER_COMMUNICATION -> showWarningMessage("There was an error communicating with the license server.");
            default -> {
                if (code >= -1) {
                    acceptLicense(getLicenseeName(), getOrganization(), null);
                    return true;
                }
                showLicenseInvalidMessage();
            }
        }
        return false;
    }

    /**
     * Keeps the accepted key in the application's license settings; the dialog's model saves them.
     */
    protected void acceptLicense(String licenseeName, String organization, String autoEvalId) {
        LicenseSettings settings = ConfigStore.getInstance().getSettings();
        settings.setKey(getEnteredKey());
        settings.setLicensee(licenseeName, organization);
    }
}
