/*
 * Adapts the generic launcher configuration to this product by supplying its parts through factory
 * hooks: a LauncherEntry as the executable, a VersionConfig as the splash screen, an
 * Install4JApplicationConfig as the application settings and JavaHomeLocations as the JRE search
 * sequence. The hooks all hand `this` to the part they build, so each part reports back to this
 * config as its project. Reading and writing an XML element go through the same four parts in the
 * same fixed order, so the element's children come out in the order they are read back.
 */
package com.install4j.config;

import com.install4j.dsl.annotations.ApplicationSettings;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.dsl.annotations.LauncherOptions;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.dsl.annotations.VariableResolver;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.config.component.JavaHomeLocations;

import org.jdom2.Element;

public class LauncherConfig extends LauncherConfigBase {
    /**
     * Returned by getRootElementName, so the serialized config is rooted at an element of this
     * name.
     */
    private static final String launcherName = "launcher";

    public LauncherConfig(ApplicationSource owner, ConfigSource source, VariableResolver varState, FileSource fileImporter) {
        super(owner, source, varState, fileImporter);
    }

    public LauncherConfig(VariableResolver varState) {
        super(varState);
    }

    /**
     * Each create method here is reached through one of the overridden base hooks further down;
     * the protected wrappers keep the concrete return types visible to subclasses.
     */
    protected LauncherEntry createEntry(ApplicationSource owner) {
        return new LauncherEntry(this, owner);
    }

    protected VersionConfig createVersionConfig() {
        return new VersionConfig(this);
    }

    protected Install4JApplicationConfig createTemplateSettings() {
        return new Install4JApplicationConfig(this);
    }

    @Override
    protected JreSearchSequence createJreSearchSequence() {
        return new JavaHomeLocations(this);
    }

    public LauncherEntry getLauncherEntry() {
        // The cast holds because createExecutable below builds the executable through createEntry,
        // which always returns a LauncherEntry.
        return (LauncherEntry) super.getExecutable();
    }

    /**
     * The options of the launcher that a compiler builds from this config, such as an installer.
     */
    public LauncherOptions getInstallerSettings() {
        return getLauncherOptions();
    }

    @Override
    protected String getRootElementName() {
        return launcherName;
    }

    @Override
    protected int getTransformSequence() {
        // Zero transform steps, unlike the project file, so launcher elements are never migrated
        // between schema versions.
        return 0;
    }

    /**
     * The entry, the Java settings, the splash screen and the application settings are read in this
     * same order.
     */
    @Override
    public void writeElement(Element element) {
        // Changing this order without changing readElement to match would pair each part with the
        // wrong section of the element.
        getLauncherEntry().writeElement(element);
        getJavaLauncherConfig().writeElement(element);
        getSplashScreen().writeElement(element);
        getApplicationSettings().writeElement(element);
    }

    @Override
    public void readElement(Element element) {
        getLauncherEntry().readElement(element);
        getJavaLauncherConfig().readElement(element);
        getSplashScreen().readElement(element);
        getApplicationSettings().readElement(element);
    }

    @Override
    public ExecutableConfig getExecutable() {
        // Narrowed back from the base type, so callers of either getter get the same LauncherEntry
        // object.
        return getLauncherEntry();
    }

    @Override
    protected ApplicationSettings createApplicationSettings() {
        // The application settings the base class asks for are the Install4JApplicationConfig
        // built by createTemplateSettings.
        return createTemplateSettings();
    }

    @Override
    protected SplashScreenConfig createSplashScreenConfig() {
        // Uses VersionConfig as the splash screen, so its text is that class's fixed version line.
        return createVersionConfig();
    }

    @Override
    protected ExecutableConfig createExecutable(ApplicationSource owner) {
        return createEntry(owner);
    }
}
