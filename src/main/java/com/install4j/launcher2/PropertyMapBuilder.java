/*
 * Turns a launcher configuration into two sorted maps from integer IDs to strings: general
 * settings and localized launcher messages. Both maps are built together on the first call to
 * getMessages or getLauncherMessages, in this order: basic settings, launch settings with file
 * list and messages, splash settings, then Java settings. toProperties copies both into one
 * Properties keyed by the decimal ID. Subclasses supply path quoting, the absolute-path test and
 * the message key prefix. setMessage turns '|' into spaces, while putMessage with false stores
 * text unchanged.
 */
package com.install4j.launcher2;

import com.welneria.internal.license.LicenseKey;
import com.welneria.internal.license.LicenseSettings;
import com.welneria.internal.util.TextUtil;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.dsl.annotations.ClasspathMode;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ConfigStore;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.launcher.config.FileList;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.ClassPathMode;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.dsl.annotations.ServiceStartMode;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.b.b.classpath.FailOnErrorEntry;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.b.b.classpath.MessageOverride;
import com.install4j.b.b.classpath.MessageSet;
import com.install4j.b.b.classpath.NamedElement;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.b.b.classpath.SplashText;
import com.install4j.runtime.installer.frontend.Messages;
import com.install4j.runtime.launcher.LauncherConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;

public abstract class PropertyMapBuilder {
    private static final String MESSAGE_KEY_PREFIX = "exe4j.";
    /**
     * Read once at class load from a system property, so later changes to the property have no
     * effect. When it is set, archive paths resolve against it before the resolver or the launcher
     * directory is tried.
     */
    private static final String EXTERNAL_FILE_DIR;
    protected LauncherConfigBase settings;
    private ConfigStore options;
    private String version;
    /**
     * Both maps are TreeMaps, so IDs iterate in ascending order. They stay null until
     * buildMessages runs.
     */
    private SortedMap<Integer, String> messages;
    private SortedMap<Integer, String> launcherMessages;
    /**
     * May be null; archive paths then resolve against the launcher's directory, unless the
     * external directory is set.
     */
    private final PathEntry.PathResolver fileResolver;

    static {
        // Registers the message keys this class relies on with Messages when the class loads.
        Messages.usedKeys(new String[]{"exe4j.MessageBoxTitle", "exe4j.NoJvmFound", "exe4j.JvmInPath",
                "exe4j.JvmEnvVar", "exe4j.JvmDefinedPath", "exe4j.JvmStart2", "exe4j.FileNotFound",
                "exe4j.WrongParameters", "exe4j.EnvVarNotDefined", "exe4j.InternalError", "exe4j.MainClassNotFound",
                "exe4j.MainMethodNotFound", "exe4j.ErrorDialogCaption", "exe4j.ErrorDialogOk", "exe4j.ErrorDialogText",
                "exe4j.PowerUserRequired", "exe4j.NoJvmFound3264", "exe4j.JvmEnvVar32", "exe4j.JvmEnvVar64",
                "exe4j.JvmDefinedPath32", "exe4j.JvmDefinedPath64", "exe4j.UnpackAntiVirus"});
        EXTERNAL_FILE_DIR = System.getProperty("install4j.externalFileResolutionDirectory");
    }

    public PropertyMapBuilder(LauncherConfigBase settings, ConfigStore options, String version, PathEntry.PathResolver fileResolver) {
        this.settings = settings;
        this.options = options;
        this.version = version;
        this.fileResolver = fileResolver;
    }

    /**
     * Built lazily; later calls return the same map without rebuilding, even if the settings have
     * changed since.
     */
    public Map<Integer, String> getMessages() throws BuildException {
        if (messages == null) {
            buildMessages();
        }
        return messages;
    }

    public Map<Integer, String> getLauncherMessages() throws BuildException {
        if (launcherMessages == null) {
            buildMessages();
        }
        return launcherMessages;
    }

    public Properties toProperties() throws BuildException {
        Properties properties = new Properties();
        // If an ID appears in both maps, the launcher message wins, because it is written second.
        for (Map.Entry<Integer, String> entry : getMessages().entrySet()) {
            properties.setProperty(entry.getKey().toString(), entry.getValue());
        }
        for (Map.Entry<Integer, String> entry : getLauncherMessages().entrySet()) {
            properties.setProperty(entry.getKey().toString(), entry.getValue());
        }
        return properties;
    }

    /**
     * Each call replaces both maps with new ones, so nothing from an earlier build survives.
     */
    protected void buildMessages() throws BuildException {
        messages = new TreeMap<>();
        launcherMessages = new TreeMap<>();

        addBasicSettings();
        addLaunchSettings();
        addDialogSettings();
        addInstallerSettings();
    }

