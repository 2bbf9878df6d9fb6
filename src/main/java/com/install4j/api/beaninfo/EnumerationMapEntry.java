/*
 * Immutable pair of a display name and the value it stands for, both stored exactly as passed.
 */
package com.install4j.api.beaninfo;

/**
 * One value that an enumerated property can take, with the name it is shown by.
 */
public class EnumerationMapEntry {
    private final String name;
    private final Object object;

    public EnumerationMapEntry(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public String getName() {
        return name;
    }

    public Object getObject() {
        return object;
    }
}
