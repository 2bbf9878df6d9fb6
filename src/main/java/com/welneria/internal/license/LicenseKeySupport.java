/*
 * Completes the license model with the product's title and panel, and saves the settings through
 * ConfigStore.
 */
package com.welneria.internal.license;

import com.install4j.dsl.annotations.ConfigStore;

import java.io.IOException;

import org.jdom2.JDOMException;

/**
 * A license dialog titled with the product's name that saves the application's settings, where
 * its panel keeps an accepted key.
 */
public abstract class LicenseKeySupport extends AbstractLicenseModel {

    protected abstract String getProductName();

    protected abstract LicensePanel createStore();

    @Override
    protected LicensePanel createPanel() {
        // The panel the model shows is the one the subclass creates as its store.
        return createStore();
    }

    @Override
    protected String getTitle() {
        return getProductName();
    }

    @Override
    protected void saveSettings() {
        try {
            ConfigStore.getInstance().save();
        } catch (IOException | JDOMException e) {
            // Turns the checked failures of saving into an unchecked one that keeps the message
            // and the cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
