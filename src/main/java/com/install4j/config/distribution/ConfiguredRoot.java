/*
 * Extends Root with a ProjectConfig passed in at construction and returned unchanged by getConfig;
 * it adds no other state.
 */
package com.install4j.config.distribution;

import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;

public class ConfiguredRoot extends Root {

    private ProjectConfig config;

    public ConfiguredRoot(ProjectFile projectFile, String name, ProjectConfig config) {
        super(projectFile, name);
        this.config = config;
    }

    public ProjectConfig getConfig() {
        return config;
    }
    
}
