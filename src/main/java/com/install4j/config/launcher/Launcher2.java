/*
 * Holds the settings of one launcher in a project, reads and writes them as JDOM children of a
 * "launcher" element, and renders them as an HTML summary. A LauncherConfig built around this
 * object carries the executable, Java invocation and splash screen parts. This class keeps the
 * menu, Unix and macOS fields, plus five nested content objects that initialize creates right
 * after the super constructor. The external flag splits the main paths through the class: it
 * decides which fields writeChildren writes and readChildren reads, how buildFullPath forms the
 * executable path, and which summary is printed. The Java version limits this object reports come
 * from project options first, then the per-launcher overrides, then the project templates.
 */
package com.install4j.config.launcher;

import com.welneria.internal.gui.Icons;
import com.welneria.internal.text.HtmlUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.editor.entries.PathEntryPanel;
import com.install4j.dsl.annotations.ApplicationSettings;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.config.LauncherEntry;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.dsl.annotations.VariableResolver;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.b.b.classpath.JvmOption;
import com.install4j.b.b.classpath.SplashText;
import com.install4j.b.b.classpath.VersionInfo;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.config.BuildConfigBase;
import com.install4j.config.LauncherConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.ProjectContext;
import com.install4j.report.TableWriter;
import com.install4j.associations.LauncherIconPage;
import com.install4j.runtime.beans.applications.ExecutionMode;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.jdom2.Element;

/**
 * Serves as the application, file and config source of the LauncherConfig that the first
 * constructor and copy create, with the same instance filling all three roles.
 */
@XsdComplexType
public class Launcher2 extends BuildConfigBase implements LauncherConfigBase.ApplicationSource, LauncherConfigBase.FileSource, LauncherConfigBase.ConfigSource {
    /**
     * Element name of a launcher in the schema; the super constructors receive the same text as
     * the literal "launcher".
     */
    @XsdElementName
    @XsdDoc("One launcher (executable) the installer will create. → doc/concepts/launchers.md")
    public static final String LAUNCHER_ELEMENT = "launcher";

    /**
     * The element constants below name children that writeChildren and readChildren address
     * through matching string literals, so changing a constant alone leaves the written XML
     * unchanged.
     */
    @XsdDoc("Linux .desktop file content shipped alongside the launcher.")
    public static final String DESKTOP_FILE_ELEMENT = "desktopFile";
    @XsdDoc("Linux systemd service unit content; written when this launcher is installed as a service. → doc/concepts/services.md")
    public static final String SERVICE_FILE_ELEMENT = "serviceFile";
    @XsdDoc("Unix shell-script fragment inserted into the generated launcher script (executed before the JVM is invoked).")
    public static final String CUSTOM_SCRIPT_ELEMENT = "customScript";
    @XsdDoc("Custom macOS Info.plist fragment merged into the generated bundle's plist.")
    public static final String INFO_PLIST_ELEMENT = "infoPlist";
    /**
     * When reading this element, only "fileAssociation" and "urlHandler" children are recognized;
     * readChildren skips any other child name.
     */
    @XsdContainsChildren({FileAssociation.class, UrlHandler.class})
    @XsdDoc("macOS file/URL associations declared statically in the launcher's Info.plist (vs. registered at runtime via the API). → doc/concepts/macosAppStore.md")
    public static final String MAC_STATIC_ASSOCIATIONS_ELEMENT = "macStaticAssociations";

    /**
     * Project option path read only by isVersionLocked; when it is present, its override value is
     * parsed as a boolean.
     */
    private static final String FORCE_MIN_JAVA_VERSION_PROPERTY = "sys.ext.forceMinJavaVersion";

    /**
     * Decides which branch writeChildren, readChildren, buildFullPath and writeSummary take.
     */
    @XsdDoc("When true, this launcher is built as a stand-alone executable (no installer wraps it). Requires externalFile to be set.")
    public static final String EXTERNAL_ELEMENT = "external";
        private static final boolean DEFAULT_EXTERNAL = false;

    @XsdDoc("Display name for desktop/Start-menu entries. Empty means use the application name.")
    public static final String MENU_NAME_ELEMENT = "menuName";
        private static final String DEFAULT_MENU_NAME = "";
    @XsdDoc("When true, this launcher is not added to the user's Start menu / Applications folder.")
    public static final String EXCLUDE_FROM_MENU_ELEMENT = "excludeFromMenu";
    private static final boolean DEFAULT_EXCLUDE_FROM_MENU = false;
    @XsdDoc("Octal Unix file permission bits applied to the installed launcher executable (e.g. '755').")
    public static final String UNIX_MODE_ELEMENT = "unixMode";
        /**
         * Kept as text; the mode is stored, written and printed in the summary as given, with no
         * parsing in this class.
         */
        private static final String DEFAULT_UNIX_MODE = "755";
    @XsdDoc("When true and the launcher is installed as a service, the service is enabled to start at boot. → doc/concepts/services.md")
    public static final String UNIX_AUTO_START_ELEMENT = "unixAutoStart";
        private static final boolean DEFAULT_UNIX_AUTO_START = true;
    @XsdDoc("Output path for the stand-alone launcher executable. Used only when external is true.")
    public static final String EXTERNAL_FILE_ELEMENT = "externalFile";
        private static final String DEFAULT_EXTERNAL_FILE = "";

    @XsdDoc("Path to a macOS .icns icon file, relative to distributionSourceDir.")
    public static final String ICNS_FILE_ELEMENT = "icnsFile";
        private static final String DEFAULT_ICNS_FILE = "";
    @XsdDoc("macOS bundle identifier (reverse-DNS). Used only when customMacBundleIdentifier is true; otherwise install4j derives one from the application's properties.")
    public static final String MAC_BUNDLE_IDENTIFIER_ELEMENT = "macBundleIdentifier";
    public static final String CUSTOM_MAC_BUNDLE_IDENTIFIER_ELEMENT = "customMacBundleIdentifier";
        private static final String DEFAULT_MAC_BUNDLE_IDENTIFIER = "";
        private static final boolean DEFAULT_CUSTOM_MAC_BUNDLE_IDENTIFIER = false;

    @XsdDoc("Linux/Unix icon image files in PNG format used for the desktop entry. Each `< file path=\"…\"/>` entry points at a square PNG sized for the standard icon-theme directories (16, 32, 48, 64, 128, 256).")
    public static final String ICON_IMAGE_FILES_ELEMENT = "iconImageFiles";
    public static final String FILE_ELEMENT = "file";
    @XsdDoc("Path to a PNG icon file, relative to distributionSourceDir.")
    public static final String PATH_ATTRIBUTE = "path";

    @XsdDoc("When true, the launcher uses the SWT-aware bootstrap (required for Eclipse/SWT-based applications).")
    public static final String SWT_APP_ELEMENT = "swtApp";
    private static final boolean DEFAULT_SWT_APP = false;

    @XsdDoc("Fileset id whose contents this launcher needs at runtime; the installer ensures the fileset is included. → doc/concepts/fileGroups.md")
    public static final String FILESET_ELEMENT = "fileset";
    private static final String DEFAULT_FILESET = "";

    public static final String MAC_BUNDLE_BINARY_ELEMENT = "macBundleBinary";
        /**
         * Default name of the binary inside the macOS bundle, written and read only in the
         * generated branch.
         */
        private static final String DEFAULT_MAC_BUNDLE_BINARY = "JavaApplicationStub";
    @XsdDoc("When true, install4j adds the entitlements from macEntitlementsFile to the macOS bundle (required for sandboxing or other macOS-specific privileges). → doc/concepts/macosAppStore.md")
    public static final String ADD_MAC_ENTITLEMENTS_ELEMENT = "addMacEntitlements";
    private static final boolean DEFAULT_ADD_MAC_ENTITLEMENTS = false;
    @XsdDoc("Path to a macOS entitlements .plist file. Used only when addMacEntitlements is true.")
    public static final String MAC_ENTITLEMENTS_FILE_ELEMENT = "macEntitlementsFile";
    private static final String DEFAULT_MAC_ENTITLEMENTS_FILE = "";
    public static final String ADD_MAC_APPLICATION_CATEGORY_ELEMENT = "addMacApplicationCategory";
        private static final boolean DEFAULT_ADD_MAC_APPLICATION_CATEGORY = false;
    @XsdDoc("UTI string for LSApplicationCategoryType (e.g. \"public.app-category.developer-tools\"). Used only when addMacApplicationCategory is true.")
    public static final String MAC_APPLICATION_CATEGORY_ELEMENT = "macApplicationCategory";
        private static final String DEFAULT_MAC_APPLICATION_CATEGORY = "";
    public static final String USE_CUSTOM_MACOS_EXECUTABLE_NAME_ELEMENT = "useCustomMacosExecutableName";
        private static final boolean DEFAULT_USE_CUSTOM_MACOS_EXECUTABLE_NAME = false;
    @XsdDoc("Override for the executable inside the macOS .app bundle. Used only when useCustomMacosExecutableName is true.")
    public static final String CUSTOM_MACOS_EXECUTABLE_NAME_ELEMENT = "customMacosExecutableName";
        private static final String DEFAULT_CUSTOM_MACOS_EXECUTABLE_NAME = "";

