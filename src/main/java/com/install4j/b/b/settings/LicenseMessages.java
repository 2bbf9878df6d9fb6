/*
 * Supplies the dialogs a license key validator shows when a key is expired, invalid, meant for an
 * earlier or later major release or for another product, plus a generic warning dialog. The
 * two-button dialogs act only on result 1. For the invalid and other-product cases that opens a
 * support redirect whose query carries the entered key, URL-encoded; for the release cases it
 * shows a web page. Subclasses supply the license info, the support address and the web product id
 * used in these messages.
 */
package com.install4j.b.b.settings;

import com.welneria.internal.license.LicenseInfo;
import com.welneria.internal.license.LicenseKeyValidator;
import com.install4j.api.Util;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.launcher.AlertDialogs;

import java.awt.Component;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public abstract class LicenseMessages extends LicenseKeyValidator {

    /**
     * Shown in message text, and in the other-product case also sent as the product parameter.
     */
    private String productName;
    private URL helpUrl;

    public LicenseMessages(Component parent, String productName, URL helpUrl) {
        super(parent);
        this.productName = productName;
        this.helpUrl = helpUrl;
    }

    @Override
    public abstract LicenseInfo getLicenseInfo();

    protected abstract String getSupportEmail();

    protected abstract String getWebProductId();

    @Override
    protected void showLicenseExpiredMessage() {
        AlertDialogs.showInfo(parent, "The license key you entered has already expired.", null, 0);
    }

    @Override
    protected void showLicenseInvalidMessage() {
        String[] options = new String[]{"Enter new key", "Send mail"};
        // Index 0 is the key-entry option; only result 1 triggers an action, and any other result
        // returns without further work.
        int result = AlertDialogs.showButtons(
                parent,
                "Invalid license",
                "The license key you have entered is invalid for this version of " + productName + ".\n" +
                        "If you believe that this is an error, please\n" +
                        "send the license key to " + getSupportEmail(),
                options, 0
        );
        if (result == 1) {
            // The key is wrapped in > and <, which keeps leading or trailing blanks visible;
            // ISO-8859-1 encoding turns the newline into %0A and spaces into +.
            String templateUrl = "product=" + getWebProductId() + "&type=installation&description=" +
                    URLEncoder.encode("Problem with invalid licence key\n" +
                            "License Key: >" + getEnteredKey() + "<", StandardCharsets.ISO_8859_1);
            AbstractLauncher.getInstance().openRedirectUrl("support", templateUrl);
        }
    }

    @Override
    protected void showLicensePreviousMessage() {
        String[] options = new String[]{"Enter new key", "Visit web site"};
        int result = AlertDialogs.showButtons(
                parent,
                "Invalid license",
                "The license key you have entered is only valid for a previous major release of " + productName + ".\n" +
                        "You can get an evaluation key for the current version at " + AbstractLauncher.HOME_URL,
                options, 0
        );
        // Opens the help URL given to the constructor, whereas the newer-release case opens the
        // home URL.
        if (result == 1) Util.showUrl(helpUrl);
    }

    @Override
    protected void showLicenseNewerMessage() {
        String[] options = new String[]{"Enter new key", "Visit web site"};
        int result = AlertDialogs.showButtons(
                parent,
                "Invalid license",
                "The license key you have entered is only valid for a more recent major release of " + productName + ".\n" +
                        "You can download it on " + AbstractLauncher.HOME_URL,
                options, 0
        );
        if (result == 1) Util.showUrl(AbstractLauncher.HOME_URL);
    }

    @Override
    protected void showLicenseOtherProductMessage() {
        String[] options = new String[]{"Enter new key", "Send mail"};
        int result = AlertDialogs.showButtons(
                parent,
                "Invalid license",
                "The license key you have entered is only valid for a different product.\n" +
                        "If you believe that this is an error, please send the license key to\n" +
                        "support@vendor.example",
                options, 0
        );
        if (result == 1) {
            // Unlike the invalid-key case, the product parameter here is productName rather than
            // getWebProductId.
            String templateUrl = "product=" + productName + "&type=installation&description=" +
                    URLEncoder.encode("Problem with license key for different product\n" +
                            "License Key: >" + getEnteredKey() + "<", StandardCharsets.ISO_8859_1);
            AbstractLauncher.getInstance().openRedirectUrl("support", templateUrl);
        }
    }

    @Override
    protected void showWarningMessage(String licenseWarning) {
        AlertDialogs.showInfo(parent, licenseWarning, null, 2);
    }
}
