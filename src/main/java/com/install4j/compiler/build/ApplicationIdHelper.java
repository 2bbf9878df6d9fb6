/*
 * Builds application ids that stay distinct across merged projects by checking, by reference,
 * whether the owner of an application is the project being built.
 */
package com.install4j.compiler.build;

import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationConfig;

/**
 * Ids of installer applications across merged projects.
 */
public final class ApplicationIdHelper {
    private ApplicationIdHelper() {
    }

    /**
     * The application's id; an application of a merged project gets that project's application id
     * and ':' in front, e.g. "a1b2:123".
     */
    public static String getId(ProjectConfig projectConfig, ApplicationConfig application) {
        // getConfig must return a ProjectConfig. A distinct project object always gets the prefix,
        // even if it equals the built project.
        ProjectConfig owner = (ProjectConfig) application.getConfig();
        return owner == projectConfig ? application.getId() : owner.getTemplates().getApplicationId(true) + ":" + application.getId();
    }
}
