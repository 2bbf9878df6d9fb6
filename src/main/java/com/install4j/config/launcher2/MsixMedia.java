/*
 * Describes a Windows MSIX media set: package identity and version, Store-submission settings,
 * Windows version bounds, .appinstaller update options, icon and App Installer color
 * customizations, and three lists of PATH aliases, service entries and launcher associations. Each
 * scalar setter fires a property-change event carrying the old and new value and then stores the
 * new value. The three lists are exposed live and are changed in place without events.
 * writeChildren and readChildren move all of this to and from one JDOM element after the base
 * class has handled its own part, and they nest each list under its own wrapper element only when
 * the list is non-empty.
 */
package com.install4j.config.launcher2;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.windows.MsixCompiler;
import com.install4j.config.media.AbstractMediaSet;
import com.install4j.config.media.ArchitectureAware;
import com.install4j.dsl.annotations.ExecutableArchitecture;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.installer.MediaPlatformType;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Windows MSIX media set. Produces a signed .msix package — there is no
 * install4j installer wizard for MSIX: Windows itself installs and
 * uninstalls based on the package and its optional .appinstaller.
 */
@XsdComplexType
public class MsixMedia extends AbstractMediaSet implements ArchitectureAware {

    /**
     * Also passed to the base constructor in the constructor below, which ties this media set to
     * its XML element name.
     */
    @XsdElementName
    @XsdDoc("Windows MSIX media set: produces a signed .msix package. Deployed by Windows; no install4j installer wizard runs.")
    public static final String ELEMENT_NAME = "msix";

    /**
     * Initial display name that initDefaults assigns to a new media set.
     */
    private static final String DISPLAY_NAME = "Windows MSIX";

    @XsdDoc("Identity Name in the package manifest. Empty falls back to a sanitized form of ${compiler:sys.shortName}.")
    public static final String PACKAGE_IDENTITY_NAME = "packageIdentityName";

    @XsdDoc("Identity Version in a.b.c.d form. Empty pads the project version to four parts.")
    public static final String PACKAGE_VERSION = "packageVersion";

    @XsdDoc("When true, the package is built for Microsoft Store submission: Identity/@Publisher is set to storePublisherId instead of being derived from the signing certificate, and the package is left unsigned so the Store signs it on upload.")
    public static final String CREATE_FOR_STORE = "createForStore";

    @XsdDoc("The Package/Identity/Publisher value assigned by Partner Center, e.g. CN=ABCDEF12-3456-7890-ABCD-EF1234567890. Used (and required) only when createForStore is true.")
    public static final String STORE_PUBLISHER_ID = "storePublisherId";

    @XsdDoc("Id of the launcher to register as a windows.startupTask — auto-launches when the user logs in. Empty: no startup task. The user can disable it later via Settings > Apps > Startup.")
    public static final String STARTUP_LAUNCHER_ID = "startupLauncherId";

    @XsdDoc("Dependencies/TargetDeviceFamily @MinVersion. Default 10.0.17763.0 (Windows 10 1809, MSIX baseline).")
    public static final String MIN_WINDOWS_VERSION = "minWindowsVersion";

    @XsdDoc("Dependencies/TargetDeviceFamily @MaxVersionTested.")
    public static final String MAX_WINDOWS_VERSION_TESTED = "maxWindowsVersionTested";

    @XsdDoc("Public URL where the .appinstaller will be hosted. Empty: no .appinstaller is generated. The .msix referenced inside the .appinstaller is assumed to live at the same directory under its compiled filename.")
    public static final String APP_INSTALLER_URL = "appInstallerUrl";

    @XsdDoc("OnLaunch/@HoursBetweenUpdateChecks. 0-255, default 24.")
    public static final String UPDATE_CHECK_HOURS = "updateCheckHours";

    @XsdDoc("OnLaunch/@ShowPrompt: when true, App Installer prompts the user before applying an update. When false, updates install silently.")
    public static final String SHOW_UPDATE_PROMPT = "showUpdatePrompt";

