/*
 * Form component contract with two optional hooks. By default there is no configuration object
 * class, and ID migration does nothing unless a component overrides it.
 */
package com.install4j.api.formcomponents;

import com.install4j.api.beans.Bean;

import java.util.Map;

/**
 * A bean that is shown as one row of a form.
 */
public interface FormComponent extends Bean {
    /**
     * The class of the object passed to scripts as "configurationObject", or null.
     */
    default Class<?> getConfigurationObjectClass() {
        return null;
    }

    /**
     * Replaces IDs of other beans that this component refers to.
     */
    default void migrateIds(Map<String, String> ids) {
    }
}
