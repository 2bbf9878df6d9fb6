/*
 * Feeds Windows executable settings for one launcher into ExecutableBuilder. Most hooks answer
 * with a constant, a launcher flag, or a boolean build property read from the MediaBuilder with a
 * default. createSplashFile supplies the icon: the configured icon file when one is given,
 * otherwise an .ico written into the temporary directory from the launcher's icon images.
 * ExeWrapperBuilder creates the launcher config, and the FileTreeNode serves as path resolver.
 */
package com.install4j.compiler.windows;

import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.IconFileResolver;
import com.install4j.compiler.windows.icon.IcoWriter;
import com.install4j.config.ConfigPaths;
import com.install4j.config.ProjectConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.ExeLauncherConfig;
import com.install4j.launcher2.ExecutableBuilder;
import com.install4j.dsl.annotations.ConfigStore;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.b.b.classpath.PathEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class WindowsExeCompiler extends ExecutableBuilder {
    private final Launcher2 config;
    private final FileTreeNode buildContext;
    private final MediaBuilder settings;
    /**
     * Name of the generated icon in tempDir; each generation writes to this same path.
     */
    private static final String ICON_FILE_NAME = "app.ico";

    public WindowsExeCompiler(Launcher2 config, boolean overwriteExisting, Logger logger, MediaBuilder settings, FileTreeNode buildContext) {
        super(config.getExecutableSettings(), overwriteExisting, logger);
        this.config = config;
        this.settings = settings;
        this.buildContext = buildContext;
    }

    @Override
    protected String getTempFilePrefix() {
        return "install4j";
    }

    @Override
    protected ConfigStore getPlatform() {
        return ConfigPaths.getInstance();
    }

    @Override
    protected String getAppName() {
        // Assumes the launcher's config is a ProjectConfig; the name comes from its templates.
        return ((ProjectConfig) config.getConfig()).getTemplates().getName(true);
    }

    @Override
    protected ExeLauncherConfig createLauncher(LauncherConfigBase launcherConfig, ConfigStore configStore, String menuGroupId, String displayedId, PathEntry.PathResolver pathResolver) {
        return new ExeWrapperBuilder(launcherConfig, configStore, menuGroupId, displayedId, pathResolver);
    }

    @Override
    protected PathEntry.PathResolver getLaunchMode() {
        return buildContext;
    }

    @Override
    protected boolean isModular() {
        // True only when the launcher does not overwrite existing files, validation is not skipped
        // and the removeGuardCf property is set; the property defaults to false.
        return !config.isOverwriteExisting() && !config.isSkipValidation() && settings.getBooleanProperty("removeGuardCf", false);
    }

    @Override
    protected boolean isInstallerMode() {
        return false;
    }

    @Override
    protected boolean isManifestSkipped() {
        return settings.isForceNoPerMonitorDpiAwareness();
    }

    @Override
    protected boolean isJava9Plus() {
        return settings.isForcePerMonitorDpiAwareness();
    }

    @Override
    protected boolean isBundled() {
        return true;
    }

    @Override
    protected boolean isCompressed() {
        return false;
    }

    @Override
    protected int getLauncherType() {
        return 0;
    }

    @Override
    protected boolean isGui() {
        // Mirrors the launcher's overwrite-existing flag.
        return config.isOverwriteExisting();
    }

    @Override
    protected boolean isConsoleHidden() {
        return settings.isNoPublicJres();
    }

    @Override
    protected String getJavaVersion() {
        return "";
    }

    @Override
    protected boolean isJavaFallback() {
        return false;
    }

    @Override
    protected boolean isLegacyManifest() {
        return settings.getBooleanProperty("explicitDpiAwareness", false);
    }

    @Override
    protected boolean isDpiAware() {
        return false;
    }

    @Override
    protected boolean isSingleInstance() {
        // Through isPreferAppData this is true unless winPreferAppData is set to false.
        return isPreferAppData(settings);
    }

    @Override
    protected boolean isStartupAllowed() {
        // Per-launcher property keyed by displayed ID, for example winWrapperProcess.main for a
        // launcher whose displayed ID is main.
        return settings.getBooleanProperty("winWrapperProcess." + config.getDisplayedId(), false);
    }

    @Override
    protected boolean isAdminRequired() {
        return false;
    }

    @Override
    protected String getMainClass() {
        // Looks up the launcher-specific appUserModelId.<displayed ID> variable first, falls back
        // to the shared appUserModelId, and ends with an empty string when neither is set.
        return settings.getExtensionVariable("appUserModelId." + config.getDisplayedId(), settings.getExtensionVariable("appUserModelId", ""));
    }

    @Override
    protected boolean isDependencyStripped() {
        return settings.getBooleanProperty("noWindowsManifest", false);
    }

    @Override
    protected boolean isLoggingEnabled() {
        // Reads winReducePath through the static helper below.
        return isReducePathEnabled(settings);
    }

    @Override
    protected boolean isDebugMode() {
        return settings.isDebugEnabled(config);
    }

    @Override
    protected boolean isCustomIcon() {
        return settings.getBooleanProperty("winDontTestDirectoryLocations", false);
    }

    @Override
    protected boolean isSigned() {
        return settings.getBooleanProperty("winRestrictDlls", false);
    }

    @Override
    protected File createSplashFile() throws IOException, BuildException {
        ExecutableConfig executableConfig = getContext().getExecutableConfig();
        // No icon requested means no icon file at all.
        if (!executableConfig.isIconSet()) {
            return null;
        }
        // A configured icon path wins when it is non-blank after trimming; the images are then not
        // used.
        if (!executableConfig.getIconFile(true).trim().isEmpty()) {
            logger.verbose("using icon file " + executableConfig.getIconFile(true));
            return resolveFile(executableConfig.getIconFile(true));
        }
        logger.info("Creating application icon");
        List iconFiles = IconFileResolver.resolve(config.getIconImageFiles(), config);
        File icon = new File(tempDir, ICON_FILE_NAME);
        // The .ico is written only when hasIconImages accepts the resolved images; otherwise null
        // is returned and no icon file is written here.
        if (WindowsInstallerBuilder.hasIconImages(iconFiles, logger)) {
            logger.verbose("output file is " + ConsoleFormatter.highlight(icon.getPath()));
            IcoWriter.write(icon, iconFiles);
            return icon;
        }
        return null;
    }

    /**
     * Both static helpers read a build property with a default: winReducePath defaults to false,
     * winPreferAppData to true.
     */
    public static boolean isReducePathEnabled(MediaBuilder settings) {
        return settings.getBooleanProperty("winReducePath", false);
    }

    public static boolean isPreferAppData(MediaBuilder settings) {
        return settings.getBooleanProperty("winPreferAppData", true);
    }
}