    private void addBasicSettings() throws BuildException {
        setMessage(101, translate(settings.getLauncher().getName(true)));
        // Only the first character of the application name is stored, so the name must not be
        // empty or substring throws.
        setMessage(2001, AbstractLauncher.getInstance().getAppName().substring(0, 1));

        LicenseSettings setting = options.getSettings();
        // Without license settings, both the ID entry and the name entry are empty strings.
        if (setting.isEmpty()) {
            setMessage(2000, "");
            putMessage(129, "", false);
        } else {
            String value = setting.getKey();
            // A key starting with "FLOAT:" is replaced by the floating key before it is parsed.
            if (value.startsWith("FLOAT:")) {
                value = setting.getFloatingKey();
            }
            LicenseKey key = new LicenseKey(value);
            setMessage(2000, key.getId());
            // The name is stored without escaping, so a '|' in it is kept; the ID goes through
            // escape.
            putMessage(129, key.getName(), false);
        }
    }

    private void addLaunchSettings() throws BuildException {
        ExecutableConfig execConfig = this.settings.getExecutableConfig();

        // The before and after commands count as enabled only when switched on and their file is
        // not "/dev/null". The command text is stored in either case.
        setMessage(102, toFlag(execConfig.isExecuteBeforeEnabled() && !execConfig.getExecuteBeforeFile(true).equals("/dev/null")));
        // The command is the quoted file followed directly by the arguments' command line, stored
        // without pipe escaping.
        putMessage(103, quote(execConfig.getExecuteBeforeFile(true)) + execConfig.getExecuteBeforeArguments().toCommandLine(), false);
        setMessage(104, toFlag(execConfig.isExecuteAfterEnabled() && !execConfig.getExecuteAfterFile(true).equals("/dev/null")));
        putMessage(105, quote(execConfig.getExecuteAfterFile(true)) + execConfig.getExecuteAfterArguments().toCommandLine(), false);

        setMessage(106, toFlag(execConfig.isAdditionalWindow()));

        ExecutableMode executableMode = execConfig.getExecutableMode();
        int id = executableMode.getIntId();
        // A service whose start setting equals ServiceStartMode.AUTO_START is written as 4 instead
        // of the mode's own int ID.
        if (executableMode == ExecutableMode.SERVICE && execConfig.getJvmSettings() == ServiceStartMode.AUTO_START) {
            id = 4;
        }
        setMessage(107, String.valueOf(id));
        setMessage(149, execConfig.getServiceName(true));
        setMessage(10005, toFlag(execConfig.isSingleInstance()));

        setMessage(158, toFlag(execConfig.isDontCenterOnPrimaryScreen()));
        setMessage(200, toFlag(execConfig.isRemoveOutOfDateJres()));
        setMessage(10008, toFlag(execConfig.isRequireAdminRights()));
        // Boolean.getBoolean gives "1" only when the system property's value is "true", ignoring
        // case.
        setMessage(159, toFlag(Boolean.getBoolean("install4j.noInstallerTimeout")));

        setMessage(156, toFlag(execConfig.isRedirectStderr()));

        String additionalExecutable;
        // Without an additional executable, an empty string is still passed through quote.
        if (execConfig.hasAdditionalExecutable()) {
            additionalExecutable = String.valueOf(execConfig.getAdditionalExecutable(true));
        } else {
            additionalExecutable = "";
        }
        putMessage(146, quote(additionalExecutable), false);

        putMessage(10003, quote(execConfig.getWorkingDirectory(true)), false);
        setMessage(151, Integer.toString(execConfig.getEmbeddedNativeLibraries()));
        setMessage(153, toFlag(execConfig.isMacosUseWorkingDirectory()));

        // files and messages
        addFileList();
        addMessages();
    }

    /**
     * Order: names from the subclass hook first, then class path archives in embed mode, then the
     * file list's embedded files. Duplicates are kept.
     */
    protected LinkedList<String> getFileNames() {
        LinkedList<String> fileNames = new LinkedList<>();
        addFileNames(fileNames);

        if (settings.getExecutableConfig().getExecutableType() == ClasspathMode.EMBED) {
            addFileNamesFrom(fileNames, settings.getJavaConfig().getClassPath());
            addFileNamesFrom(fileNames, settings.getJavaConfig().getAdditionalClassPath());
        }

        for (FileList.Entry technicalFile : settings.getFileList().getEmbeddedFiles()) {
            fileNames.add(technicalFile.getName());
        }
        return fileNames;
    }