    @XsdDoc("When true, this launcher uses javaMinVersionOverride instead of the project-wide minimum Java version.")
    public static final String USE_JAVA_MIN_VERSION_OVERRIDE_ELEMENT = "useJavaMinVersionOverride";
        private static final boolean DEFAULT_USE_JAVA_MIN_VERSION_OVERRIDE = false;
    public static final String JAVA_MIN_VERSION_OVERRIDE_ELEMENT = "javaMinVersionOverride";
        private static final String DEFAULT_JAVA_MIN_VERSION_OVERRIDE = "";
    public static final String USE_JAVA_MAX_VERSION_OVERRIDE_ELEMENT = "useJavaMaxVersionOverride";
        private static final boolean DEFAULT_USE_JAVA_MAX_VERSION_OVERRIDE = false;
    public static final String JAVA_MAX_VERSION_OVERRIDE_ELEMENT = "javaMaxVersionOverride";
        private static final String DEFAULT_JAVA_MAX_VERSION_OVERRIDE = "";

    /**
     * Defaults of the two flags that have no element constant; skipValidation is never written to
     * XML, and checkUpdater is written against a literal false equal to this default.
     */
    private static final boolean DEFAULT_CHECK_UPDATER = false;
    private static final boolean DEFAULT_SKIP_VALIDATION = false;
    /**
     * Starts false, so a new launcher is a generated one until setExternal or readChildren changes
     * it.
     */
    private boolean externalLauncher = DEFAULT_EXTERNAL;
    /**
     * Set only through setInstallerApplication; transient keeps it out of Java serialization, and
     * writeChildren never writes it, so a launcher read back from XML has it null.
     */
    private transient ApplicationConfig installerApplication;
    /**
     * The nested settings that writeChildren and readChildren delegate to in the generated branch;
     * copy replaces it with a fresh LauncherConfig bound to the copy.
     */
    private LauncherConfig launcherSettings;
    private String icnsFile = DEFAULT_ICNS_FILE;
    private boolean customMacBundleIdentifier = DEFAULT_CUSTOM_MAC_BUNDLE_IDENTIFIER;
    private String macBundleIdentifier = DEFAULT_MAC_BUNDLE_IDENTIFIER;
    /**
     * Stored as path strings so they serialize as plain text and can be rewritten in place by
     * makeAllPathsRelative; the File-based getter and setter convert at the boundary.
     */
    private List<String> iconImageFiles = new ArrayList<String>();
    private boolean swtApp = DEFAULT_SWT_APP;
    private String fileset = DEFAULT_FILESET;
    private String externalFile = DEFAULT_EXTERNAL_FILE;
    private String unixMode = DEFAULT_UNIX_MODE;
    private boolean unixAutoStart = DEFAULT_UNIX_AUTO_START;
    private boolean excludeFromMenu = DEFAULT_EXCLUDE_FROM_MENU;
    private String menuName = DEFAULT_MENU_NAME;
    private String macBundleBinary = DEFAULT_MAC_BUNDLE_BINARY;
    private boolean addMacEntitlements = DEFAULT_ADD_MAC_ENTITLEMENTS;
    private String macEntitlementsFile = DEFAULT_MAC_ENTITLEMENTS_FILE;
    private boolean addMacApplicationCategory = DEFAULT_ADD_MAC_APPLICATION_CATEGORY;
    private String macApplicationCategory = DEFAULT_MAC_APPLICATION_CATEGORY;
    private boolean useCustomMacosExecutableName = DEFAULT_USE_CUSTOM_MACOS_EXECUTABLE_NAME;
    private String customMacosExecutableName = DEFAULT_CUSTOM_MACOS_EXECUTABLE_NAME;
    /**
     * After readChildren it holds only FileAssociation and UrlHandler instances; the summary
     * prints an empty list item for any other type placed here.
     */
    private List<ConfigSection> macAssociations = new ArrayList<ConfigSection>();
    private boolean useJavaMinVersionOverride = DEFAULT_USE_JAVA_MIN_VERSION_OVERRIDE;
    private String javaMinVersionOverride = DEFAULT_JAVA_MIN_VERSION_OVERRIDE;
    private boolean useJavaMaxVersionOverride = DEFAULT_USE_JAVA_MAX_VERSION_OVERRIDE;
    private String javaMaxVersionOverride = DEFAULT_JAVA_MAX_VERSION_OVERRIDE;
    private boolean skipValidation = DEFAULT_SKIP_VALIDATION;
    /**
     * Not serialized and has no default constant, so it starts false and lasts only for the
     * lifetime of this object.
     */
    private boolean overwriteExisting;
    private boolean checkUpdater = DEFAULT_CHECK_UPDATER;
    private static final ExecutionMode DEFAULT_UPDATE_EXECUTION_MODE = ExecutionMode.UNATTENDED_WITH_PROGRESS;
    /**
     * Has no initializer; both constructors set it to DEFAULT_UPDATE_EXECUTION_MODE.
     */
    private ExecutionMode updateExecutionMode;
    private static final String DEFAULT_UNATTENDED_UPDATE_TITLE = "${i18n:updater.WindowTitle(\"${compiler:sys.fullName}\")}";
    private String unattendedUpdateTitle;
    /**
     * Created in initialize against this launcher's config; the listener, reset, copy and summary
     * methods assume all five content objects are non-null.
     */
    private TextContent desktopFileContent;
    private TextContent serviceFileContent;
    private TextContent customScriptContent;
    private TextContent infoPlistContent;
    private VmOptionsFile vmOptionsFile;
    /**
     * Built once by getApplication and kept for the life of this object, so later changes to the
     * project templates or to the launcher name are not reflected in it.
     */
    private ApplicationSettings cachedDescriptor;

    /**
     * Builds its own LauncherConfig with this launcher in all three source roles and the project's
     * variables; projectFile must be a ProjectConfig, or the cast throws ClassCastException.
     */
    public Launcher2(ProjectFile projectFile) {
        super(projectFile, "launcher");
        // The title text equals DEFAULT_UNATTENDED_UPDATE_TITLE, so both constructors start from
        // the same values that writeChildren compares against.
        this.updateExecutionMode = DEFAULT_UPDATE_EXECUTION_MODE;
        this.unattendedUpdateTitle = "${i18n:updater.WindowTitle(\"${compiler:sys.fullName}\")}";
        this.initialize(new LauncherConfig(this, this, ((ProjectConfig)projectFile).getVariables(), this));
    }

    /**
     * Adopts settings built elsewhere as given, without rebinding their sources to this launcher,
     * and takes skipValidation from their launcher options; this is the only place that flag is
     * taken from the settings.
     */
    public Launcher2(ProjectFile projectFile, LauncherConfig launcherSettings) {
        super(projectFile, "launcher");
        this.updateExecutionMode = DEFAULT_UPDATE_EXECUTION_MODE;
        this.unattendedUpdateTitle = "${i18n:updater.WindowTitle(\"${compiler:sys.fullName}\")}";
        this.initialize(launcherSettings);
        this.skipValidation = launcherSettings.getLauncherOptions().isSkipValidation();
    }

    /**
     * Must run after the super constructor, because each content object is created with
     * getConfig().
     */
    private void initialize(LauncherConfig launcherSettings) {
        this.launcherSettings = launcherSettings;
        this.desktopFileContent = new TextContent(this.getConfig());
        this.serviceFileContent = new TextContent(this.getConfig());
        this.customScriptContent = new TextContent(this.getConfig());
        this.infoPlistContent = new TextContent(this.getConfig());
        this.vmOptionsFile = new VmOptionsFile(this.getConfig());
    }

    /**
     * Only delegates; setInternalName and copy both set ids through this method.
     */
    @Override
    public void setId(String id) {
        super.setId(id);
    }

