package com.install4j.launcher;

import com.install4j.dsl.annotations.ConfigStore;

import java.awt.Component;

/**
 * Routes the dialog services to AlertDialogs, which titles every alert with the app name of the
 * current launcher instance.
 */
public abstract class SwingLauncher extends com.welneria.internal.AppServices {

    protected abstract ConfigStore getAlertSettings();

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