    /**
     * Hook for subclasses; the default adds nothing.
     */
    protected void addFileNames(LinkedList<String> fileNames) {
    }

    private void addFileNamesFrom(LinkedList<String> fileNames, ClassPathList classPathList) {
        // Only archive entries contribute, and only the last name component of their resolved
        // path: lib/app.jar gives app.jar.
        for (Object entry : classPathList.getExpandedEntries(true)) {
            if (entry instanceof ClassPathList.Archive) {
                fileNames.add(new File(resolveFile((ClassPathList.Archive) entry)).getName());
            }
        }
    }

    private String resolveFile(PathEntry archive) {
        // Resolution order: the external directory, then the wildcard resolver, then the
        // launcher's own directory path.
        if (EXTERNAL_FILE_DIR != null) {
            return archive.resolveAgainst(EXTERNAL_FILE_DIR);
        }
        if (fileResolver != null) {
            return archive.resolveWildcard(fileResolver);
        }
        return archive.resolveAgainst(settings.getLauncher().getDirectoryPath());
    }

    /**
     * Example: names a.jar and b.jar give a count of "2" and the list "a.jar;b.jar;", with a
     * semicolon after each name. No names give "0" and "".
     */
    private void addFileList() throws BuildException {
        Collection fileNames = getFileNames();
        StringBuilder sb = new StringBuilder();
        for (Object fileName1 : fileNames) {
            String fileName = (String) fileName1;
            sb.append(fileName);
            sb.append(";");
        }

        setMessage(2002, Integer.toString(fileNames.size()));
        putMessage(2003, sb.toString(), false);
    }

    private void addMessages() {
        for (MessageOverride messageOverride : collectMessages()) {
            addMessage(messageOverride);
        }
    }

