/*
 * Extends the launcher so that it runs as the command line compiler or, with the gui flag, as the
 * IDE, overriding the hooks that the launcher base declares. In build mode applyCommandLine turns
 * the parsed options into BuildSettings, loadConfig reads the project with their variable
 * overrides, and onConfigLoaded selects media files and creates a MediaBuilder. In GUI mode
 * showConfig runs onConfigLoaded on the event dispatch thread, where each project gets a
 * MainWindow and an entry in the open project map. One instance is shared through setInstance, and
 * getInstance creates a build-mode one when none exists.
 */
package com.install4j;

import com.install4j.compiler.BuildSettings;
import com.install4j.compiler.BuildType;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.SigningPlatform;
import com.install4j.config.ConfigPaths;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.settings.LicenseKeyDialogHelper;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.gui.ProjectContext;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.launcher.CommandLineParser;
import com.install4j.launcher.LogMessage;
import com.install4j.launcher2.BuildException;
import com.install4j.runtime.installer.MediaPlatformType;
import com.install4j.steps.MainWindow;
import com.welneria.internal.AppServices;
import com.welneria.internal.gui.EdtUtil;
import com.welneria.internal.gui.WindowUtil;
import com.welneria.internal.license.LicenseDialog;
import com.welneria.internal.license.LicenseSettings;
import com.welneria.internal.util.ClassLocation;
import com.formdev.flatlaf.FlatLaf;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.jdom2.JDOMException;

/**
 * The running program: its installation directory, its mode and the projects it has open.
 */
public class Install4JApplication extends AbstractLauncher {

    /**
     * Set with -Dinstall4j.schemaValidationTest=true for check runs such as resaving project files.
     */
    public static final URL SHOP_URL = parseUrl("https://www.vendor.example/store/install4j");
    public static final URL WEBSITE_URL = INSTALL4J_URL;
    public static final String VERSION_STRING = VERSION;

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case; an
     * absent property or any other value gives false.
     */
    public static final boolean SCHEMA_VALIDATION_TEST = Boolean.getBoolean("install4j.schemaValidationTest");

    /**
     * Project files are loaded without schema validation.
     */
    public static boolean skipValidation;

    /**
     * Suppresses informational output.
     */
    public static boolean quiet;

    /**
     * Prefix of the native library entries inside the FlatLaf jar; unpackFlatLaf strips it to get
     * the names of the files it writes.
     */
    private static final String FLATLAF_NATIVES = "com/formdev/flatlaf/natives/";

    /**
     * Keyed by project file path, written by openWindow and read by getLoadedProject. The
     * concurrent map lets threads read it without extra locking, and a second window for the same
     * path replaces the earlier entry.
     */
    private final Map<String, ProjectConfig> loadedProjects = new ConcurrentHashMap<>();
    /**
     * Set from the command line by applyCommandLine.
     */
    private BuildSettings buildSettings;
    /**
     * The media output directory given with -d, or null.
     */
    private String outputDirectory;
    /**
     * The running build; it decides which warnings are suppressed.
     */
    private MediaBuilder mediaBuilder;

    /**
     * Construction goes only through main and the initialize methods, which also register the
     * instance.
     */
    private Install4JApplication(boolean gui) {
        super(gui);
    }

    /**
     * Starts the command line compiler. The base directory property read by initPaths names the bin
     * directory beside the config and resource directories.
     */
    public static void main(String[] args) {
        // -Dinstall4j.gui=true starts the IDE instead, with an optional project file argument.
        Install4JApplication application = new Install4JApplication(Boolean.getBoolean("install4j.gui"));
        // Registering before run lets getInstance calls made during the run return this object
        // instead of creating a second, build-mode one.
        setInstance(application);
        application.run(args);
    }

    /**
     * Starts the program in build mode. A null directory means the one the program runs from.
     */
    public static void initialize(File installDir) {
        initialize(installDir, false);
    }

    /**
     * Starts the program in build mode or, with gui set, as the IDE.
     */
    public static void initialize(File installDir, boolean gui) {
        Install4JApplication application = new Install4JApplication(gui);
        // A null directory falls back to findInstallDir, so an install directory of /opt/i4j gives
        // the bin directory /opt/i4j/bin. The paths are set before the instance is registered.
        application.initPaths(new File(installDir != null ? installDir : findInstallDir(), "bin"));
        setInstance(application);
    }

