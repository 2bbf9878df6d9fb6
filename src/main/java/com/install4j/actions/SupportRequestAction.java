/*
 * Request action for the support path whose form data names the product and platform and adds the
 * URL-encoded license key, license name and application version.
 */
package com.install4j.actions;

import com.welneria.internal.license.LicenseSettings;
import com.welneria.internal.util.Platform;
import com.install4j.Install4JApplication;
import com.install4j.config.ConfigPaths;

public class SupportRequestAction extends RequestAction {

    public SupportRequestAction(String name) {
        super(name, "support");
    }

    @Override
    protected String getPostData() {
        LicenseSettings license = ConfigPaths.getInstance().getSettings();
        // The platform name is the only value added without encoding.
        return "product=install4j&platform=" + Platform.getName() + "&serialno=" +
                urlEncode(license.getKey()) + "&name=" + urlEncode(license.getName()) +
                "&version=" + urlEncode(Install4JApplication.VERSION);

    }
}