    /**
     * Registers the listener on this object and on all five nested objects, so a change to any
     * nested setting reaches the same listener; removePropertyChangeListener must mirror this list
     * exactly, or a listener stays attached to a nested object.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        this.addChangeListener(l);
        this.launcherSettings.addChangeListener(l);
        this.desktopFileContent.addChangeListener(l);
        this.serviceFileContent.addChangeListener(l);
        this.customScriptContent.addChangeListener(l);
        this.infoPlistContent.addChangeListener(l);
        this.vmOptionsFile.addChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        // Detaches from the same six objects that addPropertyChangeListener registered with.
        this.removeChangeListener(l);
        this.launcherSettings.removeChangeListener(l);
        this.desktopFileContent.removeChangeListener(l);
        this.serviceFileContent.removeChangeListener(l);
        this.customScriptContent.removeChangeListener(l);
        this.infoPlistContent.removeChangeListener(l);
        this.vmOptionsFile.removeChangeListener(l);
    }

    @Override
    public void reset() {
        // Resets the base state first, then the four text contents and the vmoptions file.
        super.reset();
        this.desktopFileContent.reset();
        this.serviceFileContent.reset();
        this.customScriptContent.reset();
        this.infoPlistContent.reset();
        this.vmOptionsFile.reset();
    }

    @Override
    public File getFile() {
        // The file is the project config's file, the same one for every launcher that shares that
        // config.
        return this.getConfig().getFile();
    }

    /**
     * Set by the compiler on the launcher it generates for an installer application.
     */
    public void setInstallerApplication(ApplicationConfig installerApplication) {
        this.installerApplication = installerApplication;
    }

    public boolean isUninstaller() {
        // False when no installer application is set; otherwise true only when its id equals the
        // id of the UNINSTALL type.
        return installerApplication != null && ApplicationType.UNINSTALL.getId().equals(installerApplication.getId());
    }

    public boolean isInstallerApplication() {
        // Any installer application other than the uninstaller, so this and isUninstaller never
        // hold at once.
        return installerApplication != null && !isUninstaller();
    }

    /**
     * Launchers that the compiler generates: installers and installer applications.
     */
    public boolean isPredefined() {
        // True either for a compiler-set installer application or when the executable mode of the
        // settings is INSTALLER, even with no installer application set.
        return installerApplication != null || launcherSettings.getExecutableConfig().getMode() == ExecutableMode.INSTALLER;
    }

    public boolean isExternal() {
        return this.externalLauncher;
    }

    public void setExternal(boolean externalLauncher) {
        // Fires the change with the old and new value before storing the new one; the other
        // setters that fire changes follow the same order.
        this.firePropertyChange("external", this.externalLauncher, externalLauncher);
        this.externalLauncher = externalLauncher;
    }

    public boolean isInstalledAsService() {
        // An external launcher never counts as a service, even when its launcher entry is in
        // SERVICE mode.
        return !this.externalLauncher && this.launcherSettings.getLauncherEntry().getExecutableMode() == ExecutableMode.SERVICE;
    }

    public String getExternalFile(boolean resolveVariables) {
        // Passes the stored text through resolvePath with the given flag; setExternalFile stores
        // the raw value.
        return this.resolvePath(this.externalFile, resolveVariables);
    }

    public void setExternalFile(String externalFile) {
        this.firePropertyChange("externalFile", this.externalFile, externalFile);
        this.externalFile = externalFile;
    }

    public boolean isUseCustomMacosExecutableName() {
        return this.useCustomMacosExecutableName;
    }

    public void setUseCustomMacosExecutableName(boolean useCustomMacosExecutableName) {
        this.firePropertyChange("useCustomMacosExecutableName", this.useCustomMacosExecutableName, useCustomMacosExecutableName);
        this.useCustomMacosExecutableName = useCustomMacosExecutableName;
    }

    public String getCustomMacosExecutableName(boolean resolve) {
        // Uses one flag for both steps of resolveMacosExecutableName, so true both resolves the
        // path and decodes it through the project options.
        return this.resolveMacosExecutableName(resolve, resolve);
    }

    public String resolveMacosExecutableName(boolean simpleRuntime, boolean resolve) {
        // Runs resolvePath with simpleRuntime first and then, only when resolve is true, decodes
        // the result through the project options; with resolve false the decoding step is skipped.
        String s = this.resolvePath(this.customMacosExecutableName, simpleRuntime);
        if (resolve) {
            s = this.getConfig().getProjectOptions().decodeValue(s);
        }
        return s;
    }

    public void setCustomMacosExecutableName(String customMacosExecutableName) {
        this.firePropertyChange("customMacosExecutableName", this.customMacosExecutableName, customMacosExecutableName);
        this.customMacosExecutableName = customMacosExecutableName;
    }

    public boolean isUseJavaMinVersionOverride() {
        return this.useJavaMinVersionOverride;
    }

    public void setUseJavaMinVersionOverride(boolean useJavaMinVersionOverride) {
        this.firePropertyChange("useJavaMinVersionOverride", this.useJavaMinVersionOverride, useJavaMinVersionOverride);
        this.useJavaMinVersionOverride = useJavaMinVersionOverride;
    }

    public String getJavaMinVersionOverride(boolean simpleRuntime) {
        // Passes the stored override text through resolvePath; getMinVersion calls it with true
        // and the summary with false.
        return this.resolvePath(this.javaMinVersionOverride, simpleRuntime);
    }

    public void setJavaMinVersionOverride(String javaMinVersionOverride) {
        this.firePropertyChange("javaMinVersionOverride", this.javaMinVersionOverride, javaMinVersionOverride);
        this.javaMinVersionOverride = javaMinVersionOverride;
    }

    public boolean isUseJavaMaxVersionOverride() {
        return this.useJavaMaxVersionOverride;
    }

    public void setUseJavaMaxVersionOverride(boolean useJavaMaxVersionOverride) {
        this.firePropertyChange("useJavaMaxVersionOverride", this.useJavaMaxVersionOverride, useJavaMaxVersionOverride);
        this.useJavaMaxVersionOverride = useJavaMaxVersionOverride;
    }

    public String getJavaMaxVersionOverride(boolean simpleRuntime) {
        return this.resolvePath(this.javaMaxVersionOverride, simpleRuntime);
    }

    public void setJavaMaxVersionOverride(String javaMaxVersionOverride) {
        this.firePropertyChange("javaMaxVersionOverride", this.javaMaxVersionOverride, javaMaxVersionOverride);
        this.javaMaxVersionOverride = javaMaxVersionOverride;
    }

    public String getExecutableName(boolean displayedId, boolean simpleRuntime) {
        // The custom macOS name wins only when simpleRuntime is true and
        // useCustomMacosExecutableName is set; for example (true, true) with the flag on returns
        // the custom name resolved and decoded, while (true, false) returns the launcher entry's
        // executable name whatever the flag.
        if (simpleRuntime && this.useCustomMacosExecutableName) {
            return this.getCustomMacosExecutableName(displayedId);
        }
        return this.launcherSettings.getLauncherEntry().getExecutableName(displayedId);
    }

    public boolean isExcludeFromMenu() {
        return this.excludeFromMenu;
    }

    public void setExcludeFromMenu(boolean excludeFromMenu) {
        this.firePropertyChange("excludeFromMenu", this.excludeFromMenu, excludeFromMenu);
        this.excludeFromMenu = excludeFromMenu;
    }

    public String getUnixMode() {
        return this.unixMode;
    }

    public void setUnixMode(String unixMode) {
        this.firePropertyChange("unixMode", this.unixMode, unixMode);
        this.unixMode = unixMode;
    }

    public boolean isUnixAutoStart() {
        return this.unixAutoStart;
    }

    public void setUnixAutoStart(boolean unixAutoStart) {
        this.firePropertyChange("unixAutoStart", this.unixAutoStart, unixAutoStart);
        this.unixAutoStart = unixAutoStart;
    }

    public String getMenuName(boolean displayedId) {
        // An empty or blank stored name appears in the summary as integration with the default
        // name.
        return this.resolvePath(this.menuName, displayedId);
    }

    public void setMenuName(String menuName) {
        this.firePropertyChange("menuName", this.menuName, menuName);
        this.menuName = menuName;
    }

    public boolean isCustomMacBundleIdentifier() {
        return this.customMacBundleIdentifier;
    }

