/*
 * Holds the configuration shared by macOS media sets built on the generic media set base: archive
 * type, provisioning profile, volume name, architecture, DMG styling and window layout, plus a
 * TopLevelFiles instance owned by each object. Setters fire a property change with the old value
 * before storing the new one. readChildren and writeChildren store everything as attributes of the
 * media set element, in matching order. Path-valued properties are kept as entered and resolved on
 * demand through resolvePath, and the archive type alone decides isSupportedBy.
 */
package com.install4j.config.macos;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.compiler.MediaBuilder;
import com.install4j.config.media.AbstractMediaSet;
import com.install4j.runtime.installer.MediaPlatformType;

import java.io.File;

import org.jdom2.Element;

@XsdComplexType
public abstract class MacosMediaBase extends AbstractMediaSet implements MacosCommonConfig {

    @XsdDoc("Output container format. DMG produces a styled disk image, TGZ a tarball, PKG an Apple Installer package, APPSTORE a signed package for App Store submission. → doc/concepts/codeSigning.md")
    public static final String ARCHIVE_TYPE_KEY = "archiveType";

    @XsdDoc("Path to a .provisionprofile embedded into the bundle. Required for App Store and certain notarized builds.")
    public static final String PROVISIONING_PROFILE_KEY = "provisioningProfile";

    /**
     * Defaults are kept as constants so that writeChildren can pass them alongside the current
     * values.
     */
    private static final ArchiveType DEFAULT_ARCHIVE_TYPE = ArchiveType.DMG;
    private static final String DEFAULT_PROVISIONING_PROFILE = "";

    private ArchiveType archiveType = DEFAULT_ARCHIVE_TYPE;
    private String provisioningProfile = DEFAULT_PROVISIONING_PROFILE;

    /**
     * Defaults to a compiler variable, which is only expanded when getVolumeName is asked to
     * resolve it.
     */
    private String volumeName = "${compiler:sys.shortName}";
    private MacosArchitecture architecture = MacosCommonConfig.DEFAULT_ARCHITECTURE;
    private DmgStylingMode dmgStylingMode = MacosCommonConfig.DEFAULT_DMG_STYLING_MODE;
    private boolean useBackgroundImage = false;
    private String backgroundImageFile = "";
    /**
     * The default layout matches MacosDmgMediaBase: bundle at (100,100), window at (100,100) sized
     * 600x400, icon size 128.
     */
    private int bundleX = 100;
    private int bundleY = 100;
    private int windowX = 100;
    private int windowY = 100;
    private int windowWidth = 600;
    private int windowHeight = 400;
    private int iconSize = 128;

    /**
     * Assigned only in the constructor, so reading, writing, relativizing and getTopLevelFiles all
     * work on the same instance.
     */
    private TopLevelFiles macosCommon;

    public MacosMediaBase(ProjectFile project, String name) {
        super(project, name);
        this.macosCommon = new TopLevelFiles(project);
    }

    @Override
    public String getVolumeName(boolean resolveVariables) {
        return resolvePath(volumeName, resolveVariables);
    }

    @Override
    public void setVolumeName(String volumeName) {
        firePropertyChange("volumeName", this.volumeName, volumeName);
        this.volumeName = volumeName;
    }

    @Override
    public MacosArchitecture getArchitecture() {
        return architecture;
    }

    @Override
    public void setArchitecture(MacosArchitecture architecture) {
        firePropertyChange("architecture", this.architecture, architecture);
        this.architecture = architecture;
    }

    @Override
    public DmgStylingMode getDmgStylingMode() {
        return dmgStylingMode;
    }

    @Override
    public void setDmgStylingMode(DmgStylingMode dmgStylingMode) {
        firePropertyChange("dmgStylingMode", this.dmgStylingMode, dmgStylingMode);
        this.dmgStylingMode = dmgStylingMode;
    }

    @Override
    public boolean isUseBackgroundImage() {
        return useBackgroundImage;
    }

    @Override
    public void setUseBackgroundImage(boolean useBackgroundImage) {
        firePropertyChange("useBackgroundImage", this.useBackgroundImage, useBackgroundImage);
        this.useBackgroundImage = useBackgroundImage;
    }

    @Override
    public String getBackgroundImageFile(boolean resolveVariables) {
        return resolvePath(backgroundImageFile, resolveVariables);
    }

    @Override
    public void setBackgroundImageFile(String backgroundImageFile) {
        firePropertyChange("backgroundImageFile", this.backgroundImageFile, backgroundImageFile);
        this.backgroundImageFile = backgroundImageFile;
    }

    @Override
    public int getBundleX() {
        return bundleX;
    }