    @XsdDoc("Emit AutomaticBackgroundTask: when true, Windows checks for updates in the background even when the app is not running.")
    public static final String AUTOMATIC_BACKGROUND_UPDATES = "automaticBackgroundUpdates";

    @XsdDoc("OnLaunch/@UpdateBlocksActivation: when true, the app is held off until an available update is applied. When false (the default), launches proceed against the currently-installed version while the update downloads in the background.")
    public static final String UPDATE_BLOCKS_ACTIVATION = "updateBlocksActivation";

    @XsdDoc("Emit ForceUpdateFromAnyVersion: when true, the .appinstaller's package replaces the installed package even when the installed version is newer (e.g. for shipping a rollback). Default false.")
    public static final String FORCE_UPDATE_FROM_ANY_VERSION = "forceUpdateFromAnyVersion";

    @XsdDoc("When true, packageIconImageFile drives the package's Store / Apps&features logo and all tile assets. When false, install4j's standard icon is used.")
    public static final String CUSTOMIZE_PACKAGE_ICON = "customizePackageIcon";

    @XsdDoc("Single high-resolution PNG used for the package-level Properties/Logo and as the source for every generated tile. Recommended 310×310 (matches the largest Windows tile size) or 620×620 for Retina-grade downscaling.")
    public static final String PACKAGE_ICON_IMAGE_FILE = "packageIconImageFile";

    @XsdDoc("When true, ships an MSIXAppInstallerData.xml customization that sets the App Installer dialog background to appInstallerBackgroundColor.")
    public static final String CUSTOMIZE_APP_INSTALLER_BACKGROUND_COLOR = "customizeAppInstallerBackgroundColor";

    @XsdDoc("Hex color (#RRGGBB) for the App Installer dialog background, written into <UX BackgroundColor=...> in MSIXAppInstallerData.xml. Used only when customizeAppInstallerBackgroundColor is true.")
    public static final String APP_INSTALLER_BACKGROUND_COLOR = "appInstallerBackgroundColor";

    @XsdDoc("Launcher / installer-application ids exposed on PATH via windows.appExecutionAlias. The alias name is the launcher's executable filename, e.g. mytool.exe — users invoke it from a shell as 'mytool'.")
    public static final String PATH_ALIASES = "pathAliases";

    /**
     * Element name for each alias entry inside the pathAliases wrapper; the launcher id goes in
     * its id attribute.
     */
    private static final String PATH_ALIAS = "pathAlias";

    @XsdDoc("Service launchers included in the manifest as <uap5:Extension Category=\"windows.service\">. Each entry references a service-mode launcher by id and configures its startup type, account, and dependencies.")
    public static final String SERVICES = "services";

    @XsdDoc("File-type associations and URL-scheme handlers emitted into the manifest. Each entry binds an extension or scheme to one launcher via its id.")
    public static final String ASSOCIATIONS = "associations";

    /**
     * These constants serve as the initial field values and as the defaults passed to the
     * write*Attribute calls. readChildren does not use them; it falls back to the current field
     * values instead.
     */
    private static final String DEFAULT_PACKAGE_IDENTITY_NAME = "";
    private static final String DEFAULT_PACKAGE_VERSION = "";
    private static final boolean DEFAULT_CREATE_FOR_STORE = false;
    private static final String DEFAULT_STORE_PUBLISHER_ID = "";
    private static final String DEFAULT_STARTUP_LAUNCHER_ID = "";
    private static final String DEFAULT_MIN_WINDOWS_VERSION = "10.0.17763.0";
    private static final String DEFAULT_MAX_WINDOWS_VERSION_TESTED = "10.0.22621.0";
    private static final String DEFAULT_APP_INSTALLER_URL = "";
    private static final int DEFAULT_UPDATE_CHECK_HOURS = 24;
    private static final boolean DEFAULT_SHOW_UPDATE_PROMPT = false;
    private static final boolean DEFAULT_AUTOMATIC_BACKGROUND_UPDATES = false;
    private static final boolean DEFAULT_UPDATE_BLOCKS_ACTIVATION = false;
    private static final boolean DEFAULT_FORCE_UPDATE_FROM_ANY_VERSION = false;
    private static final boolean DEFAULT_CUSTOMIZE_PACKAGE_ICON = false;