    public void setCustomMacBundleIdentifier(boolean customMacBundleIdentifier) {
        this.firePropertyChange("customMacBundleIdentifier", this.customMacBundleIdentifier, customMacBundleIdentifier);
        this.customMacBundleIdentifier = customMacBundleIdentifier;
    }

    public String getMacBundleIdentifier(boolean displayedId) {
        return this.resolvePath(this.macBundleIdentifier, displayedId);
    }

    public void setMacBundleIdentifier(String macBundleIdentifier) {
        this.firePropertyChange("macBundleIdentifier", this.macBundleIdentifier, macBundleIdentifier);
        this.macBundleIdentifier = macBundleIdentifier;
    }

    public LauncherConfigBase getExecutableSettings() {
        // Returns the live settings object, so changes made through it alter what this launcher
        // writes.
        return this.launcherSettings;
    }

    public String getIcnsFile(boolean displayedId) {
        return this.resolvePath(this.icnsFile, displayedId);
    }

    public void setIcnsFile(String icnsFile) {
        this.firePropertyChange("icnsFile", this.icnsFile, icnsFile);
        this.icnsFile = icnsFile;
    }

    public boolean isAddMacEntitlements() {
        return this.addMacEntitlements;
    }

    public void setAddMacEntitlements(boolean addMacEntitlements) {
        this.firePropertyChange("addMacEntitlements", this.addMacEntitlements, addMacEntitlements);
        this.addMacEntitlements = addMacEntitlements;
    }

    public String getMacEntitlementsFile(boolean displayedId) {
        // With displayedId true and entitlements off, an empty string stands in for the stored
        // path; with displayedId false the stored path comes back even when the flag is off.
        if (displayedId && !this.addMacEntitlements) {
            return "";
        }
        return this.resolvePath(this.macEntitlementsFile, displayedId);
    }

    public void setMacEntitlementsFile(String macEntitlementsFile) {
        this.firePropertyChange("macEntitlementsFile", this.macEntitlementsFile, macEntitlementsFile);
        this.macEntitlementsFile = macEntitlementsFile;
    }

    public boolean isAddMacApplicationCategory() {
        return this.addMacApplicationCategory;
    }

    public void setAddMacApplicationCategory(boolean addMacApplicationCategory) {
        this.firePropertyChange("addMacApplicationCategory", this.addMacApplicationCategory, addMacApplicationCategory);
        this.addMacApplicationCategory = addMacApplicationCategory;
    }

    public String getMacApplicationCategory(boolean displayedId) {
        // Same rule as getMacEntitlementsFile: empty only for a displayed value while the category
        // flag is off.
        if (displayedId && !this.addMacApplicationCategory) {
            return "";
        }
        return this.resolvePath(this.macApplicationCategory, displayedId);
    }

    public void setMacApplicationCategory(String macApplicationCategory) {
        this.firePropertyChange("macApplicationCategory", this.macApplicationCategory, macApplicationCategory);
        this.macApplicationCategory = macApplicationCategory;
    }

    public String getMacBundleBinary(boolean displayedId) {
        return this.resolvePath(this.macBundleBinary, displayedId);
    }

    public void setMacBundleBinary(String macBundleBinary) {
        this.firePropertyChange("macBundleBinary", this.macBundleBinary, macBundleBinary);
        this.macBundleBinary = macBundleBinary;
    }

    public boolean isSwtApp() {
        return this.swtApp;
    }

    public void setSwtApp(boolean swtApp) {
        this.firePropertyChange("swtApp", this.swtApp, swtApp);
        this.swtApp = swtApp;
    }

    public boolean isCheckUpdater() {
        return this.checkUpdater;
    }

    public void setCheckUpdater(boolean checkUpdater) {
        this.firePropertyChange("checkUpdater", this.checkUpdater, checkUpdater);
        this.checkUpdater = checkUpdater;
    }

    public ExecutionMode getUpdateExecutionMode() {
        return this.updateExecutionMode;
    }

    public void setUpdateExecutionMode(ExecutionMode updateExecutionMode) {
        this.firePropertyChange("updateExecutionMode", this.updateExecutionMode, updateExecutionMode);
        this.updateExecutionMode = updateExecutionMode;
    }

    public String getUnattendedUpdateTitle(boolean simpleRuntime) {
        return this.resolvePath(this.unattendedUpdateTitle, simpleRuntime);
    }

    public void setUnattendedUpdateTitle(String unattendedUpdateTitle) {
        this.firePropertyChange("unattendedUpdateTitle", this.unattendedUpdateTitle, unattendedUpdateTitle);
        this.unattendedUpdateTitle = unattendedUpdateTitle;
    }

    public String getFileset() {
        return this.fileset;
    }

    public void setFileset(String fileset) {
        this.firePropertyChange("fileset", this.fileset, fileset);
        this.fileset = fileset;
    }

    public List<File> getIconImageFiles() {
        // Returns a new list on each call, so changing it does not alter this launcher;
        // setIconImageFiles must be used to store changes.
        ArrayList<File> fileList = new ArrayList<File>(this.iconImageFiles.size());
        for (String pathString : this.iconImageFiles) {
            fileList.add(new File(pathString));
        }
        return fileList;
    }

    public void setIconImageFiles(List<File> iconImageFiles) {
        // Converts each File with getPath and fires the change with the old and new lists before
        // replacing the field, so the caller's list object is not kept.
        ArrayList<String> fileList = new ArrayList<String>(iconImageFiles.size());
        for (File file : iconImageFiles) {
            fileList.add(file.getPath());
        }
        this.firePropertyChange("iconImageFiles", this.iconImageFiles, fileList);
        this.iconImageFiles = fileList;
    }

    public List<ConfigSection> getMacAssociations() {
        // Returns the live list; readChildren clears and refills this same object, so a caller
        // holding it sees those changes.
        return this.macAssociations;
    }

    public <T extends ConfigSection> List<T> getMacAssociationsOfType(Class<T> clazz) {
        // Keeps list order and returns a new list; for example, FileAssociation.class yields only
        // the file associations and leaves out the URL handlers.
        return this.macAssociations.stream().filter(clazz::isInstance).map(clazz::cast).collect(Collectors.toList());
    }

    public void setMacAssociations(List<ConfigSection> macAssociations) {
        // Stores the given list itself and fires no change, so a later readChildren clears the
        // caller's list in place.
        this.macAssociations = macAssociations;
    }

    public TextContent getDesktopFileContent() {
        // The content getters return live objects that this launcher also serializes, resets and
        // listens to.
        return this.desktopFileContent;
    }

    public TextContent getServiceFileContent() {
        return this.serviceFileContent;
    }

    public TextContent getCustomScriptContent() {
        return this.customScriptContent;
    }

    public TextContent getInfoPlistContent() {
        return this.infoPlistContent;
    }

    public VmOptionsFile getVmOptionsFile() {
        return this.vmOptionsFile;
    }

