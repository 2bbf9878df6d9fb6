/*
 * Holds the settings of one generated launcher executable as a project configuration section:
 * name, directory, icon, stdout and stderr redirection, mode, working directory, single-instance
 * flags, execution level and DPI awareness, plus a nested VersionInfo. Each setter fires a
 * property change with the old and new value before storing it, and listeners added here are also
 * registered on the VersionInfo. writeTo creates an executable element that writeSettings fills;
 * readFrom and readSettings read it back and keep the current value of anything missing.
 * Subclasses supply the classpath mode, the distribution directories and the icon details, while
 * several launcher features return fixed off values.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.io.FileUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.install4j.b.b.classpath.MessageSet;
import com.install4j.b.b.classpath.VersionInfo;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.StringTokenizer;

import org.jdom2.Element;

@XsdComplexType(forceConcrete = true)
public abstract class ExecutableConfig extends ConfigSection {
    /**
     * Each key constant is both the name under which writeSettings stores a value and readSettings
     * finds it, and the property name in the matching setter's change event. Renaming a key
     * therefore changes the stored format and what listeners receive.
     */
    @XsdDoc("Filename (without extension) of the generated launcher executable. Empty falls back to the launcher's name.")
    public static final String DEFAULT_NAME_KEY = "name";

    @XsdDoc("When true, the executable's icon comes from `iconFile`; when false, the platform default icon is used.")
    public static final String ICON_SET_KEY = "iconSet";

    @XsdDoc("Path (relative to distributionSourceDir) to a Windows .ico file used as the executable's icon. Ignored when iconSet is false.")
    public static final String ICON_FILE_KEY = "iconFile";

    @XsdDoc("Directory the executable is placed in, relative to distributionSourceDir.")
    public static final String EXECUTABLE_DIR_KEY = "executableDir";

    @XsdDoc("When true, stderr from the JVM is captured into stderrFile instead of inheriting the parent console. → doc/concepts/launchers.md (Redirection)")
    public static final String REDIRECT_STDERR_KEY = "redirectStderr";

    @XsdDoc("Path of the file stderr is written to when redirectStderr=true. Resolved relative to the launcher's working directory.")
    public static final String STDERR_FILE_KEY = "stderrFile";

    @XsdDoc("Whether stderrFile is overwritten or appended on each launch.")
    public static final String STDERR_MODE_KEY = "stderrMode";

    @XsdDoc("When true, stdout from the JVM is captured into stdoutFile instead of inheriting the parent console.")
    public static final String REDIRECT_STDOUT_KEY = "redirectStdout";

    @XsdDoc("Path of the file stdout is written to when redirectStdout=true. Resolved relative to the launcher's working directory.")
    public static final String STDOUT_FILE_KEY = "stdoutFile";

    @XsdDoc("Whether stdoutFile is overwritten or appended on each launch.")
    public static final String STDOUT_MODE_KEY = "stdoutMode";

    @XsdDoc("When true, the launcher exits with a non-zero code if anything is written to stderr. Only meaningful when redirectStderr is true.")
    public static final String FAIL_ON_STDERR_OUTPUT_KEY = "failOnStderrOutput";

    @XsdDoc("Launcher type: `gui` (GUI app), `console` (console app), `service` (Windows service), `installer` (installer-bundled). → doc/concepts/launchers.md (Executable types)")
    public static final String EXECUTABLE_MODE_KEY = "executableMode";

    @XsdDoc("When true, the launcher's working directory is changed to `workingDirectory` before the JVM starts.")
    public static final String CHANGE_WORKING_DIRECTORY_KEY = "changeWorkingDirectory";

    @XsdDoc("Working directory the launcher chdir's to before invoking the JVM. Path is resolved relative to the launcher binary's directory; \".\" means the launcher's own directory.")
    public static final String WORKING_DIRECTORY_KEY = "workingDirectory";

    /**
     * The three single-instance flags, singleInstance, globalSingleInstance and
     * windowsSessionSingleInstance, are stored, written and read independently in this class;
     * nothing here combines them.
     */
    @XsdDoc("Reject a second launch when an instance is already running for the current user. Mutually overridable with globalSingleInstance / windowsSessionSingleInstance.")
    public static final String SINGLE_INSTANCE_KEY = "singleInstance";

    @XsdDoc("Privilege level requested via the Windows manifest at launch.")
    public static final String EXECUTION_LEVEL_KEY = "executionLevel";

    @XsdDoc("When true, GUI executables accept a -console argument that attaches the launcher to the parent console. Only meaningful when executableMode=\"gui\". → doc/concepts/launchers.md (Executable types) (GUI application)")
    public static final String CHECK_CONSOLE_PARAMETER_KEY = "checkConsoleParameter";

    @XsdDoc("When true, singleInstance is enforced across all users on the machine, not just per user.")
    public static final String GLOBAL_SINGLE_INSTANCE_KEY = "globalSingleInstance";

    @XsdDoc("When true, the singleInstance check is scoped to the current Windows session.")
    public static final String WINDOWS_SESSION_SINGLE_INSTANCE_KEY = "windowsSessionSingleInstance";

    @XsdDoc("Windows DPI awareness setting written into the manifest. → doc/concepts/launchers.md (DPI awareness)")
    public static final String DPI_AWARE_KEY = "dpiAware";

    /**
     * Name of the element that writeTo creates under the given config element and that readFrom
     * looks for; when the element is absent, readFrom leaves every setting unchanged.
     */
    @XsdElementName
    @XsdDoc("Native launcher executable settings (icon, console-vs-GUI mode, stdio redirection, single-instance, DPI). → doc/concepts/launchers.md (Executable options)")
    public static final String EXECUTABLE_KEY = "executable";

    /**
     * Every field starts at its constant here, and most write calls in writeSettings pass that
     * same constant as the field's default.
     */
    protected static final String DEFAULT_NAME = "";
    protected static final boolean DEFAULT_ICON_SET = false;
    protected static final String DEFAULT_ICON_FILE = "";
    protected static final String DEFAULT_EXECUTABLE_DIR = "";
    /**
     * The redirection defaults differ. Stderr goes to error.log with failOnStderrOutput on, while
     * stdout is not redirected unless that is enabled.
     */
    protected static final boolean DEFAULT_REDIRECT_STDERR = true;
    protected static final String DEFAULT_STDERR_FILE = "error.log";
    protected static final FileWriteMode DEFAULT_STDERR_MODE = FileWriteMode.OVERWRITE;
    protected static final boolean DEFAULT_REDIRECT_STDOUT = false;
    protected static final String DEFAULT_STDOUT_FILE = "output.log";
    protected static final FileWriteMode DEFAULT_STDOUT_MODE = FileWriteMode.OVERWRITE;
    protected static final boolean DEFAULT_FAIL_ON_STDERR_OUTPUT = true;
    protected static final ExecutableMode DEFAULT_EXECUTABLE_MODE = ExecutableMode.GUI;
    protected static final boolean DEFAULT_CHANGE_WORKING_DIRECTORY = true;
    /**
     * This value also serves as a marker. getRelativeDirectory treats an executable directory of
     * "." as the distribution root, and getExecutableDir returns "." in EMBED mode.
     */
    protected static final String DEFAULT_WORKING_DIRECTORY = ".";
    protected static final boolean DEFAULT_SINGLE_INSTANCE = false;
    protected static final ExecutionLevel DEFAULT_EXECUTION_LEVEL = ExecutionLevel.AS_INVOKER;
    protected static final boolean DEFAULT_CHECK_CONSOLE_PARAMETER = false;
    protected static final boolean DEFAULT_GLOBAL_SINGLE_INSTANCE = false;
    /**
     * Unlike the other two single-instance flags, the session-scoped one defaults to true.
     */
    protected static final boolean DEFAULT_WINDOWS_SESSION_SINGLE_INSTANCE = true;
    protected static final DpiAwareness DEFAULT_DPI_AWARE = DpiAwareness.JAVA9_PLUS;

    private static final int DEFAULT_PRIORITY = 0;
    private static final boolean UNUSED_FLAG = false;

    /**
     * Per-launcher settings; writeSettings and readSettings handle them in the same field order.
     */
    private String name = DEFAULT_NAME;
    private boolean iconSet = DEFAULT_ICON_SET;
    private String iconFile = DEFAULT_ICON_FILE;
    private String executableDir = DEFAULT_EXECUTABLE_DIR;
    private boolean redirectStderr = DEFAULT_REDIRECT_STDERR;
    private String stderrFile = DEFAULT_STDERR_FILE;
    private FileWriteMode stderrMode = DEFAULT_STDERR_MODE;
    private boolean redirectStdout = DEFAULT_REDIRECT_STDOUT;
    private String stdoutFile = DEFAULT_STDOUT_FILE;
    private FileWriteMode stdoutMode = DEFAULT_STDOUT_MODE;
    private boolean failOnStderrOutput = DEFAULT_FAIL_ON_STDERR_OUTPUT;
    private ExecutableMode executableMode = DEFAULT_EXECUTABLE_MODE;
    private boolean changeWorkingDirectory = DEFAULT_CHANGE_WORKING_DIRECTORY;
    private String workingDirectory = DEFAULT_WORKING_DIRECTORY;
    private boolean singleInstance = DEFAULT_SINGLE_INSTANCE;
    private ExecutionLevel executionLevel = DEFAULT_EXECUTION_LEVEL;
    private boolean checkConsoleParameter = DEFAULT_CHECK_CONSOLE_PARAMETER;
    private boolean globalSingleInstance = DEFAULT_GLOBAL_SINGLE_INSTANCE;
    private boolean windowsSessionSingleInstance = DEFAULT_WINDOWS_SESSION_SINGLE_INSTANCE;
    private DpiAwareness dpiAware = DEFAULT_DPI_AWARE;
    /**
     * Transient runtime state. Their plain setters fire no property change, and writeSettings does
     * not store them, so each new instance starts at 0 and false.
     */
    private transient int runState;
    private transient boolean dirty;
    /**
     * Created once in the constructor, and no setter in this class replaces it. Its state is
     * written as part of the executable element.
     */
    private VersionInfo versionInfo;

    /**
     * Delegates with a null ApplicationHolder, which is only forwarded to the VersionInfo
     * constructor.
     */
    protected ExecutableConfig(ProjectFile config) {
        this(config, null);
    }

    protected ExecutableConfig(ProjectFile config, ApplicationHolder applicationHolder) {
        super(config);

        this.runState = 0;
        this.dirty = false;
        // By this point super(config) has stored the project, so getConfig() returns it and
        // VersionInfo receives the same ProjectFile.
        this.versionInfo = new VersionInfo(getConfig(), applicationHolder);
    }

    /**
     * Registers the listener on this section and on versionInfo, so one listener sees changes to
     * both. removePropertyChangeListener undoes both registrations.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        addListener(l);
        versionInfo.addListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        removeListener(l);
        versionInfo.removeListener(l);
    }

    /**
     * Uses the platform separator; the char overload describes how the path is built.
     */
    public String getRelativeDirectory() {
        return getRelativeDirectory(File.separatorChar);
    }

    // path of ".." segments leading from the executable directory back to the distribution root
    public String getRelativeDirectory(char fileSeparator) {
        // Counts the directory levels of the resolved executable directory and emits one ".." plus
        // separator per level. With '/', "bin/win" gives two tokens and returns "../../". "./bin"
        // gives the tokens "." and "bin"; the leading dot is discounted, and the result is "../".
        String executableDir = getExecutableDir(true);
        // An empty directory or "." means the executable sits in the distribution root. EMBED mode
        // always takes this branch, because getExecutableDir returns "." for it.
        if (executableDir.isEmpty() || executableDir.equals(DEFAULT_WORKING_DIRECTORY))
            return ".";

        // Splits on both / and \ whatever fileSeparator is; that parameter only shapes the output.
        // StringTokenizer skips empty segments, so "bin//win" still counts as two levels.
        StringTokenizer tokenizer = new StringTokenizer(executableDir, "/\\");
        StringBuilder builder = new StringBuilder();
        int count = tokenizer.countTokens();
        // Only a leading "./" or ".\" lowers the count, and only by one.
        if (executableDir.startsWith(".\\") || executableDir.startsWith("./")) {
            count--;
        }
        // The result keeps a trailing separator, for example ..\ for one level with a backslash,
        // so a file name can be appended directly.
        for (int i = 0; i < count; i++) {
            builder.append("..");
            builder.append(fileSeparator);
        }
        return builder.toString();
    }

    /**
     * Resolves and decodes together: the single flag is passed for both steps of
     * resolveExecutableName.
     */
    public String getExecutableName(boolean resolveVariables) {
        return resolveExecutableName(resolveVariables, resolveVariables);
    }

    /**
     * Variables are resolved first and then decoded through the project options, so each step can
     * be switched on separately. With both flags false, the stored name comes back as it is.
     * Decoding needs getConfig() to return a project, while resolvePath alone tolerates a missing
     * one.
     */
    public String resolveExecutableName(boolean resolveVariables, boolean decodeVariables) {
        String executableName = resolvePath(name, resolveVariables);
        if (decodeVariables) {
            executableName = getConfig().getProjectOptions().decodeValue(executableName);
        }
        return executableName;
    }

    public void setName(String name) {
        // In every setter here that fires an event, firePropertyChange runs before the assignment,
        // so the field still holds the old value at that point.
        firePropertyChange(DEFAULT_NAME_KEY, this.name, name);
        this.name = name;
    }

    public ExecutionLevel getExecutionLevel() {
        return executionLevel;
    }

    /**
     * REQUIRE_ADMINISTRATOR also makes isRequireAdminRights return true.
     */
    public void setExecutionLevel(ExecutionLevel executionLevel) {
        firePropertyChange(EXECUTION_LEVEL_KEY, this.executionLevel, executionLevel);
        this.executionLevel = executionLevel;
    }

    /**
     * Drives getExecutableDir and, through it, getRelativeDirectory: EMBED pins both to ".".
     */
    public abstract ClasspathMode getExecutableType();

    public abstract ExecutableArchitecture getLauncherIcon();

    public abstract void setLauncherIcon(ExecutableArchitecture icon);

    public abstract ServiceStartMode getJvmSettings();

    public abstract String getDistributionSourceDir(boolean resolveVariables);

    public abstract String getDistributionDir(boolean resolveVariables);

    public abstract boolean isIconRequired();

    public abstract MessageSet getIconSource();

    public boolean isIconSet() {
        return iconSet;
    }

    public void setIconSet(boolean iconSet) {
        firePropertyChange(ICON_SET_KEY, this.iconSet, iconSet);
        this.iconSet = iconSet;
    }

    /**
     * Like the other path getters, this returns the stored text unless resolveVariables is true
     * and the project is still reachable; in that case the project options resolve its variables.
     */
    public String getIconFile(boolean resolveVariables) {
        return resolvePath(iconFile, resolveVariables);
    }

    public void setIconFile(String iconFile) {
        firePropertyChange(ICON_FILE_KEY, this.iconFile, iconFile);
        this.iconFile = iconFile;
    }

    public String getExecutableDir(boolean resolveVariables) {
        // In EMBED mode the stored executableDir is ignored and "." is returned, whether or not
        // variables are resolved.
        if (getExecutableType() == ClasspathMode.EMBED) {
            return DEFAULT_WORKING_DIRECTORY;
        }

        // Variables are resolved before normalization, so normalization sees the expanded path.
        String executableDir = resolvePath(this.executableDir, resolveVariables);
        if (resolveVariables) {
            // Only resolved paths are normalized; the unresolved form is the stored text itself.
            return FileUtil.normalizePath(executableDir);
        } else {
            return executableDir;
        }
    }

    /**
     * Stores the text as given. Resolving and normalizing happen only when the directory is read
     * with resolveVariables.
     */
    public void setExecutableDir(String executableDir) {
        firePropertyChange(EXECUTABLE_DIR_KEY, this.executableDir, executableDir);
        this.executableDir = executableDir;
    }

    public boolean isRedirectStderr() {
        return redirectStderr;
    }

    public void setRedirectStderr(boolean redirectStderr) {
        firePropertyChange(REDIRECT_STDERR_KEY, this.redirectStderr, redirectStderr);
        this.redirectStderr = redirectStderr;
    }

    /**
     * The stderr and stdout file getters return the stored text unless variables are resolved. A
     * relative result is not made absolute here.
     */
    public String getStderrFile(boolean resolveVariables) {
        return resolvePath(stderrFile, resolveVariables);
    }

    public void setStderrFile(String stderrFile) {
        firePropertyChange(STDERR_FILE_KEY, this.stderrFile, stderrFile);
        this.stderrFile = stderrFile;
    }

    public FileWriteMode getStderrMode() {
        return stderrMode;
    }

    public void setStderrMode(FileWriteMode stderrMode) {
        firePropertyChange(STDERR_MODE_KEY, this.stderrMode, stderrMode);
        this.stderrMode = stderrMode;
    }

    public boolean isRedirectStdout() {
        return redirectStdout;
    }

    public void setRedirectStdout(boolean redirectStdout) {
        firePropertyChange(REDIRECT_STDOUT_KEY, this.redirectStdout, redirectStdout);
        this.redirectStdout = redirectStdout;
    }

    public String getStdoutFile(boolean resolveVariables) {
        return resolvePath(stdoutFile, resolveVariables);
    }

    public void setStdoutFile(String stdoutFile) {
        firePropertyChange(STDOUT_FILE_KEY, this.stdoutFile, stdoutFile);
        this.stdoutFile = stdoutFile;
    }

    public FileWriteMode getStdoutMode() {
        return stdoutMode;
    }

    public void setStdoutMode(FileWriteMode stdoutMode) {
        firePropertyChange(STDOUT_MODE_KEY, this.stdoutMode, stdoutMode);
        this.stdoutMode = stdoutMode;
    }

    public boolean isFailOnStderrOutput() {
        return failOnStderrOutput;
    }

    public void setFailOnStderrOutput(boolean failOnStderrOutput) {
        firePropertyChange(FAIL_ON_STDERR_OUTPUT_KEY, this.failOnStderrOutput, failOnStderrOutput);
        this.failOnStderrOutput = failOnStderrOutput;
    }

    public ExecutableMode getExecutableMode() {
        return executableMode;
    }

    /**
     * Alias of getExecutableMode; both return the same field.
     */
    public ExecutableMode getMode() {
        return getExecutableMode();
    }

    public void setExecutableMode(ExecutableMode executableMode) {
        firePropertyChange(EXECUTABLE_MODE_KEY, this.executableMode, executableMode);
        this.executableMode = executableMode;
    }

    public boolean isChangeWorkingDirectory() {
        return changeWorkingDirectory;
    }

    public void setChangeWorkingDirectory(boolean changeWorkingDirectory) {
        firePropertyChange(CHANGE_WORKING_DIRECTORY_KEY, this.changeWorkingDirectory, changeWorkingDirectory);
        this.changeWorkingDirectory = changeWorkingDirectory;
    }

    public String getWorkingDirectory(boolean resolveVariables) {
        return resolvePath(workingDirectory, resolveVariables);
    }

    public void setWorkingDirectory(String workingDirectory) {
        firePropertyChange(WORKING_DIRECTORY_KEY, this.workingDirectory, workingDirectory);
        this.workingDirectory = workingDirectory;
    }

    public boolean isSingleInstance() {
        return singleInstance;
    }

    public void setSingleInstance(boolean singleInstance) {
        firePropertyChange(SINGLE_INSTANCE_KEY, this.singleInstance, singleInstance);
        this.singleInstance = singleInstance;
    }

    public boolean isCheckConsoleParameter() {
        return checkConsoleParameter;
    }

    public void setCheckConsoleParameter(boolean checkConsoleParameter) {
        firePropertyChange(CHECK_CONSOLE_PARAMETER_KEY, this.checkConsoleParameter, checkConsoleParameter);
        this.checkConsoleParameter = checkConsoleParameter;
    }

    public DpiAwareness getDpiAware() {
        return dpiAware;
    }

    public void setDpiAware(DpiAwareness dpiAware) {
        firePropertyChange(DPI_AWARE_KEY, this.dpiAware, dpiAware);
        this.dpiAware = dpiAware;
    }

    public int getRunState() {
        return runState;
    }

    /**
     * Neither this setter nor setDirty fires a property change, unlike the setters of the
     * persisted settings.
     */
    public void setRunState(int runState) {
        this.runState = runState;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        // dirty is a plain flag, and none of the property setters in this class change it.
        this.dirty = dirty;
    }

    /**
     * Returns the instance that this section writes and reads, so changes made through it are
     * stored with the section.
     */
    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    @Override
    public void writeTo(Element config) {
        // Builds a fresh executable element, lets writeSettings fill it first, and only then
        // passes it with the parent to addChildElement.
        Element myselfElement = new Element(EXECUTABLE_KEY);
        writeSettings(myselfElement);
        addChildElement(myselfElement, config);
    }

    @XsdFillsElement
    protected void writeSettings(Element myselfElement) {
        // Each value is written with its default, except executableMode, which goes through
        // writeEnumValue with no default. Path fields use writePath rather than writeString.
        writeString(myselfElement, DEFAULT_NAME_KEY, name, DEFAULT_NAME);
        writeBoolean(myselfElement, ICON_SET_KEY, iconSet, DEFAULT_ICON_SET);
        writePath(myselfElement, ICON_FILE_KEY, iconFile, DEFAULT_ICON_FILE);
        writePath(myselfElement, EXECUTABLE_DIR_KEY, executableDir, DEFAULT_EXECUTABLE_DIR);
        writeBoolean(myselfElement, REDIRECT_STDERR_KEY, redirectStderr, DEFAULT_REDIRECT_STDERR);
        writePath(myselfElement, STDERR_FILE_KEY, stderrFile, DEFAULT_STDERR_FILE);
        writeEnum(myselfElement, STDERR_MODE_KEY, stderrMode, DEFAULT_STDERR_MODE);
        writeBoolean(myselfElement, REDIRECT_STDOUT_KEY, redirectStdout, DEFAULT_REDIRECT_STDOUT);
        writePath(myselfElement, STDOUT_FILE_KEY, stdoutFile, DEFAULT_STDOUT_FILE);
        writeEnum(myselfElement, STDOUT_MODE_KEY, stdoutMode, DEFAULT_STDOUT_MODE);
        writeBoolean(myselfElement, FAIL_ON_STDERR_OUTPUT_KEY, failOnStderrOutput, DEFAULT_FAIL_ON_STDERR_OUTPUT);
        writeEnumValue(myselfElement, EXECUTABLE_MODE_KEY, executableMode);
        writeBoolean(myselfElement, CHANGE_WORKING_DIRECTORY_KEY, changeWorkingDirectory, DEFAULT_CHANGE_WORKING_DIRECTORY);
        writePath(myselfElement, WORKING_DIRECTORY_KEY, workingDirectory, DEFAULT_WORKING_DIRECTORY);
        writeBoolean(myselfElement, SINGLE_INSTANCE_KEY, singleInstance, DEFAULT_SINGLE_INSTANCE);
        writeEnum(myselfElement, EXECUTION_LEVEL_KEY, executionLevel, DEFAULT_EXECUTION_LEVEL);
        writeBoolean(myselfElement, CHECK_CONSOLE_PARAMETER_KEY, checkConsoleParameter, DEFAULT_CHECK_CONSOLE_PARAMETER);
        writeBoolean(myselfElement, GLOBAL_SINGLE_INSTANCE_KEY, globalSingleInstance, DEFAULT_GLOBAL_SINGLE_INSTANCE);
        writeBoolean(myselfElement, WINDOWS_SESSION_SINGLE_INSTANCE_KEY, windowsSessionSingleInstance, DEFAULT_WINDOWS_SESSION_SINGLE_INSTANCE);
        writeEnum(myselfElement, DPI_AWARE_KEY, dpiAware, DEFAULT_DPI_AWARE);
        // The version info goes into the same executable element after all the settings, which is
        // where readSettings looks for it.
        versionInfo.writeTo(myselfElement);
    }

    @Override
    public void readFrom(Element config) {
        // A missing executable element leaves every field and versionInfo as they are.
        Element executableNode = config.getChild(EXECUTABLE_KEY);
        if (executableNode != null) {
            readSettings(executableNode);
        }
    }

    protected void readSettings(Element myselfElement) {
        // Each read gets the current field as its fallback, so a missing value keeps what the
        // instance already holds rather than the DEFAULT_ constant. Reading into a fresh instance
        // therefore yields the defaults.
        name = readString(myselfElement, DEFAULT_NAME_KEY, name);
        iconSet = readBoolean(myselfElement, ICON_SET_KEY, iconSet);
        iconFile = readPath(myselfElement, ICON_FILE_KEY, iconFile);
        executableDir = readPath(myselfElement, EXECUTABLE_DIR_KEY, executableDir);
        redirectStderr = readBoolean(myselfElement, REDIRECT_STDERR_KEY, redirectStderr);
        stderrFile = readPath(myselfElement, STDERR_FILE_KEY, stderrFile);
        // readEnum returns a general type, so each enum read is cast back to its field type.
        stderrMode = (FileWriteMode) readEnum(myselfElement, STDERR_MODE_KEY, stderrMode);
        redirectStdout = readBoolean(myselfElement, REDIRECT_STDOUT_KEY, redirectStdout);
        stdoutFile = readPath(myselfElement, STDOUT_FILE_KEY, stdoutFile);
        stdoutMode = (FileWriteMode) readEnum(myselfElement, STDOUT_MODE_KEY, stdoutMode);
        failOnStderrOutput = readBoolean(myselfElement, FAIL_ON_STDERR_OUTPUT_KEY, failOnStderrOutput);
        executableMode = (ExecutableMode) readEnum(myselfElement, EXECUTABLE_MODE_KEY, executableMode);
        changeWorkingDirectory = readBoolean(myselfElement, CHANGE_WORKING_DIRECTORY_KEY, changeWorkingDirectory);
        workingDirectory = readPath(myselfElement, WORKING_DIRECTORY_KEY, workingDirectory);
        singleInstance = readBoolean(myselfElement, SINGLE_INSTANCE_KEY, singleInstance);
        executionLevel = (ExecutionLevel) readEnum(myselfElement, EXECUTION_LEVEL_KEY, executionLevel);
        checkConsoleParameter = readBoolean(myselfElement, CHECK_CONSOLE_PARAMETER_KEY, checkConsoleParameter);
        globalSingleInstance = readBoolean(myselfElement, GLOBAL_SINGLE_INSTANCE_KEY, globalSingleInstance);
        windowsSessionSingleInstance = readBoolean(myselfElement, WINDOWS_SESSION_SINGLE_INSTANCE_KEY, windowsSessionSingleInstance);
        dpiAware = (DpiAwareness) readEnum(myselfElement, DPI_AWARE_KEY, dpiAware);

        // The child is the one VersionInfo.writeExtras writes. When that element is absent,
        // versionInfo keeps its current state.
        Element versionInfoNode = myselfElement.getChild(VersionInfo.VERSION_INFO);
        if (versionInfoNode != null) {
            versionInfo.readFrom(versionInfoNode);
        }
    }

    public boolean isWindowsSessionSingleInstance() {
        return windowsSessionSingleInstance;
    }

    public void setWindowsSessionSingleInstance(boolean windowsSessionSingleInstance) {
        firePropertyChange(WINDOWS_SESSION_SINGLE_INSTANCE_KEY, this.windowsSessionSingleInstance, windowsSessionSingleInstance);
        this.windowsSessionSingleInstance = windowsSessionSingleInstance;
    }

    public boolean isGlobalSingleInstance() {
        return globalSingleInstance;
    }

    public void setGlobalSingleInstance(boolean globalSingleInstance) {
        firePropertyChange(GLOBAL_SINGLE_INSTANCE_KEY, this.globalSingleInstance, globalSingleInstance);
        this.globalSingleInstance = globalSingleInstance;
    }

    /*
     * Launchers of this program run no command before or after the Java process, open no
     * additional window, share no external splash screen, do not count the CPUs again and embed no
     * native libraries; these are the values the launcher
     * property map writes for them.
     */

    public boolean isExecuteBeforeEnabled() {
        return false;
    }

    public String getExecuteBeforeFile(boolean resolveVariables) {
        return "";
    }

    /**
     * Both argument getters return the same shared NONE instance.
     */
    public Arguments getExecuteBeforeArguments() {
        return Arguments.NONE;
    }

    public boolean isExecuteAfterEnabled() {
        return false;
    }

    public String getExecuteAfterFile(boolean resolveVariables) {
        return "";
    }

    public Arguments getExecuteAfterArguments() {
        return Arguments.NONE;
    }

    public boolean isAdditionalWindow() {
        return false;
    }

    public boolean isSingleExternalSplash() {
        return false;
    }

    public boolean isReloadCpuCount() {
        return false;
    }

    /**
     * A service is registered under its executable name.
     */
    public String getServiceName(boolean resolveVariables) {
        return getExecutableName(resolveVariables);
    }

    public boolean isDontCenterOnPrimaryScreen() {
        return false;
    }

    public boolean isRemoveOutOfDateJres() {
        return false;
    }

    /**
     * Admin rights are required when the executable asks for the administrator level.
     */
    public boolean isRequireAdminRights() {
        return executionLevel == ExecutionLevel.REQUIRE_ADMINISTRATOR;
    }

    public boolean hasAdditionalExecutable() {
        return false;
    }

    public String getAdditionalExecutable(boolean resolveVariables) {
        return "";
    }

    public int getEmbeddedNativeLibraries() {
        return 0;
    }

    public boolean isMacosUseWorkingDirectory() {
        // Shares the changeWorkingDirectory flag. There is no separate macOS setting, so changing
        // one changes the other.
        return changeWorkingDirectory;
    }

    /**
     * Arguments of a command run around the launcher, as one command line.
     */
    public static class Arguments {
        /**
         * Shared empty instance; toCommandLine returns an empty string for it.
         */
        public static final Arguments NONE = new Arguments(new String[0]);

        private final String[] arguments;

        /**
         * Keeps the given array itself, so later changes to that array show up in toCommandLine.
         */
        public Arguments(String[] arguments) {
            this.arguments = arguments;
        }

        /**
         * Each argument with a leading space, quoted when it holds a space.
         */
        public String toCommandLine() {
            // For example, the arguments -v and my file give  -v "my file", with a space before
            // each argument.
            StringBuilder sb = new StringBuilder();
            for (String argument : arguments) {
                // Only a plain space triggers quoting; otherwise the argument text is appended
                // unchanged.
                sb.append(' ').append(argument.contains(" ") ? "\"" + argument + "\"" : argument);
            }
            return sb.toString();
        }
    }
}
