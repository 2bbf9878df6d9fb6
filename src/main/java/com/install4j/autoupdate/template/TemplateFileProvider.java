/*
 * Presents an application configuration's beans as a SetupSequence. Screens come from the
 * configuration's screens and actions from its startup screen's action configs. Both are gathered
 * through BeanIdUtils.collectIds into the given list. needsSorting returns false, so the sequence
 * keeps the order in which they are collected.
 */
package com.install4j.autoupdate.template;

import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanIdUtils;
import com.install4j.config.sequence.SetupSequence;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;

public class TemplateFileProvider extends SetupSequence {

    private ApplicationConfig configuration;

    public TemplateFileProvider(ApplicationConfig configuration) {
        this.configuration = configuration;
    }

    @Override
    protected boolean needsSorting() {
        return false;
    }

    @Override
    protected void addScreens(ArrayList<BeanConfig> result, ProjectFile projectFile) {
        BeanIdUtils.collectIds(configuration.getScreens(), result, projectFile);
    }

    @Override
    protected void addActions(ArrayList<BeanConfig> result, ProjectFile projectFile) {
        BeanIdUtils.collectIds(configuration.getStartupScreen().getActionConfigs(), result, projectFile);
    }
}