    @Override
    protected void writeChildren(Element parent) {
        // Writes the attributes shared by both launcher kinds, then only the children of the
        // current kind; an external launcher writes none of the generated fields, and a generated
        // one does not write externalFile.
        super.writeChildren(parent);
        this.writeAttribute(parent, "external", this.externalLauncher, false);
        this.writeAttribute(parent, "excludeFromMenu", this.excludeFromMenu, false);
        this.writeAttribute(parent, "unixMode", this.unixMode, DEFAULT_UNIX_MODE);
        this.writeAttribute(parent, "unixAutoStart", this.unixAutoStart, true);
        this.writeString(parent, "menuName", this.menuName, DEFAULT_MENU_NAME);
        // External launchers keep only their file path and the .desktop content.
        if (this.externalLauncher) {
            this.writeAttribute(parent, "externalFile", this.externalFile, DEFAULT_EXTERNAL_FILE);
            this.writeTextContent(parent, "desktopFile", this.desktopFileContent);
        } else {
            // The nested settings write their own children into the same parent before this
            // launcher's generated fields.
            this.launcherSettings.writeElement(parent);
            this.writeString(parent, "icnsFile", this.icnsFile, DEFAULT_ICNS_FILE);
            this.writeAttribute(parent, "customMacBundleIdentifier", this.customMacBundleIdentifier, DEFAULT_CUSTOM_MAC_BUNDLE_IDENTIFIER);
            this.writeAttribute(parent, "macBundleIdentifier", this.macBundleIdentifier, DEFAULT_MAC_BUNDLE_IDENTIFIER);
            this.writeAttribute(parent, "swtApp", this.swtApp, DEFAULT_SWT_APP);
            this.writeAttribute(parent, "fileset", this.fileset, DEFAULT_FILESET);
            this.writeAttribute(parent, "macBundleBinary", this.macBundleBinary, DEFAULT_MAC_BUNDLE_BINARY);
            this.writeAttribute(parent, "addMacEntitlements", this.addMacEntitlements, DEFAULT_ADD_MAC_ENTITLEMENTS);
            this.writeString(parent, "macEntitlementsFile", this.macEntitlementsFile, DEFAULT_MAC_ENTITLEMENTS_FILE);
            this.writeAttribute(parent, "addMacApplicationCategory", this.addMacApplicationCategory, DEFAULT_ADD_MAC_APPLICATION_CATEGORY);
            this.writeAttribute(parent, "macApplicationCategory", this.macApplicationCategory, DEFAULT_MAC_APPLICATION_CATEGORY);
            this.writeAttribute(parent, "useCustomMacosExecutableName", this.useCustomMacosExecutableName, DEFAULT_USE_CUSTOM_MACOS_EXECUTABLE_NAME);
            this.writeAttribute(parent, "customMacosExecutableName", this.customMacosExecutableName, DEFAULT_CUSTOM_MACOS_EXECUTABLE_NAME);
            this.writeAttribute(parent, "useJavaMinVersionOverride", this.useJavaMinVersionOverride, DEFAULT_USE_JAVA_MIN_VERSION_OVERRIDE);
            this.writeAttribute(parent, "javaMinVersionOverride", this.javaMinVersionOverride, DEFAULT_JAVA_MIN_VERSION_OVERRIDE);
            this.writeAttribute(parent, "useJavaMaxVersionOverride", this.useJavaMaxVersionOverride, DEFAULT_USE_JAVA_MAX_VERSION_OVERRIDE);
            this.writeAttribute(parent, "javaMaxVersionOverride", this.javaMaxVersionOverride, DEFAULT_JAVA_MAX_VERSION_OVERRIDE);
            // checkUpdater is compared with a literal false, the same value as
            // DEFAULT_CHECK_UPDATER.
            this.writeAttribute(parent, "checkUpdater", this.checkUpdater, false);
            this.writeAttribute(parent, "updateExecutionMode", this.updateExecutionMode, DEFAULT_UPDATE_EXECUTION_MODE);
            this.writeAttribute(parent, "unattendedUpdateTitle", this.unattendedUpdateTitle, DEFAULT_UNATTENDED_UPDATE_TITLE);
            // Text contents go into their own named wrapper elements via writeTextContent, while
            // the vmoptions file writes itself straight into the parent, matching how readChildren
            // looks each of them up.
            this.writeTextContent(parent, "desktopFile", this.desktopFileContent);
            this.vmOptionsFile.writeElement(parent);
            this.writeTextContent(parent, "serviceFile", this.serviceFileContent);
            this.writeTextContent(parent, "customScript", this.customScriptContent);
            this.writeTextContent(parent, "infoPlist", this.infoPlistContent);
            // Each stored icon path becomes a "file" child with a "path" string; the wrapper is
            // built even for an empty list and handed to appendChild.
            Element iconImageFilesParent = new Element("iconImageFiles");
            for (String s : this.iconImageFiles) {
                Element child = new Element("file");
                this.writeString(child, "path", s);
                iconImageFilesParent.addContent(child);
            }
            Launcher2.appendChild(iconImageFilesParent, parent);
            // Each association writes its own element, whose name readChildren later uses to
            // choose between FileAssociation and UrlHandler.
            Element macStaticAssociationsParent = new Element("macStaticAssociations");
            for (ConfigSection section : this.macAssociations) {
                section.writeElement(macStaticAssociationsParent);
            }
            Launcher2.appendChild(macStaticAssociationsParent, parent);
        }
    }

    private void writeTextContent(Element parent, String name, TextContent content) {
        // Wraps the content in an element named after the section so readTextContent can find it
        // again by that name.
        Element contentParent = new Element(name);
        content.writeElement(contentParent);
        Launcher2.appendChild(contentParent, parent);
    }

    @Override
    protected void readChildren(Element parent) {
        // Mirrors writeChildren and passes each field's current value as the fallback, so a
        // missing attribute or child keeps what the field already holds.
        super.readChildren(parent);
        // Read before anything else because its value chooses which fields are read below.
        this.externalLauncher = this.readBoolean(parent, "external", this.externalLauncher);
        this.excludeFromMenu = this.readBoolean(parent, "excludeFromMenu", this.excludeFromMenu);
        this.unixMode = this.readString(parent, "unixMode", this.unixMode);
        this.unixAutoStart = this.readBoolean(parent, "unixAutoStart", this.unixAutoStart);
        this.menuName = this.readString(parent, "menuName", this.menuName);
        // Reading an external launcher leaves every generated field, launcherSettings included, at
        // its current value.
        if (this.externalLauncher) {
            this.externalFile = this.readString(parent, "externalFile", this.externalFile);
            this.readTextContent(parent, "desktopFile", this.desktopFileContent);
        } else {
            this.launcherSettings.readElement(parent);
            this.icnsFile = this.readString(parent, "icnsFile", this.icnsFile);
            this.customMacBundleIdentifier = this.readBoolean(parent, "customMacBundleIdentifier", this.customMacBundleIdentifier);
            this.macBundleIdentifier = this.readString(parent, "macBundleIdentifier", this.macBundleIdentifier);
            this.swtApp = this.readBoolean(parent, "swtApp", this.swtApp);
            this.fileset = this.readString(parent, "fileset", this.fileset);
            this.macBundleBinary = this.readString(parent, "macBundleBinary", this.macBundleBinary);
            this.addMacEntitlements = this.readBoolean(parent, "addMacEntitlements", this.addMacEntitlements);
            this.macEntitlementsFile = this.readString(parent, "macEntitlementsFile", this.macEntitlementsFile);
            this.addMacApplicationCategory = this.readBoolean(parent, "addMacApplicationCategory", this.addMacApplicationCategory);
            this.macApplicationCategory = this.readString(parent, "macApplicationCategory", this.macApplicationCategory);
            this.useCustomMacosExecutableName = this.readBoolean(parent, "useCustomMacosExecutableName", this.useCustomMacosExecutableName);
            this.customMacosExecutableName = this.readString(parent, "customMacosExecutableName", this.customMacosExecutableName);
            this.useJavaMinVersionOverride = this.readBoolean(parent, "useJavaMinVersionOverride", this.useJavaMinVersionOverride);
            this.javaMinVersionOverride = this.readString(parent, "javaMinVersionOverride", this.javaMinVersionOverride);
            this.useJavaMaxVersionOverride = this.readBoolean(parent, "useJavaMaxVersionOverride", this.useJavaMaxVersionOverride);
            this.javaMaxVersionOverride = this.readString(parent, "javaMaxVersionOverride", this.javaMaxVersionOverride);
            this.checkUpdater = this.readBoolean(parent, "checkUpdater", this.checkUpdater);
            this.updateExecutionMode = (ExecutionMode)this.readEnum(parent, "updateExecutionMode", this.updateExecutionMode);
            this.unattendedUpdateTitle = this.readString(parent, "unattendedUpdateTitle", this.unattendedUpdateTitle);
            this.vmOptionsFile.readElement(parent);
            this.readTextContent(parent, "desktopFile", this.desktopFileContent);
            this.readTextContent(parent, "serviceFile", this.serviceFileContent);
            this.readTextContent(parent, "customScript", this.customScriptContent);
            this.readTextContent(parent, "infoPlist", this.infoPlistContent);
            // Cleared first so reading twice does not append duplicates; when the element is
            // missing the list stays empty rather than keeping earlier paths.
            this.iconImageFiles.clear();
            Element iconImageFilesParent = parent.getChild("iconImageFiles");
            if (iconImageFilesParent != null) {
                for (Element child : iconImageFilesParent.getChildren("file")) {
                    // A "file" child without a path is skipped rather than stored as null.
                    String s = this.readString(child, "path", null);
                    if (s == null) continue;
                    this.iconImageFiles.add(s);
                }
            }
            // Same clear-then-fill rule as the icon list above.
            this.macAssociations.clear();
            Element macStaticAssociationsParent = parent.getChild("macStaticAssociations");
            if (macStaticAssociationsParent != null) {
                for (Element macStaticAssociationsChild : macStaticAssociationsParent.getChildren()) {
                    ConfigSection staticAssociation;
                    String name = macStaticAssociationsChild.getName();
                    // The child name picks the class; each new section is bound to this launcher's
                    // config before it reads its own element.
                    if (name.equals("fileAssociation")) {
                        staticAssociation = new FileAssociation(this.getConfig());
                    } else if (name.equals("urlHandler")) {
                        staticAssociation = new UrlHandler(this.getConfig());
                    } else {
                        // An unknown child is reported on standard error and skipped, and reading
                        // goes on with the next child.
                        System.err.println("Unknown entry type \"" + name + "\" for static association");
                        continue;
                    }
                    staticAssociation.readElement(macStaticAssociationsChild);
                    this.macAssociations.add(staticAssociation);
                }
            }
        }
    }