    private static final boolean DEFAULT_CUSTOMIZE_APP_INSTALLER_BACKGROUND_COLOR = false;
    /**
     * Used only when customizeAppInstallerBackgroundColor is true, but it is stored and written
     * whatever that flag is.
     */
    private static final String DEFAULT_APP_INSTALLER_BACKGROUND_COLOR = "#1F1F1F";

    /**
     * Has no DEFAULT constant; it is written through writeEnumValue without a default value and
     * read back through readArchitecture.
     */
    private ExecutableArchitecture architecture = ExecutableArchitecture.X86_64;
    private String packageIdentityName = DEFAULT_PACKAGE_IDENTITY_NAME;
    private String packageVersion = DEFAULT_PACKAGE_VERSION;
    private boolean createForStore = DEFAULT_CREATE_FOR_STORE;
    private String storePublisherId = DEFAULT_STORE_PUBLISHER_ID;
    private String startupLauncherId = DEFAULT_STARTUP_LAUNCHER_ID;
    private String minWindowsVersion = DEFAULT_MIN_WINDOWS_VERSION;
    private String maxWindowsVersionTested = DEFAULT_MAX_WINDOWS_VERSION_TESTED;
    private String appInstallerUrl = DEFAULT_APP_INSTALLER_URL;
    private int updateCheckHours = DEFAULT_UPDATE_CHECK_HOURS;
    private boolean showUpdatePrompt = DEFAULT_SHOW_UPDATE_PROMPT;
    private boolean automaticBackgroundUpdates = DEFAULT_AUTOMATIC_BACKGROUND_UPDATES;
    private boolean updateBlocksActivation = DEFAULT_UPDATE_BLOCKS_ACTIVATION;
    private boolean forceUpdateFromAnyVersion = DEFAULT_FORCE_UPDATE_FROM_ANY_VERSION;
    private boolean customizePackageIcon = DEFAULT_CUSTOMIZE_PACKAGE_ICON;
    /**
     * The empty initial value matches the "" default that writePathAttribute receives in
     * writeChildren.
     */
    private String packageIconImageFile = "";

    private boolean customizeAppInstallerBackgroundColor = DEFAULT_CUSTOMIZE_APP_INSTALLER_BACKGROUND_COLOR;
    private String appInstallerBackgroundColor = DEFAULT_APP_INSTALLER_BACKGROUND_COLOR;
    /**
     * All three lists are created once here. readChildren clears and refills these same objects,
     * so a reference taken from a getter before a read sees the reloaded content afterwards.
     * associations is the exception, because setAssociations can swap in another list.
     */
    private List<String> pathAliases = new ArrayList<>();
    private List<ServiceEntry> services = new ArrayList<>();
    private List<LauncherAssociation> associations = new ArrayList<>();

    public MsixMedia(ProjectFile projectFile) {
        super(projectFile, ELEMENT_NAME);
    }

    @Override
    public void initDefaults() {
        // Only the display name is set here; every other field already has its default from its
        // initializer.
        setName(DISPLAY_NAME);
    }

    @Override
    public MediaPlatformType getPlatformType() {
        return MediaPlatformType.WINDOWS;
    }

    @Override
    public boolean hasInstallerWizard() {
        // No installer wizard for MSIX — Windows itself installs the package.
        return false;
    }

    @Override
    public MediaSetCompiler createCompiler(MediaBuilder mediaBuilder) {
        // Creates a new compiler on each call, bound to this media set and the given builder.
        return new MsixCompiler(this, mediaBuilder);
    }

    @Override
    public ExecutableArchitecture getArchitecture() {
        return architecture;
    }

    @Override
    public void setArchitecture(ExecutableArchitecture architecture) {
        // The event receives the still-unchanged field as the old value, which is why the
        // assignment follows it. The same order is used by every setter below.
        firePropertyChange("architecture", this.architecture, architecture);
        this.architecture = architecture;
    }

