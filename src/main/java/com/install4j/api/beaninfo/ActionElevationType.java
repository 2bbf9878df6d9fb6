/*
 * Three default elevation modes for actions, each with a fixed numeric id returned by getId.
 */
package com.install4j.api.beaninfo;

/**
 * Default elevation of an action, set in its bean info. IDs match the project's elevation types.
 */
public enum ActionElevationType {
    INHERIT(1),
    NONE(2),
    ELEVATE(3);

    private final int id;

    ActionElevationType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
