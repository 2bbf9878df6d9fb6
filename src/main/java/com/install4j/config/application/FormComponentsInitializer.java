package com.install4j.config.application;

import com.install4j.config.ProjectConfig;

import java.util.List;

/**
 * Creates the form components of a new screen; named by the "formComponentsInitializer" value of
 * the screen's bean descriptor.
 */
public interface FormComponentsInitializer {
    /**
     * oldChildren is null for a new screen.
     */
    List<BeanConfig> createFormComponentConfigs(ProjectConfig projectConfig, List<BeanConfig> oldChildren);
}
