/*
 * Extends the settings-level JreBundle with per-media-set options: pack200 use, a JDK release
 * override, the bundle source, a pre-created archive path, a manual-entry flag and a target
 * platform. These are written and read through the superclass extra-field hooks after the
 * superclass's own fields, and each is omitted on write when it equals its default. hasBundle
 * derives from the source whether a JRE is included. remapPaths rewrites the archive path only for
 * manual entries. The pack200 default comes from the overridable createModules hook rather than
 * from a constant.
 */
package com.install4j.config.jre;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.jdk.spi.CommonPlatforms;

import java.io.File;

import org.jdom2.Element;

@XsdComplexType
public class JreBundle extends com.install4j.config.settings.JreBundle {

    @XsdElementName
    @XsdDoc("Per-media-set JRE bundle, overriding the project-wide <jreBundles> default. → doc/concepts/jreBundles.md")
    private static final String ELEMENT_NAME = "jreBundle";
    @XsdDoc("Legacy pack200 compression for the bundled JRE's jar files. Pack200 was removed from the JDK in Java 14; modern projects leave this off.")
    public static final String USE_PACK200_ATTRIBUTE = "usePack200";
    @XsdDoc("When true, this media set uses its own jdkProviderId/release instead of the project-wide default.")
    public static final String OVERRIDE_JDK_RELEASE_ATTRIBUTE = "overrideJdkRelease";
    @XsdDoc("How the JRE is included in this media set.")
    public static final String JRE_BUNDLE_SOURCE_ATTRIBUTE = "jreBundleSource";
    @XsdDoc("Path to a pre-created JRE archive (.tar.gz). Used only when jreBundleSource=\"preCreated\". → doc/concepts/jreBundles.md")
    public static final String INCLUDED_JRE_ATTRIBUTE = "includedJre";
    @XsdDoc("When true, the includedJre path is taken verbatim. When false, the path is resolved via the install4j JRE registry against jdkProviderId/release.")
    public static final String MANUAL_JRE_ENTRY_ATTRIBUTE = "manualJreEntry";
    @XsdDoc("Target platform identifier (e.g. \"linux-amd64\", \"windows-amd64\", \"macos-amd64\", \"macos-aarch64\"). The bundled JRE must match this platform.")
    public static final String PLATFORM_ATTRIBUTE = "platform";


    private static final boolean DEFAULT_OVERRIDE_JDK_RELEASE = false;
    private static final JreBundleSource DEFAULT_SOURCE = JreBundleSource.GENERATED;
    private static final String DEFAULT_INCLUDED_JRE = "";
    private static final boolean DEFAULT_MANUAL_JRE_ENTRY = false;
    private static final String DEFAULT_PLATFORM = CommonPlatforms.LINUX_AMD64;

    /**
     * Field initializers run after the superclass constructor, and virtual dispatch applies, so a
     * subclass override of createModules is used here. Such an override must not read subclass
     * fields, which are still unset at this point.
     */
    private boolean usePack200 = createModules();
    private boolean overrideJdkRelease = DEFAULT_OVERRIDE_JDK_RELEASE;
    private JreBundleSource source = DEFAULT_SOURCE;
    private String includedJre = DEFAULT_INCLUDED_JRE;
    private boolean manualJreEntry = DEFAULT_MANUAL_JRE_ENTRY;
    private String platform = DEFAULT_PLATFORM;

    public JreBundle(ProjectFile projectFile) {
        super(projectFile, ELEMENT_NAME);
    }

    public boolean isUsePack200() {
        return usePack200;
    }

    public void setUsePack200(boolean usePack200) {
        firePropertyChange(USE_PACK200_ATTRIBUTE, this.usePack200, usePack200);
        this.usePack200 = usePack200;
    }

    public boolean isOverrideJdkRelease() {
        return overrideJdkRelease;
    }

    public void setOverrideJdkRelease(boolean overrideJdkRelease) {
        firePropertyChange(OVERRIDE_JDK_RELEASE_ATTRIBUTE, this.overrideJdkRelease, overrideJdkRelease);
        this.overrideJdkRelease = overrideJdkRelease;
    }

    public JreBundleSource getSource() {
        return source;
    }

    public void setSource(JreBundleSource source) {
        firePropertyChange(JRE_BUNDLE_SOURCE_ATTRIBUTE, this.source, source);
        this.source = source;
    }