    @Override
    public void setBundleX(int bundleX) {
        firePropertyChange("bundleX", this.bundleX, bundleX);
        this.bundleX = bundleX;
    }

    @Override
    public int getBundleY() {
        return bundleY;
    }

    @Override
    public void setBundleY(int bundleY) {
        firePropertyChange("bundleY", this.bundleY, bundleY);
        this.bundleY = bundleY;
    }

    @Override
    public int getWindowX() {
        return windowX;
    }

    @Override
    public void setWindowX(int windowX) {
        firePropertyChange("windowX", this.windowX, windowX);
        this.windowX = windowX;
    }

    @Override
    public int getWindowY() {
        return windowY;
    }

    @Override
    public void setWindowY(int windowY) {
        firePropertyChange("windowY", this.windowY, windowY);
        this.windowY = windowY;
    }

    @Override
    public int getWindowWidth() {
        return windowWidth;
    }

    @Override
    public void setWindowWidth(int windowWidth) {
        firePropertyChange("windowWidth", this.windowWidth, windowWidth);
        this.windowWidth = windowWidth;
    }

    @Override
    public int getWindowHeight() {
        return windowHeight;
    }

    @Override
    public void setWindowHeight(int windowHeight) {
        firePropertyChange("windowHeight", this.windowHeight, windowHeight);
        this.windowHeight = windowHeight;
    }

    @Override
    public int getIconSize() {
        return iconSize;
    }

    @Override
    public void setIconSize(int iconSize) {
        firePropertyChange("iconSize", this.iconSize, iconSize);
        this.iconSize = iconSize;
    }

    @Override
    public TopLevelFiles getTopLevelFiles() {
        return macosCommon;
    }

    @Override
    public MediaPlatformType getPlatformType() {
        return MediaPlatformType.MACOS;
    }

    public ArchiveType getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(ArchiveType archiveType) {
        firePropertyChange(ARCHIVE_TYPE_KEY, this.archiveType, archiveType);
        this.archiveType = archiveType;
    }

    /**
     * The profile path is stored as entered; resolveVariables chooses between that text and the
     * form expanded by resolvePath.
     */
    public String getProvisioningProfile(boolean resolveVariables) {
        return resolvePath(provisioningProfile, resolveVariables);
    }

    public void setProvisioningProfile(String provisioningProfile) {
        firePropertyChange(PROVISIONING_PROFILE_KEY, this.provisioningProfile, provisioningProfile);
        this.provisioningProfile = provisioningProfile;
    }

    @Override
    protected void readChildren(Element mediaSetElement) {
        super.readChildren(mediaSetElement);
        // The generic enum reader returns an Enum, hence the cast. The current value is the
        // fallback, so a missing attribute keeps DMG. The order is archive type, provisioning
        // profile, shared macOS settings, then top-level files, the same sequence writeChildren
        // uses.
        archiveType = (ArchiveType) readEnumAttribute(mediaSetElement, ARCHIVE_TYPE_KEY, archiveType);
        provisioningProfile = readStringAttribute(mediaSetElement, PROVISIONING_PROFILE_KEY, provisioningProfile);
        readMacosCommon(mediaSetElement);
        macosCommon.readXml(mediaSetElement);
    }

    @Override
    protected void writeChildren(Element mediaSetElement) {
        super.writeChildren(mediaSetElement);
        writeAttribute(mediaSetElement, ARCHIVE_TYPE_KEY, archiveType, DEFAULT_ARCHIVE_TYPE);
        writeAttribute(mediaSetElement, PROVISIONING_PROFILE_KEY, provisioningProfile, DEFAULT_PROVISIONING_PROFILE);
        saveMacosCommon(mediaSetElement);
        macosCommon.writeXml(mediaSetElement);
    }

    @Override
    public void makeAllPathsRelative(File originalMediaDir, File newMediaDir) {
        super.makeAllPathsRelative(originalMediaDir, newMediaDir);
        // The explicit MacosCommonConfig.super call runs the interface's default, which this
        // override would otherwise hide; the top-level files are relativized last.
        MacosCommonConfig.super.makeAllPathsRelative(originalMediaDir, newMediaDir);
        macosCommon.relativizePaths(originalMediaDir, newMediaDir);
    }

    @Override
    public boolean isSupportedBy(MediaBuilder builder) {
        // Depends only on the archive type: DMG reports support for any builder, while TGZ and
        // APPSTORE never do.
        return getArchiveType() == ArchiveType.DMG;
    }

    @Override
    public boolean isEnabled() {
        return getArchiveType() == ArchiveType.APPSTORE;
    }
}
