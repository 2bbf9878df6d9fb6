/*
 * Base for bean configurations that are shown by name. It passes its constructor arguments
 * straight to StyledElevatedItem and adds a getName accessor that takes no arguments.
 */
package com.install4j.config.application;

import com.install4j.api.beans.Bean;
import com.install4j.dsl.annotations.ProjectFile;

/**
 * A bean configuration that is shown and referenced by its name.
 */
public abstract class NamedBeanConfig<T extends Bean> extends StyledElevatedItem<T> {

    protected NamedBeanConfig(ProjectFile projectFile, T bean, String elementName) {
        super(projectFile, bean, elementName);
    }

    protected NamedBeanConfig(ProjectFile projectFile, String elementName) {
        super(projectFile, elementName);
    }

    public String getName() {
        // Uses the false variant of getName(boolean).
        return getName(false);
    }
}
