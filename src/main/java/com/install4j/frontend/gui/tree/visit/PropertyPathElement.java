/*
 * Path step for a property. getText shows the display name and the value, while getPropertyName
 * and getValue return the raw name and the value.
 */
package com.install4j.frontend.gui.tree.visit;

/**
 * A property or script of the bean that follows on the path, with its value.
 */
public class PropertyPathElement implements PathElement {
    private final String propertyName;
    private final String displayName;
    private final String value;

    public PropertyPathElement(String propertyName, String displayName, String value) {
        this.propertyName = propertyName;
        this.displayName = displayName;
        this.value = value;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getText() {
        // The property name itself does not appear in this text.
        return displayName + ": " + value;
    }
}
