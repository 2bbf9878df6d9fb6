/*
 * License dialog model that supplies an EditionPanel bound to this model and saves the
 * configuration through ConfigPaths.
 */
package com.install4j.config.settings;

import com.welneria.internal.license.LicensePanel;
import com.install4j.config.ConfigPaths;

public class LicenseKeyDialogModel extends com.welneria.internal.license.AbstractLicenseModel {
    @Override
    protected LicensePanel createPanel() {
        return new EditionPanel(this);
    }

    @Override
    protected void saveSettings() {
        // Any exception from saveConfig is swallowed, so saveSettings never throws and callers see
        // no sign of a failed write.
        try {
            ConfigPaths.getInstance().saveConfig();
        } catch (Exception e) {
            // a failure to save is ignored
        }
    }
}
