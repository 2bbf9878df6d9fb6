/*
 * Adapts the Swing launcher hooks to this application. GUI context, settings location and the demo
 * and limited flags are delegated to the Install4JApplication singleton, and window icons come
 * from GuiSupport. The name, preference root and redirect target are constants.
 */
package com.install4j;

import com.welneria.internal.gui.GuiContext;
import com.install4j.config.ConfigPaths;
import com.install4j.launcher.SwingLauncher;
import com.install4j.dsl.annotations.ConfigStore;

import java.awt.Image;
import java.io.File;
import java.util.List;

public class Install4JSettings extends SwingLauncher {

    @Override
    public GuiContext getGuiContext() {
        return Install4JApplication.getInstance().getGuiContext();
    }

    @Override
    public List<? extends Image> getWindowImageIcons() {
        return GuiSupport.windowImages;
    }

    @Override
    public String getApplicationName() {
        return "install4j";
    }

    @Override
    public String getPreferenceRootPath() {
        // This is a slash-separated path without a leading slash, which the launcher uses as the
        // root for stored preferences.
        return "com/install4j";
    }

    @Override
    public File getSettingsLocation() {
        return Install4JApplication.getInstance().getSettingsLocation();
    }

    @Override
    public boolean isDemoMode() {
        return Install4JApplication.isDemoMode();
    }

    @Override
    public String getRedirectUrl() {
        return "https://www.vendor.example/redir?product=install4j";
    }

    @Override
    public boolean isLimitedMode() {
        return Install4JApplication.getInstance().isLimitedMode();
    }

    @Override
    protected ConfigStore getAlertSettings() {
        // Alert settings are kept in the shared ConfigPaths instance, the same configuration
        // GuiSupport reads for icon modes and GUI features.
        return ConfigPaths.getInstance();
    }
}
