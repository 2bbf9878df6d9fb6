/*
 * Bootstraps a desktop or command-line application. run resolves the install directories, parses
 * arguments and validates the license, then loads a config file and either hands it to the GUI or
 * processes it and exits with a status. Subclasses supply the app-specific parts through the
 * abstract hooks. A launcher given a parent reads directories, flags, the license manager and file
 * resolution from that parent. In console mode the launcher also acts as the Logger, printing
 * indented messages and progress dots to standard output while counting warnings, and one
 * process-wide instance gives dialogs and the argument parser the application name.
 */
package com.install4j.launcher;

import com.welneria.internal.gui.EdtUtil;
import com.welneria.internal.gui.LicenseManager;
import com.welneria.internal.gui.WindowUtil;
import com.welneria.internal.license.LicenseClient;
import com.welneria.internal.license.LicenseDialog;
import com.welneria.internal.license.LicenseErrors;
import com.welneria.internal.license.LicenseMessages;
import com.welneria.internal.license.LicenseSettings;
import com.welneria.internal.util.AppSettings;
import com.welneria.internal.util.ClassLocation;
import com.welneria.internal.util.ConsoleSupport;
import com.install4j.api.Util;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.api.launcher.Variables;
import com.install4j.dsl.annotations.ConfigException;
import com.install4j.dsl.annotations.ConfigStore;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.launcher2.LauncherFiles;