    /**
     * Initializes the program in build mode on first use.
     */
    public static synchronized Install4JApplication getInstance() {
        // Synchronized on the class, so two first callers cannot both create an instance. An
        // instance already registered by main or initialize is returned in whatever mode it was
        // started.
        if (AbstractLauncher.getInstance() == null) {
            initialize(null);
        }
        return (Install4JApplication) AbstractLauncher.getInstance();
    }

    /**
     * Demo mode turns off the optional GUI features. Nothing in this program switches it on.
     */
    public static boolean isDemoMode() {
        return false;
    }

    /**
     * The directory that holds the program's classes directory or the directory of its jar file.
     */
    private static File findInstallDir() {
        ClassLocation location = ClassLocation.of(Install4JApplication.class);
        // For a jar, the jar's directory is one level below the install directory, so its parent
        // is taken: with the jar in /opt/i4j/lib the result is /opt/i4j. A classes directory is
        // returned itself.
        return location.isJar() ? location.getDirectory().getParentFile() : location.getDirectory();
    }

    public File getInstallDir() {
        return getRootDir();
    }

    public File getJreBundleDirectory() {
        return new File(getRootDir(), "jres");
    }

    public boolean isBuildMode() {
        // Build mode is the exact opposite of GUI mode; there is no third state.
        return !isGui();
    }

    public boolean isGuiMode() {
        return isGui();
    }

    @Override
    public boolean isTestMode() {
        return super.isTestMode();
    }

    /**
     * The open project with this canonical file path, or null.
     */
    public ProjectConfig getLoadedProject(String canonicalPath) {
        // Null for any path that no window registered, including template projects and projects
        // without a file, which openWindow skips.
        return loadedProjects.get(canonicalPath);
    }

    /**
     * The JVM options file of the command line compiler, one option a line.
     */
    public static File getVmOptionsFile() {
        // With the app name "install4j", the result is install4jc.vmoptions in the bin directory.
        // Calling getInstance here creates a build-mode instance if none exists yet.
        return new File(getInstance().getBinDir(), getInstance().getAppName() + "c.vmoptions");
    }

    /**
     * Needs applyCommandLine to have run first; before that, buildSettings is null.
     */
    public Map<SigningPlatform, String> getKeyStorePasswords() {
        return buildSettings.getKeyStorePasswords();
    }

