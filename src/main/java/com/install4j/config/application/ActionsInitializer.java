package com.install4j.config.application;

import com.install4j.config.ProjectConfig;

import java.util.List;

/**
 * Creates the actions of a new screen; named by the "actionsInitializer" value of the screen's
 * bean descriptor.
 */
public interface ActionsInitializer {
    /**
     * oldActions is null for a new screen.
     */
    List<BeanConfig> createActionConfigs(ProjectConfig projectConfig, List<BeanConfig> oldActions);
}
