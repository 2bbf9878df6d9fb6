/*
 * Describes one project to merge into the current one: an enabled flag, the path of its project
 * file, and four switches that select whether its files, launchers, installer applications and
 * styles are merged. Each setter fires a property change named after the setting's element name
 * before storing the value. readChildren and writeChildren move all six settings to and from child
 * elements after the inherited ones. The stored path can be rebased, canonicalized against the
 * owning configuration, or used to fetch the merged project's compiled configuration from its
 * owner.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.config.ConfigItem;
import com.install4j.config.ProjectConfig;

import java.io.File;
import java.io.IOException;

import org.jdom2.Element;

@XsdComplexType
public class MergedProject extends ConfigItem {

    @XsdElementName
    @XsdDoc("A project to merge into this one at compile time. → doc/concepts/mergedProjects.md")
    private static final String elementName = "project";

    @XsdDoc("When false, this merged project is ignored at build time without removing it from the configuration.")
    private static final String enabledElement = "enabled";
    @XsdDoc("Path to the .install4j project file to merge in, relative to this project's location.")
    @XsdRequired
    private static final String projectFileElement = "projectFile";
    @XsdDoc("When true, the file tree of the merged project is included.")
    private static final String mergeFilesElement = "mergeFiles";
    @XsdDoc("When true, launchers defined in the merged project are added to this project.")
    private static final String mergeLaunchersElement = "mergeLaunchers";
    @XsdDoc("When true, installer applications (screens, actions, form components) of the merged project are included.")
    private static final String mergeInstallerApplicationsElement = "mergeInstallerApplications";
    @XsdDoc("When true, GUI styles of the merged project are included. Off by default to avoid style id collisions.")
    private static final String mergeStylesElement = "mergeStyles";


    /**
     * These serve both as initial field values and as the defaults handed to each write call; only
     * styles start switched off.
     */
    private static final boolean DEFAULT_ENABLED = true;
    private static final String DEFAULT_PROJECT_FILE = "";
    private static final boolean DEFAULT_MERGE_FILES = true;
    private static final boolean DEFAULT_MERGE_LAUNCHERS = true;
    private static final boolean DEFAULT_MERGE_INSTALLER_APPLICATIONS = true;
    private static final boolean DEFAULT_MERGE_STYLES = false;

    private boolean enabled = DEFAULT_ENABLED;
    /**
     * Path as written in the configuration; getCanonicalProjectFilePath resolves it and
     * rebasePaths rewrites it.
     */
    private String projectFile = DEFAULT_PROJECT_FILE;
    private boolean mergeFiles = DEFAULT_MERGE_FILES;
    private boolean mergeLaunchers = DEFAULT_MERGE_LAUNCHERS;
    private boolean mergeInstallerApplications = DEFAULT_MERGE_INSTALLER_APPLICATIONS;
    private boolean mergeStyles = DEFAULT_MERGE_STYLES;

    public MergedProject(ProjectFile projectFile) {
        // Every instance uses the element name "project".
        super(projectFile, elementName);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // The element name doubles as the property-change name, so listeners see "enabled" for
        // this setting.
        firePropertyChange(enabledElement, this.enabled, enabled);
        this.enabled = enabled;
    }

    /**
     * Returns the path as stored and unresolved; getCanonicalProjectFilePath gives the absolute
     * form.
     */
    public String getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(String projectFile) {
        firePropertyChange(projectFileElement, this.projectFile, projectFile);
        this.projectFile = projectFile;
    }

    public boolean isMergeFiles() {
        return mergeFiles;
    }

    public void setMergeFiles(boolean mergeFiles) {
        firePropertyChange(mergeFilesElement, this.mergeFiles, mergeFiles);
        this.mergeFiles = mergeFiles;
    }

    public boolean isMergeLaunchers() {
        return mergeLaunchers;
    }

    public void setMergeLaunchers(boolean mergeLaunchers) {
        firePropertyChange(mergeLaunchersElement, this.mergeLaunchers, mergeLaunchers);
        this.mergeLaunchers = mergeLaunchers;
    }

    public boolean isMergeInstallerApplications() {
        return mergeInstallerApplications;
    }

    public void setMergeInstallerApplications(boolean value) {
        firePropertyChange(mergeInstallerApplicationsElement, this.mergeInstallerApplications, value);
        this.mergeInstallerApplications = value;
    }

    public boolean isMergeStyles() {
        return mergeStyles;
    }

    public void setMergeStyles(boolean value) {
        firePropertyChange(mergeStylesElement, this.mergeStyles, value);
        this.mergeStyles = value;
    }

    @Override
    protected void readChildren(Element parentElement) {
        // Inherited children are read first, then each setting with its current value as fallback.
        super.readChildren(parentElement);
        this.enabled = readBoolean(parentElement, enabledElement, this.enabled);
        this.projectFile = readText(parentElement, projectFileElement, this.projectFile);
        this.mergeFiles = readBoolean(parentElement, mergeFilesElement, this.mergeFiles);
        this.mergeLaunchers = readBoolean(parentElement, mergeLaunchersElement, this.mergeLaunchers);
        this.mergeInstallerApplications = readBoolean(parentElement, mergeInstallerApplicationsElement, this.mergeInstallerApplications);
        this.mergeStyles = readBoolean(parentElement, mergeStylesElement, this.mergeStyles);
    }

    /**
     * Written in the same order readChildren reads them, after the inherited children.
     */
    @Override
    protected void writeChildren(Element parentElement) {
        super.writeChildren(parentElement);
        writeBoolean(parentElement, enabledElement, this.enabled, DEFAULT_ENABLED);
        // The project file goes through writeText, while the five flags use writeBoolean, each
        // with its matching default.
        writeText(parentElement, projectFileElement, this.projectFile, DEFAULT_PROJECT_FILE);
        writeBoolean(parentElement, mergeFilesElement, this.mergeFiles, DEFAULT_MERGE_FILES);
        writeBoolean(parentElement, mergeLaunchersElement, this.mergeLaunchers, DEFAULT_MERGE_LAUNCHERS);
        writeBoolean(parentElement, mergeInstallerApplicationsElement, this.mergeInstallerApplications, DEFAULT_MERGE_INSTALLER_APPLICATIONS);
        writeBoolean(parentElement, mergeStylesElement, this.mergeStyles, DEFAULT_MERGE_STYLES);
    }

    public void rebasePaths(File fromPath, File toPath) {
        // Only the stored path changes; resolveReference converts it from fromPath to toPath.
        this.projectFile = ProjectConfig.resolveReference(this.projectFile, fromPath, toPath);
    }

    public String getCanonicalProjectFilePath() throws IOException {
        // LauncherFiles.resolveFile resolves the stored path against the owning configuration, and
        // getCanonicalPath may throw IOException.
        return LauncherFiles.resolveFile(projectFile, getConfig()).getCanonicalPath();
    }

    public ProjectConfig getProjectConfig() throws IOException {
        // The owning configuration must be a ProjectConfig or the cast fails; its
        // getCompiledProject returns the compiled project for this entry.
        return ((ProjectConfig)getConfig()).getCompiledProject(this);
    }
}
