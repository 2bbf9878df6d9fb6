/*
 * Gives the license-key support base class a fixed product name string and an EditionPanel built
 * around this instance as its license panel.
 */
package com.install4j.config;

import com.welneria.internal.license.LicenseKeySupport;
import com.welneria.internal.license.LicensePanel;
import com.install4j.config.settings.EditionPanel;

public class LicenseKeyConfig extends LicenseKeySupport {
    @Override
    protected String getProductName() {
        return "install4j License Key";
    }

    @Override
    protected LicensePanel createStore() {
        return new EditionPanel(this);
    }
}