    /**
     * The one flag both controls expansion in resolvePath and decides whether the ".tar.gz" suffix
     * is removed. For example, "bundles/linux.tar.gz" with true yields "bundles/linux".
     */
    public String getIncludedJre(boolean stripExtension) {
        String result = resolvePath(includedJre, stripExtension);
        // The length check keeps a value of exactly ".tar.gz" (7 characters) intact instead of
        // reducing it to an empty string.
        if (stripExtension && result.endsWith(".tar.gz") && result.length() > 7) {
            result = result.substring(0, result.length() - 7);
        }
        return result;
    }

    public void setIncludedJre(String includedJre) {
        firePropertyChange(INCLUDED_JRE_ATTRIBUTE, this.includedJre, includedJre);
        this.includedJre = includedJre;
    }

    public boolean isManualJreEntry() {
        return manualJreEntry;
    }

    public void setManualJreEntry(boolean manualJreEntry) {
        // Unlike the other setters, this one fires no property change event for the field.
        this.manualJreEntry = manualJreEntry;
    }

    public String getPlatform(boolean expand) {
        return resolvePath(platform, expand);
    }

    public void setPlatform(String platform) {
        firePropertyChange(PLATFORM_ATTRIBUTE, this.platform, platform);
        this.platform = platform;
    }

    public boolean hasBundle() {
        // The switch covers all three sources. A PRE_CREATED source with a blank path such as "
        // " counts as no bundle, and a null source would throw NullPointerException.
        return switch (source) {
            case NONE -> false;
            case PRE_CREATED -> !includedJre.trim().isEmpty();
            case GENERATED -> true;
        };
    }

    @Override
    public void remapPaths(File installationDirectory, File dest) {
        super.remapPaths(installationDirectory, dest);
        // includedJre is rewritten for the new locations only when manualJreEntry is set;
        // otherwise the stored value is left untouched.
        if (manualJreEntry) {
            includedJre = ProjectConfig.resolveReference(includedJre, installationDirectory, dest);
        }
    }

    @Override
    protected boolean isDefaultProviderOptional() {
        // The default provider counts as optional exactly when this bundle overrides the JDK
        // release.
        return overrideJdkRelease;
    }

    @Override
    protected void writeExtraFields(Element e) {
        super.writeExtraFields(e);
        // The default compared against is createModules(), not a constant, so the attribute is
        // omitted whenever usePack200 equals the class-specific default.
        writeAttribute(e, USE_PACK200_ATTRIBUTE, usePack200, createModules());
        writeAttribute(e, OVERRIDE_JDK_RELEASE_ATTRIBUTE, overrideJdkRelease, DEFAULT_OVERRIDE_JDK_RELEASE);
        writeAttribute(e, JRE_BUNDLE_SOURCE_ATTRIBUTE, source, DEFAULT_SOURCE);
        writePathAttribute(e, INCLUDED_JRE_ATTRIBUTE, includedJre, DEFAULT_INCLUDED_JRE);
        writeAttribute(e, MANUAL_JRE_ENTRY_ATTRIBUTE, manualJreEntry, DEFAULT_MANUAL_JRE_ENTRY);
        writeAttribute(e, PLATFORM_ATTRIBUTE, platform, DEFAULT_PLATFORM);
    }

    @Override
    protected void readExtraFields(Element e) {
        super.readExtraFields(e);
        usePack200 = readBooleanAttribute(e, USE_PACK200_ATTRIBUTE, usePack200);
        overrideJdkRelease = readBooleanAttribute(e, OVERRIDE_JDK_RELEASE_ATTRIBUTE, overrideJdkRelease);
        // readEnumAttribute returns a general type, which is why the cast is needed; the current
        // source is the fallback when the attribute is absent.
        source = (JreBundleSource) readEnumAttribute(e, JRE_BUNDLE_SOURCE_ATTRIBUTE, source);
        includedJre = readPathAttribute(e, INCLUDED_JRE_ATTRIBUTE, includedJre);
        manualJreEntry = readBooleanAttribute(e, MANUAL_JRE_ENTRY_ATTRIBUTE, manualJreEntry);
        platform = readAttribute(e, PLATFORM_ATTRIBUTE, platform);
    }

    /**
     * Supplies both the initial usePack200 value and its write default; this class returns false.
     */
    protected boolean createModules() {
        return false;
    }
}
