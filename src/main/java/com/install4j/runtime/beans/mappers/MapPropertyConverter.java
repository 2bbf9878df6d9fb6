/*
 * Immutable pairing of a property name with the customizer class meant to edit that property's map
 * value as key/value pairs. It only stores both and creates nothing.
 */
package com.install4j.runtime.beans.mappers;

/**
 * Names the customizer that edits the map value of a property as key/value pairs.
 */
public class MapPropertyConverter {
    private final String propertyName;
    private final Class<?> customizerClass;

    public MapPropertyConverter(String propertyName, Class<?> customizerClass) {
        this.propertyName = propertyName;
        this.customizerClass = customizerClass;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class<?> getCustomizerClass() {
        return customizerClass;
    }
}
