/*
 * Value carried by each template tree node: a display name, a description and a SetupSequence
 * source. The first constructor leaves configuration null. The second derives the source and the
 * description from the configuration.
 */
package com.install4j.autoupdate.template;

import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.sequence.SetupSequence;

public class TemplateEntry {
    private String name;
    private SetupSequence source;
    private String description;
    private ApplicationConfig configuration;

    public TemplateEntry(String name, SetupSequence source, String description) {
        this.name = name;
        this.source = source;
        this.description = description;
    }

    public TemplateEntry(String name, ApplicationConfig configuration) {
        this.name = name;
        this.configuration = configuration;
        // The source wraps the configuration, so its screens and actions come from that template.
        this.source = new TemplateFileProvider(configuration);
        this.description = configuration.getDescription();
    }

    public String getName() {
        return name;
    }

    public SetupSequence getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }

    public ApplicationConfig getConfiguration() {
        return configuration;
    }
}