    /**
     * Only packageIdentityName, packageVersion, storePublisherId and appInstallerUrl have
     * resolving getters. The other string settings are returned exactly as stored.
     */
    public String getPackageIdentityName(boolean resolve) {
        return resolvePath(packageIdentityName, resolve);
    }

    public void setPackageIdentityName(String packageIdentityName) {
        firePropertyChange(PACKAGE_IDENTITY_NAME, this.packageIdentityName, packageIdentityName);
        this.packageIdentityName = packageIdentityName;
    }

    public String getPackageVersion(boolean resolve) {
        return resolvePath(packageVersion, resolve);
    }

    public void setPackageVersion(String packageVersion) {
        firePropertyChange(PACKAGE_VERSION, this.packageVersion, packageVersion);
        this.packageVersion = packageVersion;
    }

    public boolean isCreateForStore() {
        return createForStore;
    }

    public void setCreateForStore(boolean createForStore) {
        firePropertyChange(CREATE_FOR_STORE, this.createForStore, createForStore);
        this.createForStore = createForStore;
    }

    public String getStorePublisherId(boolean resolve) {
        return resolvePath(storePublisherId, resolve);
    }

    public void setStorePublisherId(String storePublisherId) {
        firePropertyChange(STORE_PUBLISHER_ID, this.storePublisherId, storePublisherId);
        this.storePublisherId = storePublisherId;
    }

    /** Launcher id to register as a windows.startupTask, or empty for none. */
    public String getStartupLauncherId() {
        return startupLauncherId;
    }

    public void setStartupLauncherId(String startupLauncherId) {
        firePropertyChange(STARTUP_LAUNCHER_ID, this.startupLauncherId, startupLauncherId);
        this.startupLauncherId = startupLauncherId;
    }

    public String getMinWindowsVersion() {
        return minWindowsVersion;
    }

    public void setMinWindowsVersion(String minWindowsVersion) {
        firePropertyChange(MIN_WINDOWS_VERSION, this.minWindowsVersion, minWindowsVersion);
        this.minWindowsVersion = minWindowsVersion;
    }

    public String getMaxWindowsVersionTested() {
        return maxWindowsVersionTested;
    }

    public void setMaxWindowsVersionTested(String maxWindowsVersionTested) {
        firePropertyChange(MAX_WINDOWS_VERSION_TESTED, this.maxWindowsVersionTested, maxWindowsVersionTested);
        this.maxWindowsVersionTested = maxWindowsVersionTested;
    }

    public String getAppInstallerUrl(boolean resolve) {
        return resolvePath(appInstallerUrl, resolve);
    }

    public void setAppInstallerUrl(String appInstallerUrl) {
        firePropertyChange(APP_INSTALLER_URL, this.appInstallerUrl, appInstallerUrl);
        this.appInstallerUrl = appInstallerUrl;
    }

    /**
     * Returned exactly as set; nothing in this class limits the value to the range given in the
     * schema doc.
     */
    public int getUpdateCheckHours() {
        return updateCheckHours;
    }

    public void setUpdateCheckHours(int updateCheckHours) {
        firePropertyChange(UPDATE_CHECK_HOURS, this.updateCheckHours, updateCheckHours);
        this.updateCheckHours = updateCheckHours;
    }

    public boolean isShowUpdatePrompt() {
        return showUpdatePrompt;
    }

    public void setShowUpdatePrompt(boolean showUpdatePrompt) {
        firePropertyChange(SHOW_UPDATE_PROMPT, this.showUpdatePrompt, showUpdatePrompt);
        this.showUpdatePrompt = showUpdatePrompt;
    }

    public boolean isAutomaticBackgroundUpdates() {
        return automaticBackgroundUpdates;
    }

    public void setAutomaticBackgroundUpdates(boolean automaticBackgroundUpdates) {
        firePropertyChange(AUTOMATIC_BACKGROUND_UPDATES, this.automaticBackgroundUpdates, automaticBackgroundUpdates);
        this.automaticBackgroundUpdates = automaticBackgroundUpdates;
    }

