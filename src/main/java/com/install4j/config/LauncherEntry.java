/*
 * Describes a launcher executable whose settings are mostly fixed. Classpath mode, service start
 * mode, the distribution directories, the icon requirement and the icon source are answered by
 * constants no matter what the project holds. The one mutable value is the architecture, kept in a
 * single field and read and written through the launcher-icon accessors.
 */
package com.install4j.config;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ClasspathMode;
import com.install4j.dsl.annotations.ExecutableArchitecture;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.dsl.annotations.ServiceStartMode;
import com.install4j.b.b.classpath.MessageSet;

@XsdComplexType
public class LauncherEntry extends ExecutableConfig {
    private static final ClasspathMode defaultKind = ClasspathMode.NONE;

    private static final ServiceStartMode defaultServiceStartMode = ServiceStartMode.AUTO_START;

    private static final ExecutableArchitecture defaultArchitecture = ExecutableArchitecture.X86_64;

    private static final boolean enabledByDefault = true;

    /**
     * Starts at X86_64 and is marked transient, so Java serialization drops it and a deserialized
     * entry holds null here.
     */
    private transient ExecutableArchitecture architecture = defaultArchitecture;

    public LauncherEntry(ProjectFile project, LauncherConfigBase.ApplicationSource owner) {
        super(project, owner);
    }

    @Override
    public ClasspathMode getExecutableType() {
        return defaultKind;
    }

    @Override
    public ExecutableArchitecture getLauncherIcon() {
        // The getter and setter named after the launcher icon actually read and write this
        // architecture field.
        return architecture;
    }

    @Override
    public void setLauncherIcon(ExecutableArchitecture executableArchitecture) {
        architecture = executableArchitecture;
    }

    @Override
    public ServiceStartMode getJvmSettings() {
        // Fixed at AUTO_START; nothing in this class can change it.
        return defaultServiceStartMode;
    }

    @Override
    public String getDistributionSourceDir(boolean expand) {
        // Empty whether or not expand is set, so variables have nothing to expand here.
        return "";
    }

    @Override
    public String getDistributionDir(boolean expand) {
        return "";
    }

    @Override
    public boolean isIconRequired() {
        // Always true, yet getIconSource returns null, so callers must cope with a required icon
        // that has no source here.
        return true;
    }

    @Override
    public MessageSet getIconSource() {
        // Callers get null, not an empty set, and must check for it.
        return null;
    }
}
