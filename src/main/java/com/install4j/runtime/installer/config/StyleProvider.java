package com.install4j.runtime.installer.config;

/**
 * Supplies a style to the installer runtime.
 */
public interface StyleProvider {
    /**
     * How references to this style are shown.
     */
    String getStyleReferenceText();
}