    public boolean isUpdateBlocksActivation() {
        return updateBlocksActivation;
    }

    public void setUpdateBlocksActivation(boolean updateBlocksActivation) {
        firePropertyChange(UPDATE_BLOCKS_ACTIVATION, this.updateBlocksActivation, updateBlocksActivation);
        this.updateBlocksActivation = updateBlocksActivation;
    }

    public boolean isForceUpdateFromAnyVersion() {
        return forceUpdateFromAnyVersion;
    }

    public void setForceUpdateFromAnyVersion(boolean forceUpdateFromAnyVersion) {
        firePropertyChange(FORCE_UPDATE_FROM_ANY_VERSION, this.forceUpdateFromAnyVersion, forceUpdateFromAnyVersion);
        this.forceUpdateFromAnyVersion = forceUpdateFromAnyVersion;
    }

    public boolean isCustomizePackageIcon() {
        return customizePackageIcon;
    }

    public void setCustomizePackageIcon(boolean customizePackageIcon) {
        firePropertyChange(CUSTOMIZE_PACKAGE_ICON, this.customizePackageIcon, customizePackageIcon);
        this.customizePackageIcon = customizePackageIcon;
    }

    public String getPackageIconImageFile() {
        return packageIconImageFile;
    }

    public void setPackageIconImageFile(String packageIconImageFile) {
        firePropertyChange(PACKAGE_ICON_IMAGE_FILE, this.packageIconImageFile, packageIconImageFile);
        this.packageIconImageFile = packageIconImageFile;
    }

    public boolean isCustomizeAppInstallerBackgroundColor() {
        return customizeAppInstallerBackgroundColor;
    }

    public void setCustomizeAppInstallerBackgroundColor(boolean customizeAppInstallerBackgroundColor) {
        firePropertyChange(CUSTOMIZE_APP_INSTALLER_BACKGROUND_COLOR, this.customizeAppInstallerBackgroundColor, customizeAppInstallerBackgroundColor);
        this.customizeAppInstallerBackgroundColor = customizeAppInstallerBackgroundColor;
    }

    public String getAppInstallerBackgroundColor() {
        return appInstallerBackgroundColor;
    }

    public void setAppInstallerBackgroundColor(String appInstallerBackgroundColor) {
        firePropertyChange(APP_INSTALLER_BACKGROUND_COLOR, this.appInstallerBackgroundColor, appInstallerBackgroundColor);
        this.appInstallerBackgroundColor = appInstallerBackgroundColor;
    }

    /** Live backing list — not an unmodifiable view — so callers can mutate it in place. */
    public List<String> getPathAliases() {
        return pathAliases;
    }

    /** Live backing list — mutate in place via add/remove. */
    public List<ServiceEntry> getServices() {
        return services;
    }

    /** Live backing list of the associations. */
    public List<LauncherAssociation> getAssociations() {
        return associations;
    }

    /**
     * Replaces the list reference without copying it and without a property-change event. A later
     * readChildren then clears and refills the caller's list.
     */
    public void setAssociations(List<LauncherAssociation> associations) {
        this.associations = associations;
    }