    public BuildSettings getBuildSettings() {
        return buildSettings;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * The IDE's build output links files; console output prints them plain.
     */
    public boolean isHyperlinkSupported() {
        return isGui();
    }

    /**
     * The directory of the files that the build takes from the program's own libraries. The look
     * and feel that installers bundle, FlatLaf with its native libraries, is unpacked there on first
     * use.
     */
    public File getTempDirectory() {
        // The check for flatlaf.jar runs under the class lock, so concurrent first calls unpack
        // only once. Once the jar exists, the native files are not checked again.
        File tempDirectory = new File(System.getProperty("java.io.tmpdir"));
        synchronized (Install4JApplication.class) {
            if (!new File(tempDirectory, "flatlaf.jar").isFile()) {
                unpackFlatLaf(tempDirectory);
            }
        }
        return tempDirectory;
    }

    private static void unpackFlatLaf(File directory) {
        // Finds the jar that FlatLaf's classes came from. The whole jar is copied first, then each
        // native library entry is extracted beside it, overwriting earlier copies.
        File jarFile = ClassLocation.of(FlatLaf.class).getJarFile();
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            Files.copy(jarFile.toPath(), new File(directory, "flatlaf.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // Directory entries are skipped, and only files under the natives prefix are
                // written, all flat into the target directory.
                if (entry.getName().startsWith(FLATLAF_NATIVES) && !entry.isDirectory()) {
                    // the build names the libraries without the "lib" prefix of the Unix ones
                    String name = entry.getName().substring(FLATLAF_NATIVES.length()).replaceFirst("^lib", "");
                    // For example, the entry "com/formdev/flatlaf/natives/libfoo.so" is written as
                    // "foo.so"; a name that does not start with "lib" keeps its name.
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, new File(directory, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            // Callers of getTempDirectory therefore see any copy failure as an
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Directory of the extension jars, which custom code sees without adding them.
     */
    public File getExtensionsDir() {
        return new File(getRootDir(), "extensions");
    }

    public HelpSystem getHelp() {
        // A new HelpSystem on each call; it holds no state, so the instances are interchangeable.
        return new HelpSystem();
    }

    public File getLibDirectory() {
        return new File(getRootDir(), "lib");
    }

    public File getLauncherIconDirectory() {
        return new File(getResourceDir(), "launcher");
    }

    /**
     * The installer runtime jar that media embed; it is the maker's binary and not built from these
     * sources.
     */
    public File getRuntimeJar(boolean modular) {
        // Picks between the two jars in lib by the modular flag alone; the file's existence is not
        // checked.
        return new File(getLibDirectory(), modular ? "i4jruntime-modular.jar" : "i4jruntime.jar");
    }

    @Override
    public String getAppName() {
        return "install4j";
    }

    @Override
    protected String getAppId() {
        return getAppName();
    }

    @Override
    protected CommandLineParser createCommandLineParser() {
        // The launcher base parses with this object, and applyCommandLine casts the result back to
        // CommandLineApp.CommandLineOptions, so the two must stay in step.
        return new CommandLineApp();
    }

    /**
     * -M lists the media types and ends the process. The other options go into the build settings,
     * the edition flags into the edition requested from a floating license server.
     */
    @Override
    protected void applyCommandLine(CommandLineParser.CommandLineOptions commandLineOptions) {
        CommandLineApp.CommandLineOptions options = (CommandLineApp.CommandLineOptions) commandLineOptions;
        // quiet is set before the -M check, and -M exits with status 0 before any build settings
        // exist.
        quiet = options.isQuiet();
        if (options.isListMediaTypes()) {
            CommandLineApp.printMediaTypes();
            System.exit(0);
        }
        // Acts only when an edition flag is given: the multi-platform flag turns multi-platform
        // on, the Windows flag alone turns it off, and with neither flag the saved choice stays.
        if (options.getWindowsEdition() != null || options.getMultiPlatformEdition() != null) {
            getConfigModel().setMultiPlatform(options.getMultiPlatformEdition() != null);
        }
        // The test option wins over incremental: it gives DRY_RUN; otherwise incremental gives
        // TEST_INSTALLER, and without either the result is a full BUILD.
        BuildType buildType = options.isTestOption() ? BuildType.DRY_RUN : options.isIncremental() ? BuildType.TEST_INSTALLER : BuildType.BUILD;
        // A fresh BuildSettings is made on each call, so a repeated call drops earlier overrides
        // and passwords.
        buildSettings = new BuildSettings(buildType, options.isVerboseOption(), options.isPreserveOption(), options.isFaster(),
                options.isDisableSigning(), options.isDisableBundling(), options.isDebug(), options.isDisableNotarization());
        buildSettings.setMediaTypes(options.getMediaTypes());
        buildSettings.setBuildIds(options.getBuildIds());
        buildSettings.setBuildSelected(options.isBuildSelected());
        buildSettings.setVariableOverrides(options.getVariables());
        outputDirectory = options.getDestination();
        // Each keystore password is stored only when its option is present.
        if (options.getWinKeystorePassword() != null) {
            buildSettings.getKeyStorePasswords().put(SigningPlatform.WINDOWS, options.getWinKeystorePassword());
        }
        if (options.getMacKeystorePassword() != null) {
            buildSettings.getKeyStorePasswords().put(SigningPlatform.MACOS, options.getMacKeystorePassword());
        }
    }

    @Override
    protected ConfigPaths getConfigModel() {
        return ConfigPaths.getInstance();
    }

    @Override
    protected LicenseSettings getLicenseSettings() {
        return getConfigModel().getSettings();
    }

    @Override
    public void saveLicenseSettings() {
        try {
            // Both checked exceptions of the save are rethrown unchecked with the same message and
            // the original as cause.
            getConfigModel().save();
        } catch (IOException | JDOMException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The -D and var file variables are in effect while the project is read, and -r replaces its
     * version.
     */
    @Override
    protected ProjectFile loadConfig(String configFileName) throws IOException, JDOMException {
        // When applyCommandLine has not run, buildSettings is null and null is passed for the
        // overrides.
        return ProjectConfig.loadProject(configFileName, buildSettings != null ? buildSettings.getVariableOverrides() : null, release);
    }

    @Override
    protected void prepareConfig(ProjectFile config) {
    }

    /**
     * Builds the media files that the command line selects; a failed build ends the process through
     * showError.
     */
    @Override
    protected void onConfigLoaded(ProjectFile config) {
        ProjectConfig project = (ProjectConfig) config;
        // In GUI mode only the window is opened and no MediaBuilder is made, so mediaBuilder stays
        // null there.
        if (isGui()) {
            openWindow(project);
            return;
        }
        try {
            // A null selection means all media files; a new empty map is passed for each build.
            mediaBuilder = new MediaBuilder(project, this, buildSettings, selectMediaFiles(project), new HashMap<>());
            mediaBuilder.resetCancelled();
        } catch (BuildException | InterruptedException e) {
            // Only the message reaches showError; the exception itself is not passed on.
            showError(e.getMessage());
        }
    }

    /**
     * The media files of the -m types, the -b ids, or with -s the ones selected in the project
     * (all of them when it builds all); null for all of them.
     */
    private List<InstallerConfigBase> selectMediaFiles(ProjectConfig project) {
        // Build-selected overrides -m and -b: their values are ignored whenever it is set.
        if (buildSettings.isBuildSelected()) {
            return project.getRuntimes().isBuildAll() ? null : project.getRuntimes().getSelectedMediaSets();
        }
        String[] mediaTypes = buildSettings.getMediaTypes();
        String[] buildIds = buildSettings.getBuildIds();
        // With neither filter the result is null, which means all. An empty list from the loop
        // below instead means that nothing matched.
        if (mediaTypes == null && buildIds == null) {
            return null;
        }
        List<InstallerConfigBase> mediaFiles = new ArrayList<>();
        for (InstallerConfigBase mediaFile : project.getInstallers().getItems()) {
            // When both filters are given, both must match: with types ["a"] and ids ["7"], only a
            // media file of element name "a" and id "7" is kept. A null filter accepts every
            // value.
            if ((mediaTypes == null || Arrays.asList(mediaTypes).contains(mediaFile.getElementName()))
                    && (buildIds == null || Arrays.asList(buildIds).contains(mediaFile.getId()))) {
                mediaFiles.add(mediaFile);
            }
        }
        return mediaFiles;
    }

    @Override
    protected String getDistSubdir() {
        return "dist";
    }

    @Override
    protected String getPlatformDir() {
        // Taken from the platform the program runs on, not from the media being built.
        return MediaPlatformType.getCurrent().getXMLValue();
    }

    @Override
    protected File getSourceFile() {
        return ClassLocation.of(Install4JApplication.class).getJarFile();
    }

    @Override
    protected void onNoLicense() {
        // The -L hint is added only in build mode.
        showLicenseError("No license key has been entered." + (isGui() ? "" : "\nRun with -L KEY to enter your license key."), true);
    }

    @Override
    protected void onLicenseInvalid() {
        showLicenseError("The license key is invalid.\nPlease check your license key.", true);
    }

    @Override
    protected void onLicenseExpired() {
        showLicenseError("The license key has expired.", true);
    }

    @Override
    protected void onLicenseLimit() {
        showLicenseError("All licenses of the license server are in use.", true);
    }

    @Override
    protected void onLicenseNotSupported() {
        showLicenseError("The license key is not valid for this version.", true);
    }

    @Override
    protected void onLicenseBlocked() {
        showLicenseError("The license key has been blocked.", true);
    }

    /**
     * A saved license that the last check did not accept counts as expired.
     */
    public boolean isLicenseExpired() {
        return !getLicenseSettings().isLicensed();
    }

    /**
     * Checks a key as the start checks the saved key; a floating key asks its license server.
     */
    public int verifyKey(String key) {
        // A separate LicenseSettings is validated, so the saved settings are untouched whatever
        // the result. The last argument is true in build mode.
        LicenseSettings licenseSettings = new LicenseSettings();
        licenseSettings.setKey(key);
        return licenseSettings.validate(null, this, !isGui());
    }

    public void contactSales() {
        openRedirectUrl(SALES_TARGET, null);
    }

    // The GUI mode: after the license check the loaded project opens in a main window.

    @Override
    protected void initGui() {
        GuiSupport.initialize();
        // Install4JSettings is installed only when no AppServices are in place, so an earlier
        // installation is kept.
        if (!AppServices.isInstalled()) {
            AppServices.install(new Install4JSettings());
        }
    }

    @Override
    protected LogMessage.MessageFormatter getMessageFormatter() {
        // Null until onConfigLoaded has set up a build, and always null in GUI mode.
        return mediaBuilder;
    }

    @Override
    protected void showConfig(ProjectFile config) {
        // runAndWait blocks the caller until onConfigLoaded has finished on the event dispatch
        // thread, where the Swing window is created.
        EdtUtil.runAndWait(() -> onConfigLoaded(config));
    }

    @Override
    protected String getSplashMessage() {
        return "Opening project ...";
    }

    @Override
    protected List<Image> getIconImages() {
        return GuiSupport.windowImages;
    }

    @Override
    protected LicenseDialog getLicenseDialog() {
        return new LicenseKeyDialogHelper(null);
    }

    /**
     * Without a project file argument the IDE starts with a new project from the template.
     */
    @Override
    protected boolean shouldUseTemplate() {
        // configFile is the project argument inherited from the launcher base.
        return configFile == null;
    }

    /**
     * Opens the project file, or a new project for null, in another main window.
     */
    public void openNewWindow(String projectFile) {
        ProjectConfig project = (ProjectConfig) loadConfigFile(projectFile);
        // A null result from loading opens no window.
        if (project != null) {
            openWindow(project);
        }
    }

    private void openWindow(ProjectConfig project) {
        // Template projects and projects without a file are shown, but they are neither registered
        // nor added to the recent list.
        if (project.getFile() != null && !project.isTemplateMode()) {
            loadedProjects.put(project.getFile().getPath(), project);
            getConfigModel().addRecentProject(project.getFile().getPath());
        }
        MainWindow window = new MainWindow(project);
        window.setVisible(true);
    }

    /**
     * The project context of the active main window, or null.
     */
    public ProjectContext getGuiContext() {
        // Also null when the active window is not a MainWindow, such as a dialog.
        return WindowUtil.getActiveWindow() instanceof MainWindow window ? window.getContext() : null;
    }

    public File getSettingsLocation() {
        return getConfigModel().getConfigFile();
    }

    public boolean isLimitedMode() {
        // Follows demo mode, which is always false here, so limited mode is always off.
        return isDemoMode();
    }

    public File getHomeDirectory() {
        return getRootDir();
    }

    public File getCommandLineToolsDirectory() {
        return getBinDir();
    }

    /**
     * The sample projects that ship with the program.
     */
    public File getSamplesDirectory() {
        return new File(getRootDir(), "samples");
    }

    /**
     * Where the sample projects are copied to be opened and changed, set with -Dinstall4j.userSamplesDir.
     */
    public File getUserSamplesDirectory() {
        // Defaults to "install4j samples" in the user's home directory when the property is
        // absent.
        return new File(System.getProperty("install4j.userSamplesDir", new File(System.getProperty("user.home"), "install4j samples").getPath()));
    }

    /**
     * Posts a support or sales request to the vendor's request server, which -Dinstall4j.requestServer
     * names, and reports the outcome.
     */
    public void postRequest(String path, String postData) {
        // The server defaults to HOME_URL + "/request", and path is appended after a slash: path
        // "support" posts to that base followed by "/support".
        String server = System.getProperty("install4j.requestServer", HOME_URL + "/request");
        try {
            HttpURLConnection connection = (HttpURLConnection) parseUrl(server + "/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // A null body is sent as empty. The text is encoded as ISO-8859-1, so characters
                // outside that set are replaced.
                out.write((postData == null ? "" : postData).getBytes(StandardCharsets.ISO_8859_1));
            }
            // Any status other than 200 becomes an IOException, so that it reaches the same error
            // dialog as a failed connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + connection.getResponseCode());
            }
            GuiSupport.showInfo(WindowUtil.getActiveWindow(), "Request sent", "Your request has been sent.", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            // Both outcomes are shown against the active window, and IOExceptions do not leave the
            // method.
            GuiSupport.showInfo(WindowUtil.getActiveWindow(), "The request could not be sent", e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
