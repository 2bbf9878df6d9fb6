/*
 * Supplies application services for a Swing launcher by delegating prompts and messages to
 * AlertDialogs and taking the install directory from the process-wide AbstractLauncher instance.
 * Subclasses supply settings, context, icons, paths and modes through the abstract methods. The
 * silent, unattended and localized queries always answer false.
 */
package com.install4j.launcher;

import com.install4j.dsl.annotations.ConfigStore;
import com.welneria.internal.gui.GuiContext;
import com.welneria.internal.gui.GuiSettings;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.util.List;

/**
 * Routes the dialog services to AlertDialogs, which titles every alert with the app name of the
 * current launcher instance.
 */
public abstract class SwingLauncher extends com.welneria.internal.AppServices {

    /**
     * Created once per launcher, so every getSettings call returns the same object.
     */
    private final GuiSettings guiSettings = new GuiSettings();

    protected abstract ConfigStore getAlertSettings();

    public abstract GuiContext getGuiContext();

    public abstract List<? extends Image> getWindowImageIcons();

    public abstract String getPreferenceRootPath();

    public abstract File getSettingsLocation();

    public abstract boolean isDemoMode();

    public abstract String getRedirectUrl();

    public abstract boolean isLimitedMode();

    @Override
    public GuiSettings getSettings() {
        return guiSettings;
    }

    @Override
    public File getInstallDir() {
        // Reads the static instance, so setInstance must have run first or this throws a
        // NullPointerException. With a parent set, this returns the parent's root directory.
        return AbstractLauncher.getInstance().getRootDir();
    }

    /**
     * A Swing launcher has a user in front of it.
     */
    @Override
    public boolean isSilent() {
        return false;
    }

    @Override
    public boolean isUnattended() {
        return false;
    }

    @Override
    public <E extends Enum<E>> E askChoice(Component component, String title, String description, E trueChoice, E falseChoice, int messageType) {
        return AlertDialogs.showChoice(component, title, description, trueChoice, falseChoice, messageType);
    }
    @Override
    public void showMessage(Component component, String title, String description, int messageType) {
        AlertDialogs.showInfo(component, title, description, messageType);
    }

    @Override
    public boolean isLocalized() {
        return false;
    }
}