    @Override
    protected void writeChildren(Element elem) {
        // Base-class content is written first, in the same order readChildren reads it back.
        super.writeChildren(elem);

        writeEnumValue(elem, "architecture", (XMLEnum) architecture);
        writeAttribute(elem, PACKAGE_IDENTITY_NAME, packageIdentityName, DEFAULT_PACKAGE_IDENTITY_NAME);
        writeAttribute(elem, PACKAGE_VERSION, packageVersion, DEFAULT_PACKAGE_VERSION);
        writeBooleanAttribute(elem, CREATE_FOR_STORE, createForStore, DEFAULT_CREATE_FOR_STORE);
        writeAttribute(elem, STORE_PUBLISHER_ID, storePublisherId, DEFAULT_STORE_PUBLISHER_ID);
        writeAttribute(elem, STARTUP_LAUNCHER_ID, startupLauncherId, DEFAULT_STARTUP_LAUNCHER_ID);
        writeAttribute(elem, MIN_WINDOWS_VERSION, minWindowsVersion, DEFAULT_MIN_WINDOWS_VERSION);
        writeAttribute(elem, MAX_WINDOWS_VERSION_TESTED, maxWindowsVersionTested, DEFAULT_MAX_WINDOWS_VERSION_TESTED);
        writeAttribute(elem, APP_INSTALLER_URL, appInstallerUrl, DEFAULT_APP_INSTALLER_URL);
        writeIntAttribute(elem, UPDATE_CHECK_HOURS, updateCheckHours, DEFAULT_UPDATE_CHECK_HOURS);
        writeBooleanAttribute(elem, SHOW_UPDATE_PROMPT, showUpdatePrompt, DEFAULT_SHOW_UPDATE_PROMPT);
        writeBooleanAttribute(elem, AUTOMATIC_BACKGROUND_UPDATES, automaticBackgroundUpdates, DEFAULT_AUTOMATIC_BACKGROUND_UPDATES);
        writeBooleanAttribute(elem, UPDATE_BLOCKS_ACTIVATION, updateBlocksActivation, DEFAULT_UPDATE_BLOCKS_ACTIVATION);
        writeBooleanAttribute(elem, FORCE_UPDATE_FROM_ANY_VERSION, forceUpdateFromAnyVersion, DEFAULT_FORCE_UPDATE_FROM_ANY_VERSION);
        writeBooleanAttribute(elem, CUSTOMIZE_PACKAGE_ICON, customizePackageIcon, DEFAULT_CUSTOMIZE_PACKAGE_ICON);
        // Path attributes go through writePathAttribute here and readPathAttribute in
        // readChildren, unlike the plain string attributes.
        writePathAttribute(elem, PACKAGE_ICON_IMAGE_FILE, packageIconImageFile, "");
        writeBooleanAttribute(elem, CUSTOMIZE_APP_INSTALLER_BACKGROUND_COLOR, customizeAppInstallerBackgroundColor, DEFAULT_CUSTOMIZE_APP_INSTALLER_BACKGROUND_COLOR);
        writeAttribute(elem, APP_INSTALLER_BACKGROUND_COLOR, appInstallerBackgroundColor, DEFAULT_APP_INSTALLER_BACKGROUND_COLOR);
        // An empty list writes nothing. For ["app", "tool"] the wrapper holds pathAlias elements
        // with id="app" and id="tool", in list order.
        if (!pathAliases.isEmpty()) {
            Element pathAliasesElement = new Element(PATH_ALIASES);
            for (String alias : pathAliases) {
                Element pa = new Element(PATH_ALIAS);
                writeRequiredString(pa, "id", alias);
                pathAliasesElement.addContent(pa);
            }
            appendElement(pathAliasesElement, elem);
        }
        if (!services.isEmpty()) {
            Element servicesElement = new Element(SERVICES);
            // Each entry adds its own service element to the wrapper; readChildren later picks
            // these up by ServiceEntry.ELEMENT_NAME.
            for (ServiceEntry s : services) {
                s.writeElement(servicesElement);
            }
            appendElement(servicesElement, elem);
        }
        if (!associations.isEmpty()) {
            Element assocsElement = new Element(ASSOCIATIONS);
            // Each association adds a child named by its getElementName, with launcherId set, to
            // the wrapper; readChildren dispatches on exactly those names.
            for (LauncherAssociation a : associations) {
                a.writeElement(assocsElement);
            }
            appendElement(assocsElement, elem);
        }
    }