    private List<MessageOverride> collectMessages() {
        List<MessageOverride> messages = new ArrayList<>();

        // ResourceBundle.getKeys also returns the keys of parent bundles, so fallback keys are
        // included.
        ResourceBundle defaultResourceBundle = settings.getLauncher().getEvents().getLanguages().getResourceBundle();
        Enumeration keys = defaultResourceBundle.getKeys();
        String messageKeyPrefix = getMessageKeyPrefix();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // A key is taken when it starts with the fixed prefix. When the subclass prefix is
            // empty, every key is taken.
            if (key.startsWith(MESSAGE_KEY_PREFIX) || messageKeyPrefix.isEmpty()) {
                MessageOverride messageOverride = new MessageOverride(null);
                messageOverride.setMessageId(key);
                messageOverride.setMessageText(defaultResourceBundle.getString(key));
                // The default text is swapped for a configured override with the same ID when one
                // exists.
                messages.add(resolveOverride(messageOverride));
            }
        }
        return messages;
    }

    protected abstract String getMessageKeyPrefix();

    private MessageOverride resolveOverride(MessageOverride override) {
        // The first item in the icon-source message set whose ID equals the key wins. Without a
        // set, the default text is kept.
        MessageSet messageSet = settings.getExecutableConfig().getIconSource();
        if (messageSet != null) {
            String messageId = override.getMessageId();
            for (MessageOverride messageOverride : (List<MessageOverride>) messageSet.getItems()) {
                if (messageOverride.getMessageId().equals(messageId)) {
                    return messageOverride;
                }
            }
        }
        return override;
    }

    private void addMessage(MessageOverride messageOverride) {
        // Pipes become spaces, then each %APPLICATION_NAME% becomes the launcher name.
        // quoteReplacement keeps '$' and '\' in the name literal.
        String text = replacePipes(messageOverride.getMessageText()).replaceAll("%APPLICATION_NAME%", Matcher.quoteReplacement(settings.getLauncher().getName(true)));
        String messageKeyPrefix = getMessageKeyPrefix();
        for (int i = 0; i < LauncherConstants.MESSAGE_IDS.length; i++) {
            // The ID must equal the subclass prefix plus an entry of
            // LauncherConstants.MESSAGE_IDS. A match at index 3 is stored under 1003; IDs with no
            // match are dropped.
            if (messageOverride.getMessageId().equals(messageKeyPrefix + LauncherConstants.MESSAGE_IDS[i])) {
                setLauncherMessage(1000 + i, text);
                break;
            }
        }
    }

    private void addDialogSettings() throws BuildException {
        SplashScreenConfig dialogSettings = settings.getSplashScreenConfig();

        // The bitmap path is expanded through the variable resolver before it is stored.
        setMessage(108, translate(dialogSettings.getBitmapFile(true)));
        // This flag is always written as "1".
        setMessage(145, toFlag(true));
        setMessage(141, String.valueOf(dialogSettings.getWidth()));
        setMessage(142, String.valueOf(dialogSettings.getHeight()));
        // the splash settings have no title of their own: the window title is the application name
        setMessage(163, translate(settings.getLauncher().getName(true)));
        setMessage(164, String.valueOf(1));

        addFontSettings(dialogSettings.getStatusLine(), 10109);
        addFontSettings(dialogSettings.getVersionLine(), 10116);
    }

    // writes seven consecutive IDs starting at baseId
    private void addFontSettings(SplashText splashText, int baseId) throws BuildException {
        setMessage(baseId, String.valueOf(splashText.getX()));
        setMessage(baseId + 1, String.valueOf(splashText.getY()));
        // Variables are expanded first, then %VERSION% is substituted when a version was given.
        setMessage(baseId + 2, substituteVersion(translate(splashText.getText(true))));
        setMessage(baseId + 3, "Arial");
        setMessage(baseId + 4, String.valueOf(splashText.getFontSize()));
        setMessage(baseId + 5, splashText.getFontColor());
        // Bold text gets weight 700, anything else 500; the font face above is a fixed value.
        setMessage(baseId + 6, String.valueOf(splashText.isBold() ? 700 : 500));
    }

    private String translate(String text) {
        // Works on any text, not only paths, through the resolver's expandPath.
        return settings.getVariableResolver().expandPath(text);
    }

    private String substituteVersion(String text) {
        // With a null version, %VERSION% stays in the text as written.
        if (this.version == null) {
            return text;
        }
        return TextUtil.replace(text, "%VERSION%", this.version);
    }

    private void addInstallerSettings() throws BuildException {
        JavaLauncherConfig config = settings.getJavaConfig();

        setMessage(122, config.getMainClass(true));
        // "1" only when the main mode is ClassPathMode.MODULE.
        setMessage(133, toFlag(config.getMainMode() == ClassPathMode.MODULE));
        // VM parameters pass through the normalize hook and are not pipe-escaped; the arguments
        // are only trimmed.
        putMessage(123, normalize(config.getVmParameters(true)), false);
        putMessage(124, config.getArguments(true).trim(), false);
        setMessage(125, toFlag(config.isAllowVMPassthroughParameters()));
        setMessage(126, config.getMinVersion(true));
        setMessage(127, config.getMaxVersion(true));
        // The module path is joined with ';', each element is resolved against the working
        // directory, and the whole string is quoted once.
        putMessage(10004, quote(resolvePaths(config.getModulePath().join(";"))), false);
        setMessage(152, config.getPreferredVM().trim());
        setMessage(130, toFlag(config.isPreferJavaFx()));
        setMessage(131, toFlag(config.isUseBuiltinMacKeychain()));
        addComponentFlags();
        // The class path goes to 121 and the additional class path to 132, each as a list of
        // ';'-terminated entries.
        addFileEntries(121, settings.getJavaConfig().getClassPath());
        addFileEntries(132, settings.getJavaConfig().getAdditionalClassPath());
    }

    private void addComponentFlags() throws BuildException {
        JreSearchSequence searchSequence = settings.getJavaConfig().getJreSearchSequence();
        StringBuffer sb = new StringBuffer();
        // Each search step becomes a letter plus ';', or a full entry. Registry gives Y,
        // installations I, a directory B when verified and R otherwise, an environment variable E.
        // Other types are left out. Example: registry then installations gives "Y;I;".
        for (ConfigSection entry : searchSequence.getEntries()) {
            if (entry instanceof JreSearchSequence.RegistryLookup) {
                appendFlag(sb, 'Y');
            } else if (entry instanceof JreSearchSequence.InstallationsLookup) {
                appendFlag(sb, 'I');
            } else if (entry instanceof JreSearchSequence.DirectoryLookup) {
                JreSearchSequence.DirectoryLookup directoryLookup = (JreSearchSequence.DirectoryLookup) entry;
                // Which appendEntry overload runs is fixed at compile time by the argument's
                // static type.
                appendEntry(sb, directoryLookup, directoryLookup.getVerified() ? 'B' : 'R');
            } else if (entry instanceof JreSearchSequence.EnvVarLookup) {
                JreSearchSequence.EnvVarLookup envVarLookup = (JreSearchSequence.EnvVarLookup) entry;
                appendEntry(sb, envVarLookup, 'E');
            }
        }
        putMessage(128, sb.toString(), false);
    }

    private void addFileEntries(int id, ClassPathList classPath) throws BuildException {
        StringBuffer sb = new StringBuffer();
        List entries = classPath.getExpandedEntries(true);
        for (Object entry : entries) {
            // ScanDirectory is tested before Directory, so a ScanDirectory never reaches the 'D'
            // branch even if it is also a Directory.
            if (entry instanceof ClassPathList.ScanDirectory) {
                appendEntry(sb, (ClassPathList.ScanDirectory) entry, 'S');
            } else if (entry instanceof ClassPathList.Directory) {
                appendEntry(sb, (ClassPathList.Directory) entry, 'D');
            } else if (entry instanceof ClassPathList.Archive) {
                // In embed mode archives are left out of this list; getFileNames adds their names
                // to the file list instead.
                if (settings.getExecutableConfig().getExecutableType() != ClasspathMode.EMBED) {
                    appendEntry(sb, (ClassPathList.Archive) entry, 'A');
                }
            } else if (entry instanceof ClassPathList.EnvVar) {
                appendEntry(sb, (ClassPathList.EnvVar) entry, 'E');
            }
        }
        putMessage(id, sb.toString(), false);
    }

    /**
     * Layout: type letter, "1" or "0" for fail-on-error, the quoted resolved path, then ';'.
     */
    private void appendEntry(StringBuffer sb, FailOnErrorEntry fileElement, char envVar) {
        sb.append(envVar);
        sb.append(toFlag(fileElement.isFailOnError()));
        sb.append(quote(resolvePath(resolveFile(fileElement))));
        sb.append(';');
    }

    /**
     * Variable names are written unquoted and unresolved: with failOnError true and name LIBS the
     * entry is "E1LIBS;".
     */
    private void appendEntry(StringBuffer sb, ClassPathList.EnvVar fileElement, char envVar) {
        sb.append(envVar);
        sb.append(toFlag(fileElement.isFailOnError()));
        sb.append(fileElement.getName(true));
        sb.append(';');
    }

    /**
     * Letter and name only, with no flag and no quoting.
     */
    private void appendEntry(StringBuffer sb, NamedElement messageElement, char type) {
        sb.append(type);
        sb.append(messageElement.getName(true));
        sb.append(';');
    }

    /**
     * Same as the fail-on-error form but without the flag digit.
     */
    private void appendEntry(StringBuffer buffer, PathEntry pathElement, char envVar) {
        buffer.append(envVar);
        buffer.append(quote(resolvePath(resolveFile(pathElement))));
        buffer.append(';');
    }

    private void appendFlag(StringBuffer sb, char flag) {
        sb.append(flag);
        sb.append(';');
    }

    protected void setMessage(int id, String msg) throws BuildException {
        putMessage(id, msg, true);
    }

    private void setLauncherMessage(int id, String msg) {
        putLauncherMessage(id, msg, true);
    }

    protected void putMessage(int id, String msg, boolean escape) throws BuildException {
        // With escape true the text goes through the escape hook first; otherwise it is stored
        // exactly as given.
        messages.put(id, escape ? escape(msg) : msg);
    }

    protected void putLauncherMessage(int id, String msg, boolean escape) {
        launcherMessages.put(id, escape ? escape(msg) : msg);
    }

    protected String toFlag(boolean b) {
        return b ? "1" : "0";
    }

    private String resolvePaths(String pathLane) {
        // StringTokenizer skips empty tokens, so "a;;b" yields two elements that are joined again
        // as "a;b" after resolution.
        StringTokenizer tokenizer = new StringTokenizer(pathLane, ";");
        StringBuilder sb = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            sb.append(resolvePath(tokenizer.nextToken()));
            if (tokenizer.hasMoreTokens()) {
                sb.append(';');
            }
        }
        return sb.toString();
    }

    private String resolvePath(String path) {
        // Relative paths are placed under the working directory: with working directory app, "lib"
        // becomes app plus the separator plus lib. Absolute paths and paths starting with "${" or
        // "%" are kept as given.
        if (!isAbsolutePath(path) && !path.startsWith("${") && !path.startsWith("%")) {
            return new File(settings.getExecutableConfig().getWorkingDirectory(true), path).getPath();
        }
        return path;
    }

    protected abstract boolean isAbsolutePath(String path);

    protected abstract String quote(String s);

    /**
     * Default escaping turns each '|' into a space, e.g. "a|b" becomes "a b"; subclasses may
     * override it.
     */
    protected String escape(String s) {
        return replacePipes(s);
    }

    /**
     * Hook for subclasses; the default returns the path unchanged.
     */
    protected String normalize(String path) {
        return path;
    }

    private String replacePipes(String s) {
        return s.replace('|', ' ');
    }
}
