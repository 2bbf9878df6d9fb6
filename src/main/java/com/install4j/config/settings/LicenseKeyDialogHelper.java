/*
 * Plugs install4j's own values into a generic license dialog by overriding the hooks that dialog
 * calls; each override just returns a value or a new object.
 */
package com.install4j.config.settings;

import com.welneria.internal.license.AbstractLicenseValidator;
import com.install4j.Install4JApplication;
import com.install4j.config.ConfigPaths;

import java.net.URL;

import javax.swing.JComponent;

/**
 * Supplies the generic license dialog with install4j's model, version string, validator from
 * ConfigPaths, website and product name.
 */
public class LicenseKeyDialogHelper extends com.welneria.internal.license.LicenseDialog {

    public LicenseKeyDialogHelper(JComponent owner) {
        super(owner, true);
    }

    @Override
    protected com.welneria.internal.license.AbstractLicenseModel createModel() {
        // Returns a new LicenseKeyDialogModel every time the dialog asks, so no model state
        // carries over between calls.
        return new com.install4j.config.settings.LicenseKeyDialogModel();
    }

    @Override
    protected String getVersionString() {
        return Install4JApplication.VERSION_STRING;
    }

    @Override
    protected AbstractLicenseValidator getLicenseValidator() {
        // The validator is fetched from the ConfigPaths singleton at call time and is not kept in
        // the dialog.
        return ConfigPaths.getInstance().getLicenseValidator();
    }

    @Override
    protected URL getWebsiteUrl() {
        return Install4JApplication.WEBSITE_URL;
    }

    @Override
    protected String getProductName() {
        // The product name is a fixed literal, whereas the version and website come from
        // Install4JApplication constants.
        return "install4j";
    }
}
