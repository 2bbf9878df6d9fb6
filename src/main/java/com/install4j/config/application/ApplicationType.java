/*
 * Maps the fixed IDs of the predefined installer and uninstaller applications, plus the empty ID
 * used for style form components, to enum constants, and creates the matching runtime application
 * bean for each.
 */
package com.install4j.config.application;

import com.install4j.runtime.beans.applications.Application;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.install4j.runtime.beans.applications.UninstallerApplication;

/**
 * The predefined installer applications, by their fixed IDs.
 */
public enum ApplicationType {
    INSTALL("installer"),
    UNINSTALL("uninstaller"),
    /**
     * Not an application: the form components of styles, which run in any application.
     */
    ANY("");

    private final String id;

    ApplicationType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Every call returns a new instance, and ANY yields a plain Application.
     */
    public Application createBean() {
        return switch (this) {
            case INSTALL -> new InstallerApplication();
            case UNINSTALL -> new UninstallerApplication();
            case ANY -> new Application();
        };
    }

    /**
     * Null if the ID is not one of a predefined application.
     */
    public static ApplicationType fromId(String id) {
        // A linear scan by exact match: "" gives ANY, and a null id matches nothing because equals
        // is called on the constant's ID.
        for (ApplicationType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
