/*
 * Lists the kinds of configured beans and turns each into readable text.
 */
package com.install4j.config.application;

import java.util.Locale;

/**
 * The kinds of beans a project configures.
 */
public enum BeanType {
    APPLICATION,
    SCREEN,
    ACTION,
    FORM_COMPONENT,
    GROUP,
    STYLE,
    WIDGET_STYLE;

    /**
     * The lower-case name of the kind, for example "form component" or "form components".
     */
    public String getDisplayName(boolean plural) {
        // Locale.ROOT keeps lower-casing independent of the default locale; for example
        // WIDGET_STYLE becomes "widget style", or "widget styles" in the plural.
        String name = name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return plural ? name + "s" : name;
    }
}
