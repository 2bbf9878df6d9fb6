/*
 * Defines the abstract base for build configuration items, built on CustomizableConfigItem from a
 * project file and an id; subclasses must supply listener registration, conversion of stored paths
 * relative to given base and project directories, and a printed summary.
 */
package com.install4j.config;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.gui.ProjectContext;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;

@XsdComplexType
public abstract class BuildConfigBase extends CustomizableConfigItem {

    public BuildConfigBase(ProjectFile projectFile, String id) {
        super(projectFile, id);
    }

    public abstract void addPropertyChangeListener(PropertyChangeListener listener);

    public abstract void removePropertyChangeListener(PropertyChangeListener listener);

    public abstract void makeAllPathsRelative(File baseDir, File projectDir);

    public abstract void writeSummary(PrintWriter writer, ProjectContext projectContext);
}