    @Override
    protected void readChildren(Element elem) {
        super.readChildren(elem);

        architecture = readArchitecture(elem);
        // The current field value is the fallback, so an absent attribute leaves the field as it
        // was. On a freshly constructed object that is the default.
        packageIdentityName = readAttribute(elem, PACKAGE_IDENTITY_NAME, packageIdentityName);
        packageVersion = readAttribute(elem, PACKAGE_VERSION, packageVersion);
        createForStore = readBooleanAttribute(elem, CREATE_FOR_STORE, createForStore);
        storePublisherId = readAttribute(elem, STORE_PUBLISHER_ID, storePublisherId);
        startupLauncherId = readAttribute(elem, STARTUP_LAUNCHER_ID, startupLauncherId);
        minWindowsVersion = readAttribute(elem, MIN_WINDOWS_VERSION, minWindowsVersion);
        maxWindowsVersionTested = readAttribute(elem, MAX_WINDOWS_VERSION_TESTED, maxWindowsVersionTested);
        appInstallerUrl = readAttribute(elem, APP_INSTALLER_URL, appInstallerUrl);
        updateCheckHours = readIntAttribute(elem, UPDATE_CHECK_HOURS, updateCheckHours);
        showUpdatePrompt = readBooleanAttribute(elem, SHOW_UPDATE_PROMPT, showUpdatePrompt);
        automaticBackgroundUpdates = readBooleanAttribute(elem, AUTOMATIC_BACKGROUND_UPDATES, automaticBackgroundUpdates);
        updateBlocksActivation = readBooleanAttribute(elem, UPDATE_BLOCKS_ACTIVATION, updateBlocksActivation);
        forceUpdateFromAnyVersion = readBooleanAttribute(elem, FORCE_UPDATE_FROM_ANY_VERSION, forceUpdateFromAnyVersion);
        customizePackageIcon = readBooleanAttribute(elem, CUSTOMIZE_PACKAGE_ICON, customizePackageIcon);
        packageIconImageFile = readPathAttribute(elem, PACKAGE_ICON_IMAGE_FILE, packageIconImageFile);
        customizeAppInstallerBackgroundColor = readBooleanAttribute(elem, CUSTOMIZE_APP_INSTALLER_BACKGROUND_COLOR, customizeAppInstallerBackgroundColor);
        appInstallerBackgroundColor = readAttribute(elem, APP_INSTALLER_BACKGROUND_COLOR, appInstallerBackgroundColor);
        // Cleared in place before reloading. A missing wrapper leaves the list empty, and aliases
        // with an empty or absent id are skipped.
        pathAliases.clear();
        Element pathAliasesElement = elem.getChild(PATH_ALIASES);
        if (pathAliasesElement != null) {
            for (Element pa : pathAliasesElement.getChildren(PATH_ALIAS)) {
                String alias = readAttribute(pa, "id", "");
                if (!alias.isEmpty()) {
                    pathAliases.add(alias);
                }
            }
        }
        services.clear();
        Element servicesElement = elem.getChild(SERVICES);
        if (servicesElement != null) {
            for (Element se : servicesElement.getChildren(ServiceEntry.ELEMENT_NAME)) {
                // A new entry starts with an empty launcher id, and ServiceEntry.readElement falls
                // back to the current value. So a service element without launcherId reads as
                // empty and is dropped by the check below.
                ServiceEntry s = new ServiceEntry(getConfig());
                s.readElement(se);
                // Entries without a launcher id are dropped.
                if (!s.getLauncherId().isEmpty()) {
                    services.add(s);
                }
            }
        }
        // Associations are cleared the same way; unlike services, they are kept even when their
        // launcherId is empty.
        associations.clear();
        Element assocsElement = elem.getChild(ASSOCIATIONS);
        if (assocsElement != null) {
            // Every child is visited whatever its name; the switch below decides which ones
            // produce an entry.
            for (Element ae : assocsElement.getChildren()) {
                // Dispatches on the element name. For children fileAssociation, a URL-handler
                // element and an unknown element, the result is two entries in document order;
                // unknown names yield null and are skipped.
                LauncherAssociation a = switch (ae.getName()) {
                    case FileAssociation.ELEMENT_NAME -> new FileAssociation(getConfig());
                    case LauncherUrlHandler.elementName -> new LauncherUrlHandler(getConfig());
                    default -> null;
                };
                if (a != null) {
                    // readElement reads launcherId and then calls the subclass's readContent on
                    // the same element.
                    a.readElement(ae);
                    associations.add(a);
                }
            }
        }
    }
}
