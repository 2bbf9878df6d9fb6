/*
 * A plain map lookup by exact property name; a name without a descriptor yields null.
 */
package com.install4j.beancatalog;

import java.beans.PropertyDescriptor;
import java.util.Map;

/**
 * Finds the descriptor behind a grid property by the property's name.
 */
final class DescriptorLookup {
    private DescriptorLookup() {
    }

    static PropertyDescriptor findDescriptor(String name, Map<String, PropertyDescriptor> propertyDescriptors) {
        return propertyDescriptors.get(name);
    }
}
