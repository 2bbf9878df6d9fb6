/*
 * Holds Windows launcher switches set through chained setters and, in buildMessages, passes each
 * one to the inherited message methods under a fixed numeric key, followed by up to 50 VM-option
 * version specs parsed by VersionSpec. The overridden hooks adapt strings for Windows: quote maps
 * a leading tilde to ${USERPROFILE} and slashes to backslashes, isAbsolutePath tests that
 * converted form, escape first expands literal backslash-n pairs, and normalize may add the
 * DPI-awareness property. The fields are read only when buildMessages runs, so the setters must be
 * called before it.
 */
package com.install4j.launcher2;

import com.install4j.dsl.annotations.ConfigStore;
import com.install4j.dsl.annotations.DpiAwareness;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.b.b.classpath.PathEntry;

import java.util.List;

public abstract class ExeLauncherConfig extends PropertyMapBuilder {

    public static final String LAUNCHER_JAR_NAME = "exe4jlib.jar";
    public static final String DPI_AWARE_PROPERTY = "sun.java2d.dpiaware";

    private boolean usePathLookup;
    private boolean requireAdmin;
    private String launcherName;
    private boolean showSplash;
    private boolean debugMode;
    private boolean consoleMode;
    private boolean singleInstance;
    private boolean runAsService;
    /**
     * The only flag that starts as true, so key 166 gets toFlag(true) unless
     * setCheckUpdates(false) is called.
     */
    private boolean checkUpdates = true;
    private boolean skipChecks;
    private boolean promptOnError;
    private boolean noJavaSearch;
    private int logLevel = 0;
    private boolean askOnExit;

    private String extraOptions = "";

    public ExeLauncherConfig(LauncherConfigBase config, ConfigStore configStore, String messagePrefix, String launcherName, PathEntry.PathResolver pathResolver) {
        super(config, configStore, messagePrefix, pathResolver);
        this.launcherName = launcherName;
    }

    public ExeLauncherConfig setUsePathLookup(boolean usePathLookup) {
        this.usePathLookup = usePathLookup;
        return this;
    }

    public ExeLauncherConfig setRequireAdmin(boolean requireAdmin) {
        this.requireAdmin = requireAdmin;
        return this;
    }

    public ExeLauncherConfig setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public ExeLauncherConfig setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public ExeLauncherConfig setConsoleMode(boolean consoleMode) {
        this.consoleMode = consoleMode;
        return this;
    }

    public ExeLauncherConfig setSingleInstance(boolean singleInstance) {
        this.singleInstance = singleInstance;
        return this;
    }

    public ExeLauncherConfig setRunAsService(boolean runAsService) {
        this.runAsService = runAsService;
        return this;
    }

    public ExeLauncherConfig setShowSplash(boolean showSplash) {
        this.showSplash = showSplash;
        return this;
    }

    public ExeLauncherConfig setCheckUpdates(boolean checkUpdates) {
        this.checkUpdates = checkUpdates;
        return this;
    }

    public ExeLauncherConfig setSkipChecks(boolean skipChecks) {
        this.skipChecks = skipChecks;
        return this;
    }

    public ExeLauncherConfig setPromptOnError(boolean promptOnError) {
        this.promptOnError = promptOnError;
        return this;
    }

    public ExeLauncherConfig setNoJavaSearch(boolean noJavaSearch) {
        this.noJavaSearch = noJavaSearch;
        return this;
    }

    public ExeLauncherConfig setAskOnExit(boolean askOnExit) {
        this.askOnExit = askOnExit;
        return this;
    }

    public ExeLauncherConfig translate(String extraOptions) {
        // Null is stored as the empty string, so putMessage for key 202 always receives a string.
        this.extraOptions = extraOptions != null ? extraOptions : "";
        return this;
    }

    @Override
    protected boolean isAbsolutePath(String path) {
        // Converting first lets 'C:/dir' be tested as 'C:\dir', whose substring(1) starts with
        // ':\', so it counts as absolute. Two leading backslashes also count. '~/x' turns into
        // '${USERPROFILE}\x' and does not count, and a bare 'C:' fails the length test.
        path = quote(path);
        return path.startsWith("\\\\") || (path.length() > 2 && path.substring(1).startsWith(":\\"));
    }

    @Override
    protected String quote(String path) {
        if (path.startsWith("~")) {
            path = "${USERPROFILE}" + path.substring(1);
        }
        return path.replace('/', '\\');
    }

    @Override
    protected String escape(String str) {
        return super.escape(substituteVersion(str));
    }

    @Override
    protected void buildMessages() throws BuildException {
        // Superclass messages are written first. Booleans then go through toFlag, and the log
        // level is written as its decimal string.
        super.buildMessages();
        setMessage(154, toFlag(usePathLookup));
        setMessage(155, toFlag(requireAdmin));
        setMessage(160, launcherName);
        setMessage(165, toFlag(showSplash));
        setMessage(165, toFlag(showSplash));
        setMessage(166, toFlag(checkUpdates));
        setMessage(170, toFlag(skipChecks));
        setMessage(10009, toFlag(debugMode));
        setMessage(10015, toFlag(consoleMode));
        setMessage(10010, toFlag(singleInstance));
        setMessage(10012, toFlag(runAsService));
        setMessage(134, toFlag(promptOnError));
        setMessage(10013, String.valueOf(logLevel));
        setMessage(10014, toFlag(noJavaSearch));
        setMessage(201, toFlag(askOnExit));
        putMessage(202, extraOptions, false);

        addBasicSettings();
    }

    private void addBasicSettings() throws BuildException {
        List<VersionSpec> basicSettings = VersionSpec.parse(settings.getJavaLauncherConfig().getVmOptions());
        // At most 50 specs are written, and that count goes under key 10200. Spec i takes the pair
        // 10201+2i (describe()) and 10202+2i (source line), so i=0 uses 10201/10202 and i=49 uses
        // 10299/10300, never touching the count key.
        int len = Math.min(basicSettings.size(), 50);
        setMessage(10200, String.valueOf(len));
        for (int i = 0; i < len; i++) {
            VersionSpec spec = basicSettings.get(i);
            putMessage(10201 + i * 2, spec.describe(), false);
            putMessage(10201 + i * 2 + 1, spec.getSource(), false);
        }
    }

    @Override
    protected String normalize(String vmParameters) {
        // Only DpiAwareness.ALWAYS adds anything, e.g. '-Xmx512m' becomes '-Xmx512m
        // -Dsun.java2d.dpiaware=true'. The contains check is a plain substring test, so any
        // existing mention of the property, even set to false, leaves the parameters unchanged.
        DpiAwareness dpiAwareness = settings.getExecutableConfig().getDpiAware();
        if (dpiAwareness == DpiAwareness.ALWAYS) {
            if (!vmParameters.contains(DPI_AWARE_PROPERTY)) {
                vmParameters += " -D" + DPI_AWARE_PROPERTY + "=true";
            }
        }
        return vmParameters;
    }

    /**
     * Each two-character sequence of backslash and n is overwritten in place by CR LF, so the
     * length never changes and the indexes stay valid. A replacement cannot form a new backslash-n
     * pair, so the loop, which searches again from the start, ends once none remain.
     */
    private String substituteVersion(String message) {
        StringBuilder sb = new StringBuilder(message);

        int pos = message.indexOf("\\n");

        while (pos > -1) {
            sb.setCharAt(pos, '\r');
            sb.setCharAt(pos + 1, '\n');
            pos = sb.toString().indexOf("\\n");
        }
        return sb.toString();
    }
}
