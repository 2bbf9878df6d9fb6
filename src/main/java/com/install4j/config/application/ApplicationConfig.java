/*
 * Holds the settings of one installer application: its fileset, custom icon and entitlements
 * paths, automatic launcher options, custom script and Info.plist text, a startup screen, and an
 * ordered list of screens, groups and links. Each setter fires a property change carrying the old
 * and new value, then stores the new value. writeXml and readXml map these fields onto attributes
 * and child elements of a JDOM element in matching order. Path relocation, root changes and bean
 * searches start at the application and then recurse into each screen entry and the startup
 * screen.
 */
package com.install4j.config.application;

import com.welneria.internal.util.ChangeDetector;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.api.actions.Action;
import com.install4j.api.beans.Bean;
import com.install4j.config.ProjectConfig;
import com.install4j.config.sequence.SetupSequence;
import com.install4j.config.launcher.TextContent;
import com.install4j.config.variable.TypedVariableList;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.applications.Application;
import com.install4j.runtime.beans.screens.StartupScreen;
import com.install4j.runtime.launcher.integration.LaunchMode;
import com.install4j.runtime.launcher.integration.LaunchSchedule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public class ApplicationConfig extends StyledElevatedItem {
    /**
     * Key under which addIconFiles registers executable icon candidates with a ScriptCollector.
     * The other key and label pairs below name the entitlements, script and Info.plist entries in
     * collectScripts.
     */
    public static final String EXECUTABLE_ICON_KEY = "__install4j$icon";
    public static final String EXECUTABLE_ICON_LABEL = "Executable icon";
    public static final String ENTITLEMENTS_KEY = "__install4j$entitlements";
    public static final String ENTITLEMENTS_LABEL = "macOS entitlements file";
    public static final String SCRIPT_FRAGMENT_KEY = "__install4j$scriptFragment";
    public static final String SCRIPT_FRAGMENT_LABEL = "Custom script fragment";
    public static final String INFO_PLIST_FRAGMENT_KEY = "__install4j$infoPlistFragment";
    public static final String INFO_PLIST_FRAGMENT_LABEL = "Custom fragment for Info.plist";

    @XsdElementName @XsdDoc("An installer application: the standard installer, the standard uninstaller, or an add-on installer application. The 'beanClass' attribute selects the application implementation. → doc/concepts/screensAndActions.md, doc/installers/")
    public static final String APPLICATION_TAG = "application";
    @XsdContainsChildren({ScreenConfig.class, GroupBean.class, LinkConfig.class})
    @XsdDoc("Wizard screens shown by this application, in display order.")
    private static final String SCREENS_TAG = "screens";
    @XsdDoc("Startup screen run before any UI is shown. Use it for license checks, elevation requests, and other preflight work.")
    private static final String STARTUP_TAG = "startup";

    @XsdDoc("Id of the fileset to install for this application. Empty means the default fileset.")
    private static final String FILESET_ATTR = "fileset";
    @XsdDoc("Path to a custom .icns file used for the macOS installer/uninstaller bundle. Overrides the project default.")
    private static final String CUSTOM_ICNS_FILE_ATTR = "customIcnsFile";
    @XsdDoc("Path to a custom .ico file used for the Windows installer/uninstaller executable. Overrides the project default.")
    private static final String CUSTOM_ICO_FILE_ATTR = "customIcoFile";
    @XsdDoc("Path to a macOS entitlements .plist embedded into the signed installer/uninstaller. → doc/concepts/codeSigning.md")
    private static final String MAC_ENTITLEMENTS_FILE_ATTR = "macEntitlementsFile";
    @XsdDoc("When true, the installer launches the configured launcher(s) at the end as configured by launchMode/launchSchedule/allLaunchers/launcherIds.")
    private static final String AUTOMATIC_LAUNCHER_INTEGRATION_ATTR = "automaticLauncherIntegration";
    @XsdDoc("When the launcher is started relative to the installer's startup. Effective only when automaticLauncherIntegration=true.")
    private static final String LAUNCH_MODE_ATTR = "launchMode";
    @XsdDoc("When true, the launcher runs in a separate process detached from the installer. Off keeps it as a child process.")
    private static final String LAUNCH_IN_NEW_PROCESS_ATTR = "launchInNewProcess";
    @XsdDoc("Whether automatic launching also runs after update installs, and (for archive media files) whether it runs once per user. Effective only when automaticLauncherIntegration=true.")
    private static final String LAUNCH_SCHEDULE_ATTR = "launchSchedule";
    @XsdDoc("When true, all launchers in this project are eligible for automatic launch. When false, only those listed in <launcherIds> are.")
    private static final String ALL_LAUNCHERS_ATTR = "allLaunchers";
    @XsdDoc("In the application templates file: slash-separated path of the template, whose last segment is its visible name.")
    private static final String TEMPLATE_PATH_ATTR = "templatePath";
    @XsdDoc("In the application templates file: description of the template.")
    private static final String DESCRIPTION_ATTR = "description";
    private static final String LAUNCHER_IDS_TAG = "launcherIds";
    private static final String LAUNCHER_TAG = "launcher";

    /**
     * An empty path means no custom file is set. The three per-file defaults below all alias it,
     * so writeXml compares each path against the same empty value.
     */
    public static final String EMPTY_DEFAULT_PATH = "";
    private static final String EMPTY_DEFAULT_ICNS_PATH = EMPTY_DEFAULT_PATH;
    private static final String EMPTY_DEFAULT_ICO_PATH = EMPTY_DEFAULT_PATH;
    public static final String EMPTY_DEFAULT_ENTITLEMENTS_PATH = EMPTY_DEFAULT_PATH;
    private static final boolean DEFAULT_AUTOMATIC_LAUNCHER_INTEGRATION = false;
    private static final LaunchMode DEFAULT_LAUNCH_MODE = LaunchMode.FIRST_WINDOW;
    private static final boolean DEFAULT_LAUNCH_IN_NEW_PROCESS = true;
    private static final LaunchSchedule DEFAULT_LAUNCH_SCHEDULE = LaunchSchedule.UPDATE_SCHEDULE;
    private static final boolean DEFAULT_ALL_LAUNCHERS = true;

    /**
     * The string fields start empty, which equals the defaults passed to the write calls in
     * writeXml.
     */
    private String filesetId = "";
    private String customIcnsFile = "";
    private String customIcoFile = "";
    private String macEntitlementsFile = "";
    /**
     * customScript, infoPlist, launcherSettings and startupScreen are created by
     * initSubComponents. They stay null until a constructor has called it.
     */
    private TextContent customScript;
    private TextContent infoPlist;
    private boolean automaticLauncherIntegration = DEFAULT_AUTOMATIC_LAUNCHER_INTEGRATION;
    private LaunchMode launchMode = DEFAULT_LAUNCH_MODE;
    private boolean launchInNewProcess = DEFAULT_LAUNCH_IN_NEW_PROCESS;
    private LaunchSchedule launchSchedule = DEFAULT_LAUNCH_SCHEDULE;
    private boolean allLaunchers = DEFAULT_ALL_LAUNCHERS;
    /**
     * Ids written as launcher children of a launcherIds element. The list returned by
     * getLauncherIds is this same object.
     */
    private List<String> launcherIds = new ArrayList<>();
    private String templatePath = "";
    private String description = "";
    private TypedVariableList launcherSettings;

    /**
     * Top-level wizard entries in display order. After readXml they are ScreenConfig, GroupBean or
     * LinkConfig instances.
     */
    private List<BeanConfig> screens;
    private ScreenConfig startupScreen;

    /**
     * Wraps an existing Application bean and starts with no screens.
     */
    public ApplicationConfig(ProjectFile root, Application bean) {
        super(root, bean, APPLICATION_TAG);
        screens = new ArrayList<>();
        initSubComponents();
    }

    /**
     * Creates the config without a bean and starts with an empty screen list.
     */
    public ApplicationConfig(ProjectFile root) {
        super(root, APPLICATION_TAG);
        screens = new ArrayList<>();
        initSubComponents();
    }

    /**
     * The bean comes from the type, and the type's id is passed as the fourth super argument.
     * initSubComponents must run before the sequence is used, because the built actions are
     * attached to startupScreen. A null sequence leaves the screens empty and the startup screen
     * without actions.
     */
    public ApplicationConfig(ProjectFile root, ApplicationType type, SetupSequence screenBeans) {
        super(root, type.createBean(), APPLICATION_TAG, type.getId());
        initSubComponents();
        if (screenBeans != null) {
            this.screens = screenBeans.build(getConfig());
            startupScreen.setActionConfigs(screenBeans.buildActions(getConfig()));
        } else {
            this.screens = new ArrayList<>();
        }
    }

    public TypedVariableList getLauncherSettings() {
        return launcherSettings;
    }

    protected Application asApplication(Object bean) {
        return (Application) bean;
    }

    @Override
    public BeanType getType() {
        return BeanType.APPLICATION;
    }

    @Override
    public BeanType getChildType() {
        return BeanType.SCREEN;
    }

    /**
     * Every sub-component is bound to getConfig(). A second call replaces the earlier instances
     * with fresh, empty ones.
     */
    private void initSubComponents() {
        startupScreen = new ScreenConfig(getConfig(), new StartupScreen());
        launcherSettings = new TypedVariableList(getConfig());
        customScript = new TextContent(getConfig());
        infoPlist = new TextContent(getConfig());
    }

    /**
     * Returns true if anything changed. It combines the superclass result, the three custom file
     * paths, every screen entry and the startup screen.
     */
    @Override
    public boolean makeAllPathsRelative(File oldBase, File newBase) {
        boolean changed = super.makeAllPathsRelative(oldBase, newBase);
        // records whether any of the path setters below changed a value
        ChangeDetector collector = new ChangeDetector();
        // The snapshot must be taken before the three setters run, and applyPaths must compare
        // after them. Otherwise the detector cannot see a change.
        collectPaths(collector);
        setCustomIcoFile(ProjectConfig.resolveReference(customIcoFile, oldBase, newBase));
        setCustomIcnsFile(ProjectConfig.resolveReference(customIcnsFile, oldBase, newBase));
        setMacEntitlementsFile(ProjectConfig.resolveReference(macEntitlementsFile, oldBase, newBase));
        applyPaths(collector);
        changed |= collector.hasChanged();
        // Uses |= rather than || so that every entry is relocated even after an earlier one has
        // reported a change.
        for (BeanConfig bc : screens) {
            changed |= bc.makeAllPathsRelative(oldBase, newBase);
        }
        changed |= startupScreen.makeAllPathsRelative(oldBase, newBase);
        return changed;
    }

    /**
     * Snapshots the three paths. The argument order must match applyPaths, because both pass the
     * same three fields.
     */
    private void collectPaths(ChangeDetector detector) {
        detector.collect(customIcoFile, customIcnsFile, macEntitlementsFile);
    }

    /**
     * Compares the current paths with the values snapshotted by collectPaths, in the same order.
     */
    private void applyPaths(ChangeDetector detector) {
        detector.compare(customIcoFile, customIcnsFile, macEntitlementsFile);
    }

    public String getFilesetId() {
        return filesetId;
    }

    /**
     * The event fires before the field is assigned, so during the event getFilesetId still returns
     * the old value. The same order holds in every setter below.
     */
    public void setFilesetId(String filesetId) {
        firePropertyChange(FILESET_ATTR, this.filesetId, filesetId);
        this.filesetId = filesetId;
    }

    /**
     * The resolve flag is handed to resolvePath. The stored string itself is never altered by this
     * call.
     */
    public String getCustomIcnsFile(boolean resolve) {
        return resolvePath(customIcnsFile, resolve);
    }

    public void setCustomIcnsFile(String customIcnsFile) {
        firePropertyChange(CUSTOM_ICNS_FILE_ATTR, this.customIcnsFile, customIcnsFile);
        this.customIcnsFile = customIcnsFile;
    }

    public String getCustomIcoFile(boolean resolve) {
        return resolvePath(customIcoFile, resolve);
    }

    public void setCustomIcoFile(String customIcoFile) {
        firePropertyChange(CUSTOM_ICO_FILE_ATTR, this.customIcoFile, customIcoFile);
        this.customIcoFile = customIcoFile;
    }

    public String getMacEntitlementsFile(boolean resolve) {
        return resolvePath(macEntitlementsFile, resolve);
    }

    public void setMacEntitlementsFile(String macEntitlementsFile) {
        firePropertyChange(MAC_ENTITLEMENTS_FILE_ATTR, this.macEntitlementsFile, macEntitlementsFile);
        this.macEntitlementsFile = macEntitlementsFile;
    }

    public TextContent getCustomScript() {
        return customScript;
    }

    public TextContent getInfoPlist() {
        return infoPlist;
    }

    public boolean isAutomaticLauncherIntegration() {
        return automaticLauncherIntegration;
    }

    public void setAutomaticLauncherIntegration(boolean automaticLauncherIntegration) {
        firePropertyChange(AUTOMATIC_LAUNCHER_INTEGRATION_ATTR, this.automaticLauncherIntegration, automaticLauncherIntegration);
        this.automaticLauncherIntegration = automaticLauncherIntegration;
    }

    public LaunchMode getLaunchMode() {
        return launchMode;
    }

    public void setLaunchMode(LaunchMode launchMode) {
        firePropertyChange(LAUNCH_MODE_ATTR, this.launchMode, launchMode);
        this.launchMode = launchMode;
    }

    public boolean isLaunchInNewProcess() {
        return launchInNewProcess;
    }

    public void setLaunchInNewProcess(boolean launchInNewProcess) {
        firePropertyChange(LAUNCH_IN_NEW_PROCESS_ATTR, this.launchInNewProcess, launchInNewProcess);
        this.launchInNewProcess = launchInNewProcess;
    }

    public LaunchSchedule getLaunchSchedule() {
        return launchSchedule;
    }

    public void setLaunchSchedule(LaunchSchedule launchSchedule) {
        firePropertyChange(LAUNCH_SCHEDULE_ATTR, this.launchSchedule, launchSchedule);
        this.launchSchedule = launchSchedule;
    }

    public boolean isAllLaunchers() {
        return allLaunchers;
    }

    public void setAllLaunchers(boolean allLaunchers) {
        firePropertyChange(ALL_LAUNCHERS_ATTR, this.allLaunchers, allLaunchers);
        this.allLaunchers = allLaunchers;
    }

    /**
     * Returns the live list, so changes made through it fire no property change.
     */
    public List<String> getLauncherIds() {
        return launcherIds;
    }

    /**
     * Stores the given list itself rather than a copy. Listeners receive the old and new list
     * references.
     */
    public void setLauncherIds(List<String> launcherIds) {
        firePropertyChange(LAUNCHER_IDS_TAG, this.launcherIds, launcherIds);
        this.launcherIds = launcherIds;
    }

    public String getTemplatePath(boolean resolve) {
        return resolvePath(templatePath, resolve);
    }

    public String getDescription() {
        return description;
    }

    public List<BeanConfig> getScreens() {
        return screens;
    }

    public void setScreens(List<BeanConfig> screens) {
        // Unlike the other setters, this one fires no property change.
        this.screens = screens;
    }

    public ScreenConfig getStartupScreen() {
        return startupScreen;
    }

    /**
     * True only for an enabled application whose id is neither "installer" nor "uninstaller". For
     * example, an enabled "installer" gives false, and a disabled application of any id gives
     * false both here and in isInstallerApplication.
     */
    public boolean isCustomApplication() {
        return isEnabled() && !getId().equals("installer") && !getId().equals("uninstaller");
    }

    /**
     * An enabled installer or uninstaller, the counterpart of isCustomApplication.
     */
    public boolean isInstallerApplication() {
        return isEnabled() && (getId().equals("installer") || getId().equals("uninstaller"));
    }

    /**
     * Searches the beans in list order, depth first. It returns the first match, or null when
     * there is none.
     */
    private ActionConfig findActionInList(Class<? extends Action> actionClass, List<BeanConfig> beans) {
        for (BeanConfig bc : beans) {
            ActionConfig config = findActionIn(actionClass, bc);
            if (config != null) return config;
        }
        return null;
    }

    /**
     * Matches the fully qualified class name exactly against each action's bean class name. A
     * subclass of actionClass therefore does not match. Groups are searched recursively, and any
     * other config yields null.
     */
    private ActionConfig findActionIn(Class<? extends Action> actionClass, BeanConfig bc) {
        String name = actionClass.getName();
        if (bc instanceof ScreenConfig sc) {
            for (BeanConfig child : sc.getActionConfigs()) {
                if (child.getBeanClassName().equals(name)) {
                    return (ActionConfig) child;
                }
            }
        } else if (bc instanceof GroupConfig gc) {
            return findActionInList(actionClass, gc.getBeanConfigs());
        }
        return null;
    }

    /**
     * Writes in this order: the superclass data, then attributes, customScript, infoPlist,
     * launcher ids, launcher settings, the startup screen and the screens. readXml reads the same
     * parts in the same order.
     */
    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        Element props;

        writeString(element, FILESET_ATTR, filesetId, EMPTY_DEFAULT_PATH);
        writePath(element, CUSTOM_ICNS_FILE_ATTR, customIcnsFile, EMPTY_DEFAULT_ICNS_PATH);
        writePath(element, CUSTOM_ICO_FILE_ATTR, customIcoFile, EMPTY_DEFAULT_ICO_PATH);
        writePath(element, MAC_ENTITLEMENTS_FILE_ATTR, macEntitlementsFile, EMPTY_DEFAULT_ENTITLEMENTS_PATH);
        writeBoolean(element, AUTOMATIC_LAUNCHER_INTEGRATION_ATTR, automaticLauncherIntegration, DEFAULT_AUTOMATIC_LAUNCHER_INTEGRATION);
        writeEnum(element, LAUNCH_MODE_ATTR, launchMode, DEFAULT_LAUNCH_MODE);
        writeBoolean(element, LAUNCH_IN_NEW_PROCESS_ATTR, launchInNewProcess, DEFAULT_LAUNCH_IN_NEW_PROCESS);
        writeEnum(element, LAUNCH_SCHEDULE_ATTR, launchSchedule, DEFAULT_LAUNCH_SCHEDULE);
        writeBoolean(element, ALL_LAUNCHERS_ATTR, allLaunchers, DEFAULT_ALL_LAUNCHERS);
        writeString(element, TEMPLATE_PATH_ATTR, templatePath, "");
        writeString(element, DESCRIPTION_ATTR, description, "");
        // Each text content gets its own named child element, which readXml later looks up by that
        // name.
        props = new Element("customScript");
        customScript.writeTo(props);
        addChild(props, element);

        props = new Element("infoPlist");
        infoPlist.writeTo(props);
        addChild(props, element);

        // Writes launcherIds as a child element, not as an attribute.
        readStyleOverrides(element);

        launcherSettings.writeTo(element);

        // The startup screen sits inside a startup wrapper element. readScreen then looks for a
        // child named screen inside that wrapper.
        writeScreen(element, startupScreen, STARTUP_TAG);
        writeChildren(element, screens, SCREENS_TAG);
    }

    /**
     * Builds a launcherIds element with one launcher child per id, in list order, each carrying
     * the id attribute. The element is built even when the list is empty.
     */
    private void readStyleOverrides(Element element) {
        Element node = new Element(LAUNCHER_IDS_TAG);
        for (String launcherId : launcherIds) {
            Element lelement = new Element(LAUNCHER_TAG);
            writeAttribute(lelement, "id", launcherId);
            node.addContent(lelement);
        }
        addChild(node, element);
    }

    /**
     * Each read passes the current field value as its fallback, so an absent attribute keeps the
     * constructor default. For example, a missing launchMode stays FIRST_WINDOW.
     */
    @Override
    public void readXml(Element element) {
        super.readXml(element);
        Element props;

        filesetId = readString(element, FILESET_ATTR, filesetId);
        customIcnsFile = readPath(element, CUSTOM_ICNS_FILE_ATTR, customIcnsFile);
        customIcoFile = readPath(element, CUSTOM_ICO_FILE_ATTR, customIcoFile);
        macEntitlementsFile = readPath(element, MAC_ENTITLEMENTS_FILE_ATTR, macEntitlementsFile);
        automaticLauncherIntegration = readBoolean(element, AUTOMATIC_LAUNCHER_INTEGRATION_ATTR, automaticLauncherIntegration);
        launchMode = readEnum(element, LAUNCH_MODE_ATTR, launchMode);
        launchInNewProcess = readBoolean(element, LAUNCH_IN_NEW_PROCESS_ATTR, launchInNewProcess);
        launchSchedule = readEnum(element, LAUNCH_SCHEDULE_ATTR, launchSchedule);
        allLaunchers = readBoolean(element, ALL_LAUNCHERS_ATTR, allLaunchers);
        templatePath = readString(element, TEMPLATE_PATH_ATTR, templatePath);
        description = readString(element, DESCRIPTION_ATTR, description);

        // An absent child element leaves the existing text content untouched.
        props = element.getChild("customScript");
        if (props != null) {
            customScript.readFrom(props);
        }

        props = element.getChild("infoPlist");
        if (props != null) {
            infoPlist.readFrom(props);
        }

        // Reads the launcher ids back from the launcherIds element.
        writeStyleOverrides(element);

        launcherSettings.readFrom(element);

        // Reads into the existing startupScreen and screens objects. References obtained earlier
        // through the getters therefore stay the same objects.
        readScreen(element, startupScreen, STARTUP_TAG);
        readChildren(element, screens, SCREENS_TAG);
    }

    /**
     * Appends one id per launcher child to launcherIds, using "" when the id attribute is missing.
     * Nothing happens when the launcherIds element is absent.
     */
    private void writeStyleOverrides(Element element) {
        Element lids = element.getChild(LAUNCHER_IDS_TAG);
        if (lids == null) return;
        for (Element lelement : lids.getChildren(LAUNCHER_TAG)) {
            launcherIds.add(readString(lelement, "id", ""));
        }
    }

    /**
     * Wraps every entry in a single element named by the tag. Each entry writes itself through
     * bc.write.
     */
    private void writeChildren(Element element, List<BeanConfig> screens, String tag) {
        Element props = new Element(tag);
        for (BeanConfig bc : screens) {
            bc.write(props);
        }
        addChild(props, element);
    }

    private void writeScreen(Element element, ScreenConfig sc, String tag) {
        Element props = new Element(tag);
        sc.write(props);
        addChild(props, element);
    }

    /**
     * An absent tag leaves the list as it is, while a present tag clears it and rebuilds it.
     * Elements with other names are skipped. For example, screen, foo and link children yield a
     * ScreenConfig followed by a LinkConfig.
     */
    private void readChildren(Element element, List<BeanConfig> screens, String tag) {
        Element props = element.getChild(tag);
        if (props == null) return;
        screens.clear();
        for (Element child : props.getChildren()) {
            BeanConfig bc;
            switch (child.getName()) {
                case "screen" -> bc = new ScreenConfig(getConfig());
                case "group" -> bc = new GroupBean(getConfig());
                case LinkConfig.LINK_TAG -> bc = new LinkConfig(getConfig());
                default -> {
                    continue;
                }
            }
            bc.read(child);
            screens.add(bc);
        }
    }

    /**
     * If the wrapper or its screen child is missing, the startup screen keeps its current state.
     */
    private void readScreen(Element element, ScreenConfig sc, String tag) {
        Element props = element.getChild(tag);
        if (props == null) return;
        Element self = props.getChild("screen");
        if (self != null) sc.read(self);
    }

    /**
     * Passes the new root and the force flag on to every screen entry and to the startup screen
     * after the superclass has handled them.
     */
    @Override
    public void setRoot(ProjectFile root, boolean force) {
        super.setRoot(root, force);
        for (BeanConfig bc : screens) {
            bc.setRoot(root, force);
        }
        startupScreen.setRoot(root, force);
    }

    /**
     * Wraps the display name in double quotes. For example, Setup becomes "Setup".
     */
    @Override
    public String getQuotedName() {
        return '"' + getDisplayName() + '"';
    }

    /**
     * Copies only the launcher, fileset, path and text settings, and fires no property change.
     * Screens, the startup screen, templatePath, description and launcherSettings are not copied.
     * launcherIds is copied into a new list so the two configs do not share it.
     */
    public void copyFrom(ApplicationConfig newBean) {
        automaticLauncherIntegration = newBean.automaticLauncherIntegration;
        launchMode = newBean.launchMode;
        launchInNewProcess = newBean.launchInNewProcess;
        launchSchedule = newBean.launchSchedule;
        allLaunchers = newBean.allLaunchers;
        launcherIds = new ArrayList<>(newBean.launcherIds);
        filesetId = newBean.filesetId;
        customIcnsFile = newBean.customIcnsFile;
        customIcoFile = newBean.customIcoFile;
        macEntitlementsFile = newBean.macEntitlementsFile;
        customScript.copyFrom(newBean.customScript);
        infoPlist.copyFrom(newBean.infoPlist);
    }

    /**
     * A filter that rejects this application yields null without searching any children. Otherwise
     * the search goes to the superclass first, then the screens, then the startup screen.
     */
    @Override
    public BeanConfig findBean(BeanFilter beanFilter) {
        if (!beanFilter.acceptApplication(this)) return null;
        BeanConfig result = super.findBean(beanFilter);
        if (result != null) return result;
        result = findBeanIn(beanFilter, screens);
        if (result != null) return result;
        return startupScreen.findBean(beanFilter);
    }

    @Override
    public boolean isStyleContainer() {
        return true;
    }

    @Override
    public ElevationType getDefaultElevation() {
        return ElevationType.NONE;
    }

    /**
     * Registers the icon candidates in this order: the .ico path, the .icns path, then the bean's
     * custom icon image files. It then adds the entitlements path, followed by the script and
     * Info.plist text read with getText(false).
     */
    @Override
    public void collectScripts(ScriptCollector collector) {
        super.collectScripts(collector);
        List<String> iconFiles = new ArrayList<>();
        iconFiles.add(customIcoFile);
        iconFiles.add(customIcnsFile);
        iconFiles.addAll(((Application) getOrInstantiateBean()).getCustomIconImageFiles());
        addIconFiles(collector, iconFiles.toArray(new String[0]));
        collector.addEntry(ENTITLEMENTS_KEY, ENTITLEMENTS_LABEL, macEntitlementsFile);
        collector.addEntry(SCRIPT_FRAGMENT_KEY, SCRIPT_FRAGMENT_LABEL, customScript.getText(false));
        collector.addEntry(INFO_PLIST_FRAGMENT_KEY, INFO_PLIST_FRAGMENT_LABEL, infoPlist.getText(false));
    }

    /**
     * Offers the file names in order and stops after the first one for which addEntry returns
     * true. Later names are not offered.
     */
    public void addIconFiles(ScriptCollector collector, String... fileNames) {
        for (String fileName : fileNames) {
            if (collector.addEntry(EXECUTABLE_ICON_KEY, EXECUTABLE_ICON_LABEL, fileName)) break;
        }
    }

    /**
     * Throws ClassCastException when the bean is not an Application.
     */
    @Override
    protected Bean toBean(Object bean) {
        return asApplication(bean);
    }
}