    private void readTextContent(Element parent, String name, TextContent content) {
        // A missing child leaves the content object unchanged, unlike the two lists above, which
        // are cleared.
        Element contentParent = parent.getChild(name);
        if (contentParent != null) {
            content.readElement(contentParent);
        }
    }

    @Override
    public ApplicationSettings getApplication() {
        // Clones the project templates on the first call and names the clone after this launcher,
        // with the name resolved; every later call returns that same clone.
        if (this.cachedDescriptor == null) {
            this.cachedDescriptor = (ApplicationSettings)this.getProjectConfig().getTemplates().clone();
            this.cachedDescriptor.setName(this.getName(true));
        }
        return this.cachedDescriptor;
    }

    /**
     * The version info of a launcher takes its company name from here (VersionInfo.getCompanyName).
     */
    @Override
    public String getPublisher(boolean resolve) {
        // Every launcher sharing these project templates reports the same publisher.
        return this.getProjectConfig().getTemplates().getPublisher(resolve);
    }

    /**
     * The version info of a launcher takes its product version from here.
     */
    @Override
    public String getVersion(boolean resolve) {
        return this.getProjectConfig().getTemplates().getVersion(resolve);
    }

    @Override
    public String getMinVersion() {
        VariableResolver options = this.getConfig().getProjectOptions();
        // a project option for this launcher takes precedence over the configured versions
        String excludedPath = "__internal.launcher." + this.getDisplayedId() + ".javaMinVersion";
        if (options.isExcludedPath(excludedPath)) {
            return options.getOverrideValue("", excludedPath);
        }
        // The second choice is this launcher's own override, resolved; only without it does the
        // project-wide minimum from the templates apply.
        if (this.isUseJavaMinVersionOverride()) {
            return this.getJavaMinVersionOverride(true);
        }
        return this.getProjectConfig().getTemplates().getJavaMinVersion(true);
    }

    @Override
    public boolean isVersionLocked() {
        // True only when the project options carry FORCE_MIN_JAVA_VERSION_PROPERTY and its
        // override value parses as true, ignoring case; an absent option or any other text gives
        // false.
        VariableResolver projectOptions = this.getConfig().getProjectOptions();
        if (projectOptions.isExcludedPath(FORCE_MIN_JAVA_VERSION_PROPERTY)) {
            return Boolean.parseBoolean(projectOptions.getOverrideValue("", FORCE_MIN_JAVA_VERSION_PROPERTY));
        }
        return false;
    }

    @Override
    public String getMaxVersion() {
        VariableResolver projectOptions = this.getConfig().getProjectOptions();
        // Same three-level precedence as getMinVersion, with the key ending in ".javaMaxVersion".
        String key = "__internal.launcher." + this.getDisplayedId() + ".javaMaxVersion";
        if (projectOptions.isExcludedPath(key)) {
            return projectOptions.getOverrideValue("", key);
        }
        if (this.isUseJavaMaxVersionOverride()) {
            return this.getJavaMaxVersionOverride(true);
        }
        return this.getProjectConfig().getTemplates().getJavaMaxVersion(true);
    }

    @Override
    public JreSearchSequence getJreSearchSequence() {
        // The search sequence and the beta VM setting come straight from the project templates, so
        // launchers sharing those templates share them too.
        return this.getProjectConfig().getTemplates().getRuntimeSettings();
    }

    @Override
    public boolean isAllowBetaVM() {
        return this.getProjectConfig().getTemplates().isAllowBetaVm();
    }

    @Override
    public boolean isJdkOnly() {
        // Reports false in every case.
        return false;
    }

    public Launcher2 copy(boolean forTemplate) {
        // The base copy leaves out the customized id; the content objects are then copied so the
        // copy and the original do not share them and edits to one stay out of the other.
        Launcher2 copiedLauncher = (Launcher2)super.copyWithoutCustomizedId();
        copiedLauncher.desktopFileContent = copiedLauncher.desktopFileContent.copy();
        copiedLauncher.serviceFileContent = copiedLauncher.serviceFileContent.copy();
        copiedLauncher.customScriptContent = copiedLauncher.customScriptContent.copy();
        copiedLauncher.infoPlistContent = copiedLauncher.infoPlistContent.copy();
        copiedLauncher.vmOptionsFile = copiedLauncher.vmOptionsFile.copy();
        // A new LauncherConfig is bound to the copy in every source role and then filled from this
        // launcher's settings, so the copy's nested settings refer to the copy rather than to this
        // launcher.
        copiedLauncher.launcherSettings = new LauncherConfig(copiedLauncher, copiedLauncher, this.getProjectConfig().getVariables(), copiedLauncher);
        copiedLauncher.launcherSettings.copyFrom(this.launcherSettings);
        // Only a non-template copy takes over this launcher's id and customized id; a template
        // copy keeps the id the base copy gave it.
        if (!forTemplate) {
            copiedLauncher.setId(this.getId());
            copiedLauncher.setCustomizedId(this.getCustomizedId());
        }
        return copiedLauncher;
    }

    public String getFullPath(boolean resolve) {
        // Always requests the prefix, passes no media set compiler and never uses the custom macOS
        // name, since overrideLaunch is false.
        return this.buildFullPath(resolve, null, true, false);
    }

    public String buildFullPath(boolean resolve, MediaSetCompiler mediaSetCompiler, boolean overrideExists, boolean overrideLaunch) {
        // overrideExists adds the external root prefix from ExecutableHelper, otherwise the prefix
        // is empty; overrideLaunch is passed on as simpleRuntime to getExecutableName.
        String externalRoot = overrideExists ? ExecutableHelper.getExternalRootPrefix(this, mediaSetCompiler) : "";
        // An external launcher's path is the prefix plus its external file; the launcher entry's
        // directory is ignored.
        if (this.externalLauncher) {
            return externalRoot + this.getExternalFile(resolve);
        }
        LauncherEntry launcherEntry = this.launcherSettings.getLauncherEntry();
        String dirPart = launcherEntry.getExecutableDir(resolve).trim();
        String executableName = this.getExecutableName(resolve, overrideLaunch);
        // For directory "bin" and name "myapp" the result is the prefix plus "bin/myapp", while a
        // blank directory or "." gives the prefix plus "myapp"; the emptiness test uses the
        // trimmed directory, while the join uses the directory as returned by a second call.
        if (dirPart.isEmpty() || dirPart.equals(".")) {
            return externalRoot + executableName;
        }
        return externalRoot + launcherEntry.getExecutableDir(resolve) + "/" + executableName;
    }

    @Override
    public void makeAllPathsRelative(File baseDir, File absFilePath) {
        // Rewrites each file reference this launcher owns with ProjectConfig.resolveReference
        // against the base directory and the absolute file path.
        this.externalFile = ProjectConfig.resolveReference(this.externalFile, baseDir, absFilePath);
        // ListIterator.set replaces each entry in place, keeping the list object and its order.
        ListIterator<String> iterator = this.iconImageFiles.listIterator();
        while (iterator.hasNext()) {
            String image = iterator.next();
            iterator.set(ProjectConfig.resolveReference(image, baseDir, absFilePath));
        }
        this.icnsFile = ProjectConfig.resolveReference(this.icnsFile, baseDir, absFilePath);
        this.macEntitlementsFile = ProjectConfig.resolveReference(this.macEntitlementsFile, baseDir, absFilePath);
        // Only file associations carry an icon to relocate; URL handlers are skipped.
        for (ConfigSection configSection : this.macAssociations) {
            if (!(configSection instanceof FileAssociation)) continue;
            ((FileAssociation)configSection).relocateIconFile(baseDir, absFilePath);
        }
        // The splash bitmap and the launcher icon are read with false and written back through
        // their setters after rewriting.
        SplashScreenConfig splashScreenSettings = this.launcherSettings.getSplashScreen();
        splashScreenSettings.setBitmapFile(ProjectConfig.resolveReference(splashScreenSettings.getBitmapFile(false), baseDir, absFilePath));
        LauncherEntry launcherEntry = this.launcherSettings.getLauncherEntry();
        launcherEntry.setIconFile(ProjectConfig.resolveReference(launcherEntry.getIconFile(false), baseDir, absFilePath));
    }

