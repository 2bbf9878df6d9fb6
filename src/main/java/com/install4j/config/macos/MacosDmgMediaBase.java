/*
 * Holds the configuration of a macOS installer media set that is shipped as a DMG: installer
 * bundle name, volume name, architecture, DMG window styling and layout, compression, and extra
 * top-level files. Each setter fires a property change event with the old value before storing the
 * new one. readChildren and writeChildren persist the values as attributes of the media set
 * element. The shared macOS settings go through the MacosCommonConfig defaults, and the top-level
 * files through a TopLevelFiles instance owned by this object. isSupportedBy ties the media set to
 * builders whose macOS installer type is "dmg".
 */
package com.install4j.config.macos;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.macos.MacosCompiler;
import com.install4j.config.jre.JreBundle;
import com.install4j.config.jre.Pack200JreBundle;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.runtime.installer.MediaPlatformType;

import java.io.File;
import java.util.Objects;

import org.jdom2.Element;

@XsdComplexType
public abstract class MacosDmgMediaBase extends InstallerMediaBase implements MacosCommonConfig {

    @XsdDoc("When true, the resulting DMG is created with hdiutil compression (UDBZ); off uses UDZO. → doc/concepts/mediaFiles.md (macOS)")
    private static final String COMPRESS_DMG_KEY = "compressDmg";

    @XsdDoc("Display name of the installer .app bundle (without the .app suffix). May contain compiler and i18n variables.")
    private static final String INSTALLER_NAME_KEY = "installerName";

    /**
     * The default nests a compiler variable inside the argument of an i18n key, so it only becomes
     * a plain name after both passes in resolveInstallerName.
     */
    private static final String DEFAULT_INSTALLER_NAME = "${i18n:InstallerName(${compiler:sys.fullName})}";
    private String installerName = DEFAULT_INSTALLER_NAME;

    private static final boolean DEFAULT_COMPRESS_DMG = false;

    private String volumeName = "${compiler:sys.shortName}";
    private MacosArchitecture architecture = MacosCommonConfig.DEFAULT_ARCHITECTURE;
    private DmgStylingMode dmgStylingMode = MacosCommonConfig.DEFAULT_DMG_STYLING_MODE;
    private boolean useBackgroundImage = false;
    private String backgroundImageFile = "";
    /**
     * Default layout: bundle icon at (100,100), window placed at (100,100) with a size of 600x400,
     * and icon size 128.
     */
    private int bundleX = 100;
    private int bundleY = 100;
    private int windowX = 100;
    private int windowY = 100;
    private int windowWidth = 600;
    private int windowHeight = 400;
    private int iconSize = 128;
    private boolean compressDmg = DEFAULT_COMPRESS_DMG;

    /**
     * Assigned only in the constructor, so getTopLevelFiles, readChildren, writeChildren and
     * makeAllPathsRelative all work on the same instance.
     */
    private TopLevelFiles macosCommon;

    protected MacosDmgMediaBase(ProjectFile project, String name) {
        super(project, name);
        this.macosCommon = new TopLevelFiles(project);
    }

    @Override
    protected String defaultInstallDir() {
        return "${compiler:sys.fullName}";
    }

    /**
     * One flag drives both steps, so the name is either fully resolved or returned exactly as
     * stored.
     */
    public String getInstallerName(boolean resolveCompilerVariables) {
        return resolveInstallerName(resolveCompilerVariables, resolveCompilerVariables);
    }

    // compiler variables are replaced first, i18n variables optionally afterwards
    public String resolveInstallerName(boolean shortName, boolean resolveI18n) {
        // The shortName flag is handed to resolvePath as its resolve switch. The i18n pass then
        // resolves against the media set's principal language when it overrides the project, and
        // otherwise against the languages configured in the project templates.
        String result = resolvePath(installerName, shortName);
        if (resolveI18n) {
            result = getProject().getProjectOptions().resolveValueIn(result, isOverridePrincipalLanguage() ? getPrincipalLanguage() : getProject().getTemplates().getLanguageSettings().getLanguages());
        }
        return result;
    }

    public void setInstallerName(String installerName) {
        firePropertyChange(INSTALLER_NAME_KEY, this.installerName, installerName);
        this.installerName = installerName;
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

    public void setCompressDmg(boolean compressDmg) {
        firePropertyChange(COMPRESS_DMG_KEY, this.compressDmg, compressDmg);
        this.compressDmg = compressDmg;
    }

    public boolean isCompressDmg() {
        return compressDmg;
    }

    @Override
    public MediaPlatformType getPlatformType() {
        return MediaPlatformType.MACOS;
    }

    @Override
    public JreBundle createDescriptor() {
        return new Pack200JreBundle(getProject());
    }

    @Override
    public TopLevelFiles getTopLevelFiles() {
        return macosCommon;
    }

    @Override
    protected void readChildren(Element mediaSetElement) {
        super.readChildren(mediaSetElement);
        // Each read falls back to the current field value, so an attribute missing from the file
        // keeps the constructor default. The shared macOS settings are read before compressDmg and
        // the top-level files last, matching the sequence in writeChildren.
        installerName = readStringAttribute(mediaSetElement, INSTALLER_NAME_KEY, installerName);
        readMacosCommon(mediaSetElement);
        compressDmg = readBooleanAttribute(mediaSetElement, COMPRESS_DMG_KEY, compressDmg);
        macosCommon.readXml(mediaSetElement);
    }

    @Override
    protected void writeChildren(Element mediaSetElement) {
        super.writeChildren(mediaSetElement);
        // Each attribute is passed with its static default, and the order mirrors readChildren so
        // that both methods handle the same attributes in the same sequence.
        writeAttribute(mediaSetElement, INSTALLER_NAME_KEY, installerName, DEFAULT_INSTALLER_NAME);
        saveMacosCommon(mediaSetElement);
        writeAttribute(mediaSetElement, COMPRESS_DMG_KEY, compressDmg, DEFAULT_COMPRESS_DMG);
        macosCommon.writeXml(mediaSetElement);
    }

    @Override
    public void makeAllPathsRelative(File originalMediaDir, File newMediaDir) {
        super.makeAllPathsRelative(originalMediaDir, newMediaDir);
        // The interface's default implementation has to be called explicitly through
        // MacosCommonConfig.super, because this override hides it. Without this line, that default
        // would not run for this media set. The top-level files are adjusted last.
        MacosCommonConfig.super.makeAllPathsRelative(originalMediaDir, newMediaDir);
        macosCommon.relativizePaths(originalMediaDir, newMediaDir);
    }

    @Override
    public boolean isSupportedBy(MediaBuilder builder) {
        // Objects.equals tolerates a null installer type, which then counts as unsupported, as
        // does any type other than "dmg".
        return Objects.equals(MacosCompiler.getInstallerType(builder), "dmg");
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

}