import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Stack;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractLauncher implements LicenseClient.CollisionListener, Logger {

    /**
     * Process-wide launcher reached through getInstance; AlertDialogs and CommandLineParser call
     * getAppName on it, so it must be set before either is used, and it is null again after
     * clearInstance.
     */
    private static AbstractLauncher instance;

    public static AbstractLauncher getInstance() {
        return instance;
    }

    protected static void setInstance(AbstractLauncher instance) {
        AbstractLauncher.instance = instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * parseUrl turns a bad address into an unchecked exception, so a malformed constant here would
     * fail class initialization rather than yield null.
     */
    public static final URL HOME_URL = parseUrl("https://www.vendor.example");
    public static final URL JPROFILER_URL = parseUrl("https://www.vendor.example/jprofiler");
    public static final URL INSTALL4J_URL = parseUrl("https://www.vendor.example/install4j");

    public static final String SUPPORT_EMAIL = "support@vendor.example";
    public static final String SALES_EMAIL = "sales@vendor.example";
    public static final String REDIR_URL = "https://www.vendor.example/redir";
    public static final String SUPPORT_TARGET = "support";
    public static final String SALES_TARGET = "sales";
    /**
     * Build metadata comes from compiler variables and falls back to the placeholder default when
     * the variable is absent or cannot be read.
     */
    public static final String BUILD_DATE = buildDate();
    public static final String BUILD_NUMBER = getCompilerVariableOrDefault("buildNumber", "@BUILD_NUMBER@");

    public static final String VERSION = getCompilerVariableOrDefault("sys.version", "@VERSION@");
    /**
     * Boolean.getBoolean is true only when the named system property equals true, ignoring case;
     * any other value or no property leaves the flag false.
     */
    private static final boolean HIDE_PERCENTAGE = Boolean.getBoolean("install4j.inhibitPercentageDisplay");
    /**
     * When set, a command-line license key is applied only if no key is stored yet; see
     * shouldUpdateLicense.
     */
    private static final boolean ONLY_UPDATE_LICENSE_IF_NECESSARY = Boolean.getBoolean("install4j.updateLicenseOnlyIfNecessary");

    protected final AppSettings settings;
    {
        // Runs before the constructor body and before subclass fields are initialized, so getAppId
        // must return its value without relying on subclass instance state.
        settings = new AppSettings(getAppId(), VERSION, false);
    }

    /**
     * Created in the constructor through the abstract factory, so it is ready for parseArguments,
     * showError and beginRun.
     */
    protected CommandLineParser commandLine;
    /**
     * When non-null, most getters below read this parent's fields directly, one level up, while
     * getLicenseManager, resolveFile and storeFile delegate through the parent's own methods.
     */
    private AbstractLauncher parent;
    private File baseDir;
    private File rootDir;
    private File binDir;
    private File configDir;
    private File resourceDir;
    private File distDir;
    private boolean standalone;

    /**
     * Goes through URI first so syntax errors surface as URISyntaxException; both checked failures
     * become a RuntimeException naming the input.
     */
    public static URL parseUrl(String urlString) {
        try {
            return new URI(urlString).toURL();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new RuntimeException("Invalid URL " + urlString);
        }
    }

    private static String buildDate() {
        String buildDate = getCompilerVariableOrDefault("sys.date","20150308");
        if (buildDate == null) {
            return "@BUILD_DATE@";
        } else {
            // Inserts dashes after the fourth and sixth characters, so an eight-character value
            // abcdefgh becomes abcd-ef-gh; a value shorter than six characters throws
            // StringIndexOutOfBoundsException.
            return buildDate.substring(0, 4) + "-" + buildDate.substring(4, 6) + "-" + buildDate.substring(6);
        }
    }

    private static String getCompilerVariableOrDefault(String compilerVariable, String defaultValue) {
        try {
            // A null result and an IOException are both treated as missing and yield the default.
            String value = Variables.getCompilerVariable(compilerVariable);
            return value == null ? defaultValue : value;
        } catch (IOException e) {
            return defaultValue;
        }
    }


    /**
     * Starts from the debugTest system property; parseArguments overwrites it from the options in
     * console mode.
     */
    private boolean verbose = Boolean.getBoolean("debugTest");
    private boolean quiet = false;
    private boolean test = false;
    private boolean preserve = false;
    private boolean failOnWarning = false;
    private boolean gui;
    protected String release = null;
    protected String configFile = null;
    protected boolean usingTemplate = false;
    /**
     * Set in beginRun and handed to finish at the end of a console run.
     */
    private long startTime = 0;
    /**
     * Counts only warnings that publish actually prints, since filtered messages return before the
     * increment; run uses the total for exit status 2 when fail-on-warning is set.
     */
    private int warningCount = 0;
    /**
     * The top entry is the prefix printed before each log line; setTitle and setStatus push, end
     * pops, and the constructor seeds an empty entry so peek works before any title is set.
     */
    private Stack<String> indentStack = new Stack<>();

    /**
     * Converted jar and the source timestamp it was built from, guarded by the synchronized
     * getCachedFile.
     */
    private File cachedFile;
    private long cachedModified;
    /**
     * Created lazily, and only on a launcher without a parent; child launchers return the
     * parent's.
     */
    private LicenseManager licenseManager;
    /**
     * Last percentage shown as dots, so setProgress prints only the difference.
     */
    private int dotCount = 0;
    /**
     * True after publish leaves a line open so progress dots can follow on it; flushPendingNewline
     * ends that line before further output.
     */
    private boolean needsNewline = false;

    protected AbstractLauncher(boolean gui) {
        this.gui = gui;
        // Console support is initialized only for console launchers, before anything is printed.
        if (!gui) {
            ConsoleSupport.init();
        }
        // Calls a subclass hook during construction, so the parser factory must not depend on
        // subclass fields.
        commandLine = createCommandLineParser();
        indentStack.push("");
    }

    public String getConfigFileName() {
        return configFile;
    }

    public File getRootDir() {
        // Reads the parent's field rather than its getter, so only one level of parent is
        // followed; the directory and flag getters below do the same.
        if (parent != null) {
            return parent.rootDir;
        } else {
            return rootDir;
        }
    }

    public File getBaseDir() {
        if (parent != null) {
            return parent.baseDir;
        } else {
            return baseDir;
        }
    }

    public boolean isStandalone() {
        return standalone;
    }

    public LicenseManager getLicenseManager() {
        if (parent != null) {
            return parent.getLicenseManager();
        } else {
            // Built on first use from the config directory, so initPaths must have run before the
            // first call.
            if (licenseManager == null) {
                licenseManager = new LicenseManager(getConfigDir(), settings.getStorageKey());
            }
            return licenseManager;
        }
    }

    public File getConfigDir() {
        if (parent != null) {
            return parent.configDir;
        } else {
            return configDir;
        }
    }

    public File getResourceDir() {
        if (parent != null) {
            return parent.resourceDir;
        } else {
            return resourceDir;
        }
    }

    public File getBinDir() {
        if (parent != null) {
            return parent.binDir;
        } else {
            return binDir;
        }
    }

    public File getDistDir() {
        if (parent != null) {
            return parent.distDir;
        } else {
            return distDir;
        }
    }

    protected boolean isTestMode() {
        if (parent != null) {
            return parent.test;
        } else {
            return test;
        }
    }

    public boolean isPreserve() {
        if (parent != null) {
            return parent.preserve;
        } else {
            return preserve;
        }
    }

    public String getExtraInfo() {
        return null;
    }

    public abstract String getAppName();

    public boolean isGui() {
        return gui;
    }

    /**
     * Whether someone can answer prompts: in the IDE or on a console.
     */
    public boolean isInteractive() {
        // System.console returns null when the JVM has no interactive console, so a console run
        // without one counts as non-interactive.
        return isGui() || System.console() != null;
    }

    protected boolean isVerbose() {
        if (parent != null) {
            return parent.verbose;
        } else {
            return verbose;
        }
    }

    public boolean isUsingTemplate() {
        return usingTemplate;
    }
    /**
     * A blank stored directory falls back to the user state's directory; a relative one is
     * resolved against the project file's folder and canonicalized, and an absolute one is
     * returned unchanged. With the project file in /p and stored directory out, the result is
     * /p/out; a failed canonicalization yields new File("").
     */
    public File resolveFile(ProjectFile projectFile) {
        if (parent != null) {
            return parent.resolveFile(projectFile);
        } else {
            String fileString = projectFile.getState().getDirectory().trim();
            if (fileString.isEmpty()) {
                return new File(getConfigModel().getUserState().getDirectory().trim());
            } else {
                File relFile = new File(fileString);
                if (!relFile.isAbsolute()) {
                    try {
                        return new File(projectFile.getFile().getParentFile(), fileString).getCanonicalFile();
                    } catch (IOException e) {
                        return new File("");
                    }
                } else {
                    return relFile;
                }
            }
        }
    }

    public void storeFile(File file, ProjectFile projectFile) {
        if (parent != null) {
            parent.storeFile(file, projectFile);
        } else {
            // A null file leaves the stored directory unchanged.
            if (file != null) {
                projectFile.getState().setDirectory(file.getPath());
            }
        }
    }

    @Override
    public void updateProgress(String title, float progress) {
    }

    @Override
    public void publish(LogMessage logMessage) {
        LogMessage.MessageFormatter messageFormatter = getMessageFormatter();
        // Messages are dropped in GUI mode, when quiet, when they are verbose-only and verbose is
        // off, or when the formatter matches the title. The check reads this launcher's own
        // verbose flag, not the parent's.
        if (gui || quiet || (!verbose && logMessage.isVerbose()) || (messageFormatter != null && logMessage.matchesTitle(messageFormatter))) {
            return;
        }
        if (logMessage.isWarning()) {
            warningCount++;
        }
        // Ends a line left open by an earlier message or by progress dots before printing.
        flushPendingNewline();
        String[] lines = logMessage.getPlainText().split("\n");
        // Every line of a multi-line message gets the current indent; the last line is printed
        // without a newline.
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                System.out.println();
            }
            String line = lines[i];
            System.out.print(indentStack.peek() + line);
        }
        // In verbose mode a titled warning gets an extra line rendered by the formatter.
        boolean showTitle = verbose && messageFormatter != null && logMessage.isWarningWithTitle();
        // When percentages are hidden or a title line follows, the message line is closed now;
        // otherwise it stays open so progress dots can follow on the same line.
        if (HIDE_PERCENTAGE || showTitle) {
            System.out.println();
            if (showTitle) {
                System.out.println(indentStack.peek() + logMessage.formatWithTitle(messageFormatter));
            }
        } else {
            System.out.flush();
            needsNewline = true;
        }
    }

    @Nullable
    protected LogMessage.MessageFormatter getMessageFormatter() {
        return null;
    }

    /**
     * exitWithError calls System.exit, so this does not return normally; pending output is flushed
     * first so the error appears after it.
     */
    protected void showError(String message) {
        flushPendingNewline();
        System.out.flush();
        commandLine.exitWithError(message);
    }

    private void flushPendingNewline() {
        if (needsNewline) {
            System.out.println();
        }
    }

    @Override
    public void setTitle(String title) {
        indentStack.push(title);
    }

    @Override
    public void setStatus(String title) {
        // Pushes the current prefix plus the new text, so nesting adds up: after setTitle with two
        // spaces, setStatus with two spaces leaves four on top. Each call needs a matching end.
        setTitle(indentStack.peek() + title);
    }

    @Override
    public void end() {
        // Calls to end must not outnumber setTitle and setStatus calls: popping the seeded empty
        // entry makes the next peek throw EmptyStackException.
        indentStack.pop();
    }

    @Override
    public void setProgress(int percentage) {
        if (HIDE_PERCENTAGE) {
            return;
        }
        // Prints one dot per percentage point gained, so going from 30 to 45 prints 15 dots; a
        // lower value prints none because of Math.max but still resets dotCount.
        System.out.print(".".repeat(Math.max(0, percentage - dotCount)));
        System.out.flush();
        dotCount = percentage;
    }

    public abstract void saveLicenseSettings();

    protected abstract void initGui();

    protected abstract void showConfig(ProjectFile config);

    protected abstract String getDistSubdir();

    protected abstract LicenseSettings getLicenseSettings();

    protected abstract ProjectFile loadConfig(String configFileName) throws IOException, JDOMException;

    protected abstract String getSplashMessage();

    protected abstract void onConfigLoaded(ProjectFile config);

    protected abstract ConfigStore getConfigModel();

    protected abstract CommandLineParser createCommandLineParser();

    protected abstract void applyCommandLine(CommandLineParser.CommandLineOptions commandLineOptions);

    protected abstract void prepareConfig(ProjectFile config);

    protected abstract String getPlatformDir();

    protected abstract List<Image> getIconImages();

    protected abstract LicenseDialog getLicenseDialog();

    protected abstract boolean shouldUseTemplate();

    protected abstract File getSourceFile();
        
    protected abstract String getAppId();


    /**
     * Order matters: directories must be known before argument parsing, which may save a license
     * key, and the license is checked before any config is loaded.
     */
    public void run(String[] args) {
        initPaths(null);
        parseArguments(args);
        beginRun();
        if (gui) {
            // GUI setup runs on the event dispatch thread, and this thread waits for it.
            EdtUtil.runAndWait(this::initGui);
        }
        
        checkLicense();
        configFile = resolveConfigName(configFile);
        if (gui) {
            // The config is loaded on the event dispatch thread. The splash message is written in
            // the finally block so it is sent even when loading fails, and a lost splash
            // connection is ignored.
            showConfig(EdtUtil.callAndWait(() -> {
                try {
                    return loadConfigForSplash();
                } finally {
                    try {
                        SplashScreen.writeMessage(getSplashMessage());
                    } catch (SplashScreen.ConnectionException ignored) {

                    }
                }
            }));
        } else {
            // Console runs process the config and print the summary, then exit with status 2 only
            // when fail-on-warning is set and at least one warning was printed.
            onConfigLoaded(loadConfigFile(configFile));
            finishRun();
            if (failOnWarning && warningCount > 0) {
                System.exit(2);
            }
        }
    }

    private ProjectFile loadConfigForSplash() {
        // A template is loaded instead of the named file when the subclass asks for it.
        if (shouldUseTemplate()) {
            return loadConfigFile(null);
        } else {
            return loadConfigFile(configFile);
        }
    }


    /**
     * Builds the redirect address with target as the first query parameter and appends extra
     * parameters after an ampersand: relTarget support with queryParams a=b gives
     * ?target=support&a=b. A malformed result is dropped and nothing is opened.
     */
    public void openRedirectUrl(String relTarget, String queryParams) {
        URL url;
        try {
            url = new URI(REDIR_URL + "?target=" + relTarget).toURL();
            if (queryParams != null && !queryParams.isEmpty()) {
                url = new URI(url + "&" + queryParams).toURL();
            }
        } catch (MalformedURLException | URISyntaxException e) {
            return;
        }

        Util.showUrl(url);
    }

    protected void setParentApp(AbstractLauncher parent) {
        this.parent = parent;
    }

    public ProjectFile loadConfigFile(String configFileName) {
        info("Loading config file " + configFile);
        ProjectFile rootElement;
        try {
            rootElement = loadConfig(configFileName);
        } catch (Exception e) {
            // ConfigException is reported by its message only; any other exception also gets its
            // stack trace printed.
            if (!(e instanceof ConfigException)) {
                e.printStackTrace();
            }
            rootElement = handleLoadError(configFileName, e);
        }

        // handleLoadError either returns a loaded template or exits the process, so execution
        // continues here only with a loaded config.
        prepareConfig(rootElement);
        return rootElement;
    }

    /**
     * Fix a config file name taken from the command line
     */
    protected String resolveConfigName(String configFile) {
        return configFile;
    }

    private ProjectFile handleLoadError(String configFileName, Exception e) {
        // In the GUI, a named file that fails falls back to the template and sets usingTemplate. A
        // failing template reaches this method with a null name and exits, so the fallback cannot
        // loop.
        if (configFileName != null && gui) {
            usingTemplate = true;
            return loadConfigFile(null);
        }

        // Console failures and template failures exit through showError; the null return is not
        // reached after System.exit.
        if (configFileName == null) {
            showError("Could not load config template. Reason: " + e.getMessage());
        } else {
            showError("Could not load config file " + configFileName + ". Reason: " + e.getMessage());
        }
        return null;
    }

    public void initPaths(File pathFromCommandLine) {
        // The system property overrides any path passed in.
        String baseDirFromProperty = System.getProperty("install4j.baseDir");
        if (baseDirFromProperty != null) {
            pathFromCommandLine = new File(baseDirFromProperty);
        }

        ClassLocation codeSource = ClassLocation.of(getClass());
        standalone = codeSource.isStandalone();
        
        baseDir = pathFromCommandLine != null ? pathFromCommandLine : codeSource.getDirectory();
        // A non-standalone location whose path does not end in bin is treated as a development
        // build and redirected to dist/<platform>/bin under the project root.
        if (!standalone && !baseDir.getPath().endsWith("bin")) {
            try {
                String relativeRoot = getRelativeRoot();
                // From a build folder whose path contains idea,
                // baseDir/../../../../dist/<platform>/bin is canonicalized and becomes the new
                // baseDir.
                baseDir = new File(baseDir, relativeRoot + "dist/"+ getPlatformDir() + "/bin").getCanonicalFile();
            } catch (IOException e) {
                throw new RuntimeException("Cannot find dev dist directory " + baseDir);
            }
        }
        // The remaining directories are siblings of baseDir. config and resource must resolve or
        // startup fails, while dist and bin fall back to the uncanonicalized path.
        rootDir = resolveDir(".");
        configDir = resolveDirOrFail("config", true);
        // An external resource folder given by system property replaces the default and is used
        // without canonicalization.
        String externalResourceDir = System.getProperty("install4j.externalResourceDir");
        if (externalResourceDir != null) {
            resourceDir = new File(externalResourceDir);
        } else {
            resourceDir = resolveDirOrFail("resource", true);
        }
        // Language resources are registered from whichever resource folder was chosen, before dist
        // and bin are resolved.
        LanguageRegistry.setResourceDirectory(resourceDir);
        distDir = resolveDir(getDistSubdir());
        binDir = resolveDir("bin");
    }

    @NotNull
    private String getRelativeRoot() {
        // gradle_idea is tested before idea because every path containing the first also contains
        // the second.
        if (baseDir.getPath().contains("gradle_idea")) {
            return "../../../../../../../";
        } else if (baseDir.getPath().contains("idea")) {
            return "../../../../";
        } else {
            return "../../";
        }
    }

    protected File resolveDir(String dirName) {
        return resolveDirOrFail(dirName, false);
    }

    protected File resolveDirOrFail(String dirName, boolean immediate) {
        // dirName is resolved against the parent of baseDir: with baseDir /app/bin, config becomes
        // /app/config.
        File dir = new File(baseDir, "../" +  dirName);
        try {
            return dir.getCanonicalFile();
        } catch (IOException e) {
            // immediate chooses between failing with a RuntimeException and returning the
            // unresolved path.
            if (immediate) {
                throw new RuntimeException("Directory " + dir + " does not exist");
            } else {
                return dir;
            }
        }
    }

    private void parseArguments(final String[] args) {
        // The GUI takes only the first argument, as the config file name, and ignores options and
        // further arguments.
        if (gui) {
            if (args.length > 0) {
                configFile = args[0];
            }
        } else {
            final CommandLineParser.CommandLineOptions options = commandLine.getOptions();
            options.parse(args);

            // Help and version print their text and end the process with status 0 before any other
            // option is applied.
            if (options.isHelp()) {
                commandLine.printUsage();
                System.exit(0);
            }
            if (options.isVersion()) {
                commandLine.printVersion();
                System.exit(0);
            }

            String[] splitArgs = options.getRemainingArgs();
            // A license key option is stored and saved first. With no config argument the run ends
            // here with status 0, and a save failure ends it with status 1.
            boolean licenseKeyApplied = applyLicenseKey(options);
            if (licenseKeyApplied) {
                try {
                    saveLicenseSettings();
                    System.out.println("Updated licensing information.");
                    if (splitArgs.length == 0 && !gui) {
                        System.exit(0);
                    }
                } catch (Exception  e) {
                    System.err.println("An error occurred while updating the licensing information: " + e.getMessage());
                    System.exit(1);
                }
            }

            // Options are copied into fields only after license handling, then passed to the
            // subclass hook.
            verbose = options.isVerboseOption();
            quiet = options.isQuiet();
            test = options.isTestOption();
            preserve = options.isPreserveOption();
            failOnWarning = options.isFailOnWarningOption();
            release = options.getRelease();
            applyCommandLine(options);
            // Exactly one remaining argument is accepted as the config file; none or several print
            // usage and exit with status 1.
            if (splitArgs.length == 0 && !gui) {
                commandLine.exitWithUsage("missing config file argument");
            } else if (splitArgs.length == 1) {
                configFile = splitArgs[0];
            } else if (splitArgs.length > 1) {
                commandLine.exitWithUsage("too many arguments");
            }
        }
    }

    protected final boolean shouldUpdateLicense() {
        // True unless the only-if-necessary property is set and a key is already stored.
        return !ONLY_UPDATE_LICENSE_IF_NECESSARY || getConfigModel().getSettings().getKey().isEmpty();
    }

    protected boolean applyLicenseKey(CommandLineParser.CommandLineOptions commandLineOptions) {
        String licenseKey = commandLineOptions.getLicenseKey();
        if (licenseKey != null && shouldUpdateLicense()) {
            // The value is split at the first comma: AAA,BBB sets key AAA and suffix BBB. Without
            // a comma only the key is set, and any earlier suffix is kept.
            int comma = licenseKey.indexOf(',');
            LicenseSettings settings = getConfigModel().getSettings();
            settings.setKey(comma == -1 ? licenseKey : licenseKey.substring(0, comma));
            if (comma > -1) {
                settings.setKeySuffix(licenseKey.substring(comma + 1));
            }

            return true;
        }
        return false;
    }

    public void checkLicense() {
        verbose("Loading configuration");

        LicenseSettings licenseSettings = getLicenseSettings();
        // Status is reset before validation so a failed check never keeps an earlier status.
        licenseSettings.setStatus(-1);
        if (!licenseSettings.getKey().trim().isEmpty()) {
            // Console runs pass true as the third argument; the returned code selects the branch
            // below.
            int licenseResult = licenseSettings.validate(null, this, !gui);
            // Each listed negative code either shows a message, which exits in console mode and
            // opens the license dialog in the GUI, or calls a subclass hook.
            switch (licenseResult) {
                case -17:
                    showLicenseError(LicenseMessages.get("license.server.old.version", new Object[0]), true);
                    break;
                case -16:
                    showLicenseError(LicenseMessages.get("license.server.not.authenticated", new Object[0]), true);
                    break;
                case -15:
                    showLicenseError(LicenseMessages.get("authentication.file.not.valid", new Object[0]), true);
                    break;
                case -14:
                    showLicenseError(LicenseMessages.get("authentication.file.does.not.exist.alert", new Object[0]), true);
                    break;
                case -13:
                    showLicenseError(LicenseMessages.get("license.server.authentication.required", new Object[0]), true);
                    break;
                case -12:
                    showLicenseError("A command line license key cannot be used for the IDE.\nPlease check your license key.", true);
                    break;
                case -11:
                case -3:
                    onLicenseInvalid();
                    break;
                case -10:
                    onLicenseNotSupported();
                    break;
                case -9:
                    onLicenseLimit();
                    break;
                case -8:
                    onLicenseExpired();
                    break;
                case -6:
                    showLicenseError(LicenseErrors.getStatusMessage(), true);
                    break;
                case -5:
                    showLicenseError("There was an error communicating with the license server.\n" +
                            (gui ? "Please check your license key." : "The application will now quit."), true);
                    break;
                case -4:
                    showLicenseError("The license server is invalid. \n" +
                            (gui ? "Please check your license key." : "The application will now quit."), true);
                    break;
                case -2:
                    onLicenseBlocked();
                    break;
                default:
                    // Zero, positive values and -1 are stored as the status, and the registered
                    // name is logged, with the company appended when it is not blank; any other
                    // negative code throws a RuntimeException.
                    if (licenseResult >= 0 || licenseResult == -1) {
                        licenseSettings.setStatus(licenseResult);
                        String info = licenseSettings.getName();
                        if (!licenseSettings.getCompany().trim().isEmpty()) {
                            info += ", " + licenseSettings.getCompany();
                        }

                        info("Registered to " + info);
                    } else {
                        throw new RuntimeException("Unknown license status " + licenseResult);
                    }
            }
        } else {
            onNoLicense();
        }
        // An empty info line separates the license report from later output.
        info("");
    }

    protected abstract void onLicenseExpired();
    protected abstract void onLicenseLimit();
    protected abstract void onLicenseNotSupported();
    protected abstract void onNoLicense();
    protected abstract void onLicenseInvalid();
    protected abstract void onLicenseBlocked();

    @Override
    public void onLicenseCollision(final DatagramPacket datagramPacket) {
        // Posted to the event queue rather than shown inline; in console mode showLicenseError
        // then logs the message and exits with status 1.
        SwingUtilities.invokeLater(() -> showLicenseError("License collision detected. The key you have entered is in use by " + datagramPacket.getAddress().getHostAddress() + ".\nPlease check your license key.", true));
    }

    /**
     * Both paths end in System.exit unless the GUI license dialog leads to a successful re-check.
     */
    protected void showLicenseError(String message, boolean showLicenseDialog) {
        if (gui) {
            EdtUtil.runAndWait(() -> showLicenseErrorDialog(message, showLicenseDialog));
        } else {
            // A null message exits without printing.
            if (message != null) {
                info(message);
            }
            System.exit(1);
        }
    }

    private void showLicenseErrorDialog(String message, boolean showLicenseDialog) {
        if (message != null) {
            Window mainWindow = WindowUtil.getActiveWindow();
            if (mainWindow != null) {
                mainWindow.toFront();
            }
            // The active window, brought to the front, parents the alert; with no active window
            // the parent is null.
            AlertDialogs.showInfo(mainWindow, "License error", message, JOptionPane.ERROR_MESSAGE);
        }
        if (showLicenseDialog) {
            LicenseDialog licenseDialog = getLicenseDialog();
            Window mainWindow = WindowUtil.getActiveWindow();
            // With no visible main window the dialog is shown as its own frame with the app icons;
            // otherwise it is attached to that window.
            if (mainWindow == null || !mainWindow.isVisible()) {
                EdtUtil.runAndWait(() -> {
                    licenseDialog.initFrame(null, getIconImages());
                    licenseDialog.showFrame();
                });
            } else {
                licenseDialog.showFor(mainWindow);
            }
            // A confirmed dialog re-runs checkLicense, which may show more errors and dialogs
            // until the key validates or the user cancels; cancelling exits with status 1.
            if (!licenseDialog.isCancelled()) {
                checkLicense();
            } else {
                System.exit(1);
            }
        } else {
            System.exit(1);
        }
    }


    private void beginRun() {
        // The console banner is skipped in GUI and quiet mode.
        if (!gui && !quiet) {
            commandLine.printVersion();
        }

        startTime = System.currentTimeMillis();
    }

    private void finishRun() {
        // GUI runs have no console summary.
        if (gui) {
            return;
        }

        verbose("");
        // Passes this launcher's own verbose flag, not the parent's.
        finish(startTime, warningCount, verbose);

        flushPendingNewline();
    }

    /**
     * Returns a converted copy of the source file that is cached until the source file changes,
     * or the source file itself if the copy is not wanted or could not be created.
     */
    public synchronized File getCachedFile(boolean createCopy) {
        File sourceFile = getSourceFile();
        // With createCopy true, the converted jar is rebuilt when it is missing or the source
        // modification time has changed. A null result falls back to the source and is retried on
        // the next call. With createCopy false, the source file is always returned.
        if (createCopy) {
            if (cachedFile == null || cachedModified != sourceFile.lastModified()) {
                cachedFile = LauncherFiles.createNonModularJar(sourceFile);
                cachedModified = sourceFile.lastModified();
            }
            if (cachedFile != null) {
                return cachedFile;
            }
        }
        return sourceFile;
    }
}