    public boolean isSkipValidation() {
        // Not written to XML; the second constructor takes it from the launcher options, otherwise
        // it starts false.
        return this.skipValidation;
    }

    public void setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
    }

    /**
     * The id of a launcher that the compiler makes, such as "installer" for the launcher of a
     * Unix installer, in place of a generated one.
     */
    public void setInternalName(String internalName) {
        setId(internalName);
    }

    public boolean isOverwriteExisting() {
        // Not written to XML and starts false.
        return this.overwriteExisting;
    }

    public void setOverwriteExisting(boolean overwriteExisting) {
        this.overwriteExisting = overwriteExisting;
    }

    @Override
    public void writeSummary(PrintWriter pw, ProjectContext contextProvider) {
        // Produces HTML: the external summary is a short list, the generated one has four
        // sections.
        if (this.externalLauncher) {
            this.writeExternalSummary(pw);
        } else {
            this.writeGeneratedSummary(pw);
        }
    }

    private void writeExternalSummary(PrintWriter pw) {
        // Each entry is a TableWriter label followed by its value and a closing list item tag; the
        // external file path is escaped, while the Unix mode is printed as stored.
        pw.print("<ol>\n");
        pw.print(TableWriter.label("Launcher type:"));
        pw.print("<b>external launcher</b>");
        pw.print("</li>");
        pw.print(TableWriter.label("Executable:"));
        pw.print(HtmlUtil.escape(this.externalFile));
        pw.print("</li>");
        pw.print(TableWriter.label("Unix mode:"));
        pw.print(this.unixMode);
        pw.print("</li>");
        pw.print(TableWriter.label("Menu integration:"));
        pw.print(this.getMenuIntegrationText());
        pw.print("</li>");
        this.writeSection(pw, "Additional content for .desktop file:", this.desktopFileContent);
        pw.print("</ol>\n");
    }

    private String getMenuIntegrationText() {
        String menuIntegrationText = TableWriter.formatBoolean(!this.excludeFromMenu);
        // For excludeFromMenu false and menuName "Tools" the text is the formatted true followed
        // by " integrate with name '<b>Tools</b>'"; a blank or whitespace-only name gives "
        // integrate with default name", and an excluded launcher gets the formatted false with "
        // no menu integration".
        menuIntegrationText = this.excludeFromMenu ? menuIntegrationText + " no menu integration" : (!this.menuName.trim().isEmpty() ? menuIntegrationText + " integrate with name '<b>" + HtmlUtil.escape(this.menuName) + "</b>'" : menuIntegrationText + " integrate with default name");
        return menuIntegrationText;
    }

    private void writeGeneratedSummary(PrintWriter pw) {
        // Sections appear in a fixed order: executable, icon, Java invocation, splash screen.
        pw.print("<ol>\n");
        pw.print(TableWriter.label("Launcher type:"));
        pw.print("<b>generated launcher</b>");
        pw.print("</li>");
        this.writeExecutableSummary(pw);
        this.writeIconSummary(pw);
        this.writeJavaSummary(pw);
        this.writeSplashSummary(pw);
        pw.print("</ol>\n");
    }

    private void writeExecutableSummary(PrintWriter pw) {
        String swtAppText;
        pw.print(TableWriter.label("Executable info:"));
        LauncherEntry launcherEntry = this.launcherSettings.getLauncherEntry();
        ExecutableMode executableMode = launcherEntry.getExecutableMode();
        String executableInfoText = executableMode.toString();
        // Only GUI launchers report the SWT flag; every other mode shows "n/a".
        if (executableMode == ExecutableMode.GUI) {
            swtAppText = TableWriter.formatBoolean(this.swtApp);
        } else {
            swtAppText = "n/a";
        }
        // Shows the escaped working directory when the launcher changes into one, else the
        // formatted false.
        String changeDirText = launcherEntry.isChangeWorkingDirectory() ? HtmlUtil.escape(launcherEntry.getWorkingDirectory(false)) : TableWriter.formatBoolean(false);
        TableWriter.writeTable(pw, new String[][]{{"Executable type", executableInfoText}, {"Uses SWT", swtAppText}, {"Executable name", HtmlUtil.escape(launcherEntry.getExecutableName(false))}, {"File set", HtmlUtil.escape(this.getProjectConfig().getFileSettings().describeFileSet(this.fileset))}, {"Directory", HtmlUtil.escape(launcherEntry.getExecutableDir(false))}, {"Allow single instance only", TableWriter.formatBoolean(launcherEntry.isSingleInstance())}, {"Fail on exception in main thread", TableWriter.formatBoolean(launcherEntry.isFailOnStderrOutput())}, {"Change working directory to", changeDirText}});
        pw.print("<br />");
        // Opens a nested list that the last lines of this method close, together with the list
        // item opened by the label above.
        pw.print("<ul>\n");
        pw.print(TableWriter.label("<b>Redirection:</b>"));
        ArrayList<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[]{"Redirect stderr", TableWriter.formatBoolean(launcherEntry.isRedirectStderr())});
        // The file and mode rows appear only when the stream is redirected; stdout below follows
        // the same rule.
        if (launcherEntry.isRedirectStderr()) {
            rows.add(new String[]{"File for stderr", HtmlUtil.escape(launcherEntry.getStderrFile(false))});
            rows.add(new String[]{"Redirection mode for stderr", HtmlUtil.escape(launcherEntry.getStderrMode().toString())});
        }
        rows.add(new String[]{"Redirect stdout", TableWriter.formatBoolean(launcherEntry.isRedirectStdout())});
        if (launcherEntry.isRedirectStdout()) {
            rows.add(new String[]{"File for stdout", HtmlUtil.escape(launcherEntry.getStdoutFile(false))});
            rows.add(new String[]{"Redirection mode for stdout", HtmlUtil.escape(launcherEntry.getStdoutMode().toString())});
        }
        TableWriter.writeTable(pw, rows);
        pw.print("</li>");
        pw.print(TableWriter.label("<b>Windows version info:</b>"));
        rows = new ArrayList<String[]>();
        VersionInfo versionInfo = launcherEntry.getVersionInfo();
        rows.add(new String[]{"Generate version info resource", TableWriter.formatBoolean(versionInfo.isIncluded())});
        if (versionInfo.isIncluded()) {
            // A blank file version gets no row at all.
            if (!versionInfo.getFileVersion(false).trim().isEmpty()) {
                rows.add(new String[]{"File version", versionInfo.getFileVersion(false)});
            }
            rows.add(new String[]{"Internal name", versionInfo.getInternalName(false)});
            rows.add(new String[]{"File description", versionInfo.getFileDescription(false)});
            rows.add(new String[]{"Legal copyright", versionInfo.getLegalCopyright(false)});
        }
        TableWriter.writeTable(pw, rows);
        pw.print("</li>");
        pw.print(TableWriter.label("<b>Windows manifest options:</b>"));
        TableWriter.writeTable(pw, new String[][]{{"Execution level", launcherEntry.getExecutionLevel().toString()}, {"DPI awareness", launcherEntry.getDpiAware().toString()}});
        pw.print("</li>");
        pw.print(TableWriter.label("<b>Generated vmoptions file:</b>"));
        rows = new ArrayList<String[]>();
        String vmoptionsMode = this.vmOptionsFile.getMode().toString();
        // In CONTENT mode the escaped vmoptions text follows the mode name after a line break.
        if (this.vmOptionsFile.getMode() == VmOptionsFileMode.CONTENT) {
            vmoptionsMode = vmoptionsMode + "<br/> " + HtmlUtil.escape(this.vmOptionsFile.getContent(false));
        }
        rows.add(new String[]{".vmoptions file mode", vmoptionsMode});
        // The overwrite and file mode rows are left out when the mode is NONE.
        if (this.vmOptionsFile.getMode() != VmOptionsFileMode.NONE) {
            rows.add(new String[]{"Overwrite mode", this.vmOptionsFile.getOverwriteMode().toString()});
            rows.add(new String[]{"File mode", this.vmOptionsFile.getFileMode()});
        }
        TableWriter.writeTable(pw, rows);
        pw.print("</li>");
        this.writeSection(pw, "Additional content for .desktop file", this.desktopFileContent);
        this.writeSection(pw, "Options for service launchers", this.serviceFileContent);
        this.writeSection(pw, "Unix launcher script", this.customScriptContent);
        this.writeSection(pw, "macOS Info.plist fragment", this.infoPlistContent);
        pw.print(TableWriter.label("<b>macOS compile-time file associations and URL handlers:</b>"));
        // The label is always printed; the nested list appears only when associations exist, and
        // each association prints its own summary.
        if (!this.macAssociations.isEmpty()) {
            pw.print("<ul>\n");
            for (ConfigSection association : this.macAssociations) {
                pw.print("<li>");
                if (association instanceof FileAssociation) {
                    ((FileAssociation)association).printSummary(pw);
                } else if (association instanceof UrlHandler) {
                    ((UrlHandler)association).printSummary(pw);
                }
                pw.print("</li>");
            }
            pw.print("</ul>\n");
        }
        pw.print("</li>");
        pw.print(TableWriter.label("<b>Other macOS options:</b>"));
        // Each macOS option shows its stored value when its flag is on, else the formatted false.
        TableWriter.writeTable(pw, new String[][]{{"Custom bundle identifier", this.customMacBundleIdentifier ? this.macBundleIdentifier : TableWriter.formatBoolean(false)}, {"Entitlements file", this.addMacEntitlements ? this.macEntitlementsFile : TableWriter.formatBoolean(false)}, {"Application category", this.addMacApplicationCategory ? this.macApplicationCategory : TableWriter.formatBoolean(false)}});
        pw.print("</li>");
        pw.print(TableWriter.label("<b>Menu integration:</b>"));
        pw.print(this.getMenuIntegrationText());
        pw.print("</li>");
        pw.print("</ul>\n");
        pw.print("</li>");
    }

    private void writeSection(PrintWriter pw, String heading, TextContent content) {
        // Prints the content's text value as returned, after a bold label built from the heading.
        pw.print(TableWriter.label("<b>" + heading + ":</b>"));
        pw.print(content.getTextValue());
        pw.print("</li>");
    }

    private void writeIconSummary(PrintWriter pw) {
        pw.print(TableWriter.label("Icon:"));
        LauncherEntry executableSettings = this.launcherSettings.getLauncherEntry();
        ArrayList<String[]> rows = new ArrayList<String[]>();
        // LauncherIconPage builds the rows from the icon flag, the PNG path list, the launcher
        // entry's icon file and the icns file.
        LauncherIconPage.addSummaryEntries(rows, executableSettings.isIconSet(), "Add icon to launcher", this.iconImageFiles, executableSettings.getIconFile(false), this.icnsFile);
        TableWriter.writeTable(pw, rows);
        pw.print("</li>");
    }

    private void writeJavaSummary(PrintWriter pw) {
        pw.print(TableWriter.label("Java invocation:"));
        JavaLauncherConfig javaSettings = this.launcherSettings.getJavaLauncherConfig();
        // The fixed rows are copied into an ArrayList so the optional version row and the later
        // rows can be added after them.
        ArrayList<String[]> rows = new ArrayList<String[]>(Arrays.asList(new String[][]{{"Main class", HtmlUtil.escape(javaSettings.getMainClass(false))}, {"VM parameters", HtmlUtil.escape(javaSettings.getVmParameters(false))}}));
        String versionOptionsHtml = this.getVersionOptionsHtml();
        // The version-specific row appears only when getVersionOptionsHtml found entries.
        if (versionOptionsHtml != null) {
            rows.add(new String[]{"Version-specific VM parameters", versionOptionsHtml});
        }
        rows.addAll(Arrays.asList(new String[][]{{"Arguments", HtmlUtil.escape(javaSettings.getArguments(false))}, {"Allow VM passthrough parameters", TableWriter.formatBoolean(javaSettings.isAllowVMPassthroughParameters())}, {"Class path", this.getClassPathHtml()}}));
        TableWriter.writeTable(pw, rows);
        pw.print("<ul>\n");
        pw.print(TableWriter.label("<b>Native libraries:</b>"));
        // Keeps the default renderer's text and selection handling and sets the native library
        // icon on every entry.
        DefaultListCellRenderer cellRenderer = new DefaultListCellRenderer(){

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                this.setIcon(Icons.NATIVE_LIBRARY);
                return this;
            }
        };
        TableWriter.writeList(pw, javaSettings.getNativeLibraryDirectories().getDirectories(false), cellRenderer);
        pw.print("</li>");
        pw.print(TableWriter.label("<b>Preferred VM:</b>"));
        String preferredVMText = javaSettings.getPreferredVM();
        // A blank preferred VM is shown as "(default)".
        if (preferredVMText.trim().isEmpty()) {
            pw.print("(default)");
        } else {
            pw.print(preferredVMText);
        }
        pw.print("</li>");
        // Override rows appear only when their flags are on, and show the stored text passed
        // through resolvePath with false.
        if (this.isUseJavaMinVersionOverride()) {
            pw.print(TableWriter.label("<b>Overridden Java minimum version:</b>"));
            pw.print(this.getJavaMinVersionOverride(false));
            pw.print("</li>");
        }
        if (this.isUseJavaMaxVersionOverride()) {
            pw.print(TableWriter.label("<b>Overridden Java maximum version:</b>"));
            pw.print(this.getJavaMaxVersionOverride(false));
            pw.print("</li>");
        }
        pw.print("</ul>\n");
        pw.print("</li>");
    }

    private String getVersionOptionsHtml() {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        List<JvmOption> entries = this.launcherSettings.getJavaLauncherConfig().getVmOptions().getVmOptions();
        // Returns null for an empty option list so writeJavaSummary leaves out the row; otherwise
        // there is one list item per option, showing its Java version, a colon and its line.
        if (entries.isEmpty()) {
            return null;
        }
        writer.print("<ul>\n");
        for (JvmOption javaVersionOptions : entries) {
            writer.print("<li>");
            writer.print(javaVersionOptions.getJavaVersion(false));
            writer.println(": ");
            writer.println(javaVersionOptions.getLine(false));
            writer.print("</li>");
        }
        writer.print("</ul>\n");
        writer.flush();
        return sw.toString();
    }

    private String getClassPathHtml() {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        // Renders the expanded class path entries with the path entry renderer into a string
        // buffer, which is flushed before it is read.
        TableWriter.writeList(writer, this.launcherSettings.getJavaLauncherConfig().getClassPath().getExpandedEntries(false), new PathEntryPanel.Renderer());
        writer.flush();
        return sw.toString();
    }

    private void writeSplashSummary(PrintWriter pw) {
        pw.print(TableWriter.label("Splash screen:"));
        SplashScreenConfig splash = this.launcherSettings.getSplashScreen();
        ArrayList<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[]{"Show splash screen", TableWriter.formatBoolean(splash.isShow())});
        // The image and text line rows appear only when the splash screen is shown.
        if (splash.isShow()) {
            rows.add(new String[]{"Image file", HtmlUtil.escape(splash.getBitmapFile(false))});
            rows.add(new String[]{"Show text lines", TableWriter.formatBoolean(splash.isTextOverlay())});
            rows.add(new String[]{"Status line", this.formatSplashText(splash.getStatusLine())});
            rows.add(new String[]{"Version line", this.formatSplashText(splash.getVersionLine())});
        }
        TableWriter.writeTable(pw, rows);
        pw.print("</li>");
    }

    private String formatSplashText(SplashText text) {
        // For text "Loading" at x=20, y=30, 12 points and bold, the result is "'Loading'<br />at
        // x=20, y=30<br />12 points, bold, color (" followed by the font color as printed and ")".
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print("'");
        pw.print(HtmlUtil.escape(text.getText(false)));
        pw.print("'<br />");
        pw.print("at x=");
        pw.print(text.getX());
        pw.print(", y=");
        pw.print(text.getY());
        pw.print("<br />");
        pw.print(text.getFontSize());
        pw.print(" points, ");
        if (text.isBold()) {
            pw.print("bold");
        } else {
            pw.print("regular");
        }
        pw.print(", color (");
        pw.print(text.getFontColor());
        pw.print(")");
        pw.flush();
        return sw.toString();
    }

    private ProjectConfig getProjectConfig() {
        // Casts the config; every project lookup in this class goes through here, and the first
        // constructor makes the same assumption about its argument.
        return (ProjectConfig)this.getConfig();
    }
}
