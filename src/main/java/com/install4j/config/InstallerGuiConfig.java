/*
 * Holds the installer GUI section of a project: the applications with their screens, the screen
 * style and widget style lists (which may nest groups), their default ids, the installer type, the
 * add-on target id, the auto-update URLs, and its own look-and-feel, custom code and auto-update
 * settings. readFrom fills it from an installerGui XML element, loading applications and styles on
 * the GUI thread and then resolving style references. writeTo emits the same shape but skips
 * project-wide attributes for merged projects. Style lookups walk nested groups and, for ids with
 * a merged project prefix, the compiled merged project.
 */
package com.install4j.config;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.util.TextUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.api.beans.Bean;
import com.install4j.api.styles.Style;
import com.install4j.gui.ProjectContext;
import com.install4j.report.ReportOptions;
import com.install4j.report.TableWriter;
import com.install4j.steps.InstallerStep;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.DslScope;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanIdUtils;
import com.install4j.config.application.CustomCode;
import com.install4j.config.application.GroupBean;
import com.install4j.config.application.GroupConfig;
import com.install4j.config.application.LinkConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.config.application.StyleConfig;
import com.install4j.config.application.StyledElevatedItem;
import com.install4j.config.application.WidgetStyle;
import com.install4j.config.sequence.InstallSequence;
import com.install4j.config.sequence.UninstallSequence;
import com.install4j.config.settings.AutoUpdateSettings;
import com.install4j.config.settings.MergedProject;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

@DslScope
@XsdComplexType
/**
 * Installer GUI configuration: applications (installer/uninstaller flow), screen styles,
 * widget styles, and global GUI settings.
 * {@doc doc/concepts/screensAndActions.md}
 */
public class InstallerGuiConfig extends ConfigSection {

    /**
     * Together with the key constants below, this names the XML attributes and elements that
     * writeTo and readFrom use, so changing a value changes the file format.
     */
    @XsdDoc("regular = full installer; addOn = patch installer that updates a previously-installed regular installer of the project named in addOnAppId.")
    private static final String installerTypeKey = "installerType";
    @XsdDoc("Application id of the regular install4j project this addOn updates. Used only when installerType=\"addon\".")
    private static final String addOnAppIdKey = "addOnAppId";
    /**
     * {@doc doc/concepts/autoUpdate.md}
     */
    @XsdDoc("URL where the auto-update descriptor (updates.xml) is fetched from. → doc/concepts/autoUpdate.md")
    private static final String autoUpdateDescriptorUrlKey = "autoUpdateDescriptorUrl";
    @XsdDoc("When true, autoUpdateBaseUrl is used as a base for resolving relative URLs in the auto-update descriptor.")
    private static final String useAutoUpdateBaseUrlKey = "useAutoUpdateBaseUrl";
    /**
     * {@doc doc/concepts/autoUpdate.md}
     */
    @XsdDoc("Base URL for resolving relative URLs in the auto-update descriptor. Used only when useAutoUpdateBaseUrl is true. → doc/concepts/autoUpdate.md")
    private static final String autoUpdateBaseUrlKey = "autoUpdateBaseUrl";
    /**
     * {@doc doc/concepts/screenStyles.md}
     */
    @XsdDoc("ID of the <style> applied to screens that don't carry their own styleId. → doc/concepts/screenStyles.md")
    private static final String defaultStyleIdKey = "defaultStyleId";
    /**
     * {@doc doc/concepts/widgetStyles.md}
     */
    @XsdDoc("ID of the <widgetStyle> applied to form components that don't carry their own widgetStyleId. → doc/concepts/widgetStyles.md")
    private static final String defaultWidgetStyleIdKey = "defaultWidgetStyleId";
    @XsdElementName
    /**
     * Installer GUI configuration: applications (installer/uninstaller flow), screen styles,
     * widget styles, and global GUI settings.
     * {@doc doc/concepts/screensAndActions.md}
     */
    @XsdDoc("Installer GUI configuration: applications (installer/uninstaller flow), screen styles, widget styles, and global GUI settings. → doc/concepts/screensAndActions.md")
    private static final String installerGuiKey = "installerGui";
    /**
     * The element wrapping the application entries is written for merged projects as well as for
     * the main project.
     */
    private static final String applicationsKey = "applications";
    /**
     * readStyles accepts only style and group children under this element and skips any other
     * element name.
     */
    @XsdContainsChildren({StyleConfig.class, GroupBean.class})
    private static final String stylesKey = "styles";
    /**
     * readWidgetStyles accepts only widgetStyle and group children under this element and skips
     * the rest.
     */
    @XsdContainsChildren({WidgetStyle.class, GroupBean.class})
    private static final String widgetStylesKey = "widgetStyles";
    /**
     * fireBeanChanged fires this same name, spelled inline, to listeners registered through
     * addBeanChangeListener.
     */
    public static final String beanChangedProperty = "beanChanged";
    /**
     * These defaults initialise the fields in the constructor and are passed as the default values
     * to writeAttribute in writeTo.
     */
    private static final InstallerType defaultInstallerType = InstallerType.REGULAR;
    private static final String defaultTextA = "";
    private static final String defaultTextB = "";
    private static final boolean defaultUseBaseUrl = false;
    private static final String defaultTextC = "";
    /**
     * addApplication keeps the predefined install and uninstall entries ahead of any custom
     * applications in this list.
     */
    private List<ApplicationConfig> applicationList;
    /**
     * Holds StyleConfig entries and GroupBean entries that may contain more of them; lookups and
     * collection recurse into the groups.
     */
    private List<BeanConfig> styleList;
    private String defaultStyleId;
    /**
     * Holds WidgetStyle and GroupBean entries, nested in the same way as styleList.
     */
    private List<BeanConfig> widgetStyleList;
    private String defaultWidgetStyleId;
    private LookAndFeelConfig lookAndFeel;
    private InstallerType installerType;
    private CustomCode customCode;
    private String addOnAppId;
    private String autoUpdateDescriptorUrl;
    private boolean useAutoUpdateBaseUrl;
    private String autoUpdateBaseUrl;
    /**
     * Created once in the constructor from the project; readFrom reads into it but never replaces
     * it.
     */
    private final AutoUpdateSettings autoUpdateOptions;
    /**
     * A separate listener registry used by addBeanChangeListener, clearListeners and
     * fireBeanChanged; addRecursiveListener goes through the inherited addListener instead.
     */
    private PropertyChangeSupport propertyChangeSupport;

    /**
     * Starts with empty lists and default values. If the XML has no installerGui element, readFrom
     * adds only the two predefined applications.
     */
    public InstallerGuiConfig(ProjectFile project) {
        super(project);
        applicationList = new ArrayList<>();
        styleList = new ArrayList<>();
        defaultStyleId = defaultTextA;
        widgetStyleList = new ArrayList<>();
        defaultWidgetStyleId = defaultTextA;
        lookAndFeel = new LookAndFeelConfig(getConfig());
        installerType = defaultInstallerType;
        customCode = new CustomCode(getConfig());
        addOnAppId = defaultTextB;
        autoUpdateDescriptorUrl = defaultTextC;
        useAutoUpdateBaseUrl = defaultUseBaseUrl;
        autoUpdateBaseUrl = defaultTextC;
        propertyChangeSupport = new PropertyChangeSupport(this);
        autoUpdateOptions = new AutoUpdateSettings(project);
    }

    public List<ApplicationConfig> getApplications() {
        return applicationList;
    }

    /**
     * An empty list is ignored and keeps the current applications. Otherwise listeners are
     * notified before the field is replaced, so a listener that calls getApplications at that
     * moment still sees the old list.
     */
    public void setApplications(List<ApplicationConfig> applicationList) {
        if (applicationList.isEmpty()) {
            return;
        }
        firePropertyChange(applicationsKey, null, null);
        this.applicationList = applicationList;
    }

    public List<BeanConfig> getStyles() {
        return styleList;
    }

    /**
     * Unlike setApplications, this accepts an empty list. The given list object itself becomes the
     * field.
     */
    public void setStyles(List<BeanConfig> styleList) {
        firePropertyChange(stylesKey, null, null);
        this.styleList = styleList;
    }

    /**
     * An id containing a colon is resolved in a merged project's compiled media config; a plain id
     * is matched against styleList, including styles nested in groups. Returns null when nothing
     * matches or when the merged project cannot be found or compiled.
     */
    public StyleConfig findStyleById(String styleId) {
        return findByIdOrProject(
                styleId, styleList,
                (s, p) -> p.getMedia().findStyleById(s),
                this::findStyleWhere
        );

    }

    /**
     * Compares getName(false) exactly with name. The first match in depth-first order wins, and
     * disabled styles are not skipped.
     */
    public StyleConfig findStyleByName(String name) {
        return findStyleWhere(styleList, s -> s.getName(false).equals(name));
    }

    private StyleConfig findStyleWhere(List<BeanConfig> list, Predicate<StyleConfig> predicate) {
        return findFirstOfType(list, StyleConfig.class, predicate);
    }

    /**
     * Lists only enabled styles whose bean, instantiated on demand, reports itself standalone. A
     * style whose bean comes back null is left out.
     */
    public List<StyleConfig> getStandaloneStyles() {
        return collectStyles(style -> {
            Style st = style.getOrInstantiateBean();
            return st != null && st.isStandalone();
        });
    }

    /**
     * Returns every enabled style, flattened out of nested groups in list order.
     */
    public List<StyleConfig> getAllStyles() {
        return collectStyles(s -> true);
    }

    private List<StyleConfig> collectStyles(@NotNull Predicate<StyleConfig> filter) {
        List<StyleConfig> styleConfigs = new ArrayList<>();
        collectStylesInto(styleConfigs, styleList, filter);
        return styleConfigs;
    }

    private void collectStylesInto(List<StyleConfig> collection, List<BeanConfig> beanConfigs, @NotNull Predicate<StyleConfig> predicate) {
        collectOfType(collection, beanConfigs, StyleConfig.class, predicate);
    }

    public String getDefaultStyleId() {
        return defaultStyleId;
    }

    /**
     * Fires the change with the old and new ids before storing the new one. The id is not checked
     * against styleList here.
     */
    public void setDefaultStyleId(String defaultStyleId) {
        firePropertyChange(InstallerGuiConfig.defaultStyleIdKey, this.defaultStyleId, defaultStyleId);
        this.defaultStyleId = defaultStyleId;
    }

    public String getDefaultWidgetStyleId() {
        return defaultWidgetStyleId;
    }

    public void setDefaultWidgetStyleId(String defaultWidgetStyleId) {
        firePropertyChange(InstallerGuiConfig.defaultWidgetStyleIdKey, this.defaultWidgetStyleId, defaultWidgetStyleId);
        this.defaultWidgetStyleId = defaultWidgetStyleId;
    }

    public List<BeanConfig> getWidgetStyles() {
        return widgetStyleList;
    }

    public void setWidgetStyles(List<BeanConfig> widgetStyleList) {
        firePropertyChange("widgetStyles", null, null);
        this.widgetStyleList = widgetStyleList;
    }

    private WidgetStyle findWidgetStyleWhere(List<BeanConfig> list, Predicate<WidgetStyle> predicate) {
        return findFirstOfType(list, WidgetStyle.class, predicate);
    }

    public WidgetStyle findWidgetStyleByName(String name) {
        return findWidgetStyleWhere(widgetStyleList, s -> s.getName(false).equals(name));
    }

    public WidgetStyle findWidgetStyleById(String widgetStyleId) {
        return findByIdOrProject(
                widgetStyleId, widgetStyleList,
                (s, p) -> p.getMedia().findWidgetStyleById(s),
                this::findWidgetStyleWhere
        );
    }

    /**
     * Returns only enabled widget styles, flattened from groups in list order, the same way
     * getAllStyles does.
     */
    public List<WidgetStyle> getAllWidgetStyles() {
        List<WidgetStyle> styleConfigs = new ArrayList<>();
        collectOfType(styleConfigs, widgetStyleList, WidgetStyle.class, (s) -> {
            return true;
        });
        return styleConfigs;
    }

    /**
     * Shared by findStyleById and findWidgetStyleById: lookup searches a compiled merged project,
     * and findWithPredicate searches the local candidates. id must not be null, because contains
     * is called on it directly.
     */
    private <T extends BeanConfig> T findByIdOrProject(String id, List<BeanConfig> candidates, BiFunction<String, ProjectConfig, T> lookup, BiFunction<List<BeanConfig>, Predicate<T>, T> findWithPredicate) {
        // IDs of the form "<mergedProjectId>:<id>" refer to a bean in a merged project
        if (id.contains(":")) {
            // For "base:style7", the merged project id is "base" and "style7" is looked up inside
            // that project. Only the first two colon-separated parts are used.
            String[] parts = id.split(":");
            String mergedProjectId = parts[0];
            String screenStyleIdRef = parts[1];
            // A missing merged project is reported on standard error and yields null instead of an
            // exception.
            MergedProject mergedProject = ((ProjectConfig) getConfig()).getTemplates().getMergedProjects().findProject(mergedProjectId);
            if (mergedProject == null) {
                System.err.println("Merged project with ID " + mergedProjectId + " not found");
                return null;
            } else {
                try {
                    // A compilation failure is caught, printed and turned into null, so the caller
                    // sees the same result as for an unknown id.
                    ProjectConfig project = ((ProjectConfig) getConfig()).getCompiledProject(mergedProject);
                    return lookup.apply(screenStyleIdRef, project);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else {
            // Local ids are compared with equals, so the match is exact and case-sensitive.
            return findWithPredicate.apply(candidates, t -> t.getId().equals(id));
        }
    }

    /**
     * Searches depth-first in list order. An item of the requested type is tested against the
     * predicate; a group that is not of that type is searched recursively; the first hit is
     * returned at once. Enabled state is not consulted, and null means no match at any depth.
     */
    private <T extends BeanConfig> T findFirstOfType(List<BeanConfig> candidates, Class<T> clazz, Predicate<T> predicate) {
        for (BeanConfig beanConfig : candidates) {
            if (clazz.isInstance(beanConfig)) {
                T t = clazz.cast(beanConfig);
                if (predicate.test(t)) {
                    return t;
                }
            } else if (beanConfig instanceof GroupConfig<?> group) {
                T t = findFirstOfType(group.getBeanConfigs(), clazz, predicate);
                if (t != null) {
                    return t;
                }
            }
        }

        return null;
    }

    /**
     * Appends matches in depth-first list order. Unlike findFirstOfType, it adds only enabled
     * items, while groups are descended into without checking their own enabled state.
     */
    private <T extends BeanConfig> void collectOfType(List<T> collection, List<BeanConfig> all, Class<T> clazz, @NotNull Predicate<T> predicate) {
        for (BeanConfig beanConfig : all) {
            if (clazz.isInstance(beanConfig)) {
                T t = clazz.cast(beanConfig);
                if (t.isEnabled() && predicate.test(t)) {
                    collection.add(t);
                }
            } else if (beanConfig instanceof GroupConfig g) {
                collectOfType(collection, g.getBeanConfigs(), clazz, predicate);
            }
        }
    }

    public void addBeanChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Iterates over the array copy from getPropertyChangeListeners, so removing listeners does not
     * disturb the loop. It then releases the custom code loaders. Listeners added through
     * addRecursiveListener are not removed here.
     */
    public void clearListeners() {
        for (PropertyChangeListener propertyChangeListener : propertyChangeSupport.getPropertyChangeListeners()) {
            propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
        }
        customCode.releaseLoaders();
    }

    /**
     * Relocates the custom code and auto-update file references first, then the paths in the
     * applications and screen styles.
     */
    public void makePathsRelative(File oldBaseDirectory, File newBaseDirectory) {
        this.customCode.relocateHandlers(oldBaseDirectory, newBaseDirectory);
        this.autoUpdateOptions.remapFiles(oldBaseDirectory, newBaseDirectory);
        // The non-short-circuit | makes the second list get processed even when the first already
        // changed; beanChanged fires once if either list changed.
        boolean changed = makeListPathsRelative(applicationList, oldBaseDirectory, newBaseDirectory) | makeListPathsRelative(styleList, oldBaseDirectory, newBaseDirectory);
        if (changed) {
            fireBeanChanged();
        }

    }

    public void fireBeanChanged() {
        propertyChangeSupport.firePropertyChange("beanChanged", null, null);
    }

    /**
     * Visits every bean and returns true if at least one reported a changed path.
     */
    private boolean makeListPathsRelative(List<? extends BeanConfig> beanConfigList, File oldBaseDirectory, File newBaseDirectory) {
        boolean changed = false;

        for (BeanConfig beanConfig : beanConfigList) {
            changed |= beanConfig.makeAllPathsRelative(oldBaseDirectory, newBaseDirectory);
        }

        return changed;
    }

    /**
     * Registers the listener on this section and on its look-and-feel and custom code children.
     * removeRecursiveListener, called with the same listener, undoes all three.
     */
    public void addRecursiveListener(PropertyChangeListener listener) {
        addListener(listener);
        lookAndFeel.addListener(listener);
        customCode.addListener(listener);
    }

    public void removeRecursiveListener(PropertyChangeListener listener) {
        removeListener(listener);
        lookAndFeel.removeListener(listener);
        customCode.removeListener(listener);
    }

    public InstallerType getInstallerType() {
        return installerType;
    }

    /**
     * A real change fires beanChanged first. The typed property change then fires on every call,
     * with old and new values, before the field is set.
     */
    public void setInstallerType(InstallerType installerType) {
        if (this.installerType != installerType) {
            fireBeanChanged();
        }

        firePropertyChange(installerTypeKey, this.installerType, installerType);
        this.installerType = installerType;
    }

    /**
     * The stored id goes through resolvePath with the given flag, the same way the two auto-update
     * URL getters handle their values.
     */
    public String getAddOnAppId(boolean checkSystemProperty) {
        return resolvePath(addOnAppId, checkSystemProperty);
    }

    public void setAddOnAppId(String addOnApplicationId) {
        firePropertyChange(addOnAppIdKey, this.addOnAppId, addOnApplicationId);
        this.addOnAppId = addOnApplicationId;
    }

    public String getAutoUpdateDescriptorUrl(boolean checkSystemProperty) {
        return resolvePath(autoUpdateDescriptorUrl, checkSystemProperty);
    }

    public void setAutoUpdateDescriptorUrl(String autoUpdateDescriptorUrl) {
        firePropertyChange(autoUpdateDescriptorUrlKey, this.autoUpdateDescriptorUrl, autoUpdateDescriptorUrl);
        this.autoUpdateDescriptorUrl = autoUpdateDescriptorUrl;
    }

    public boolean isUseAutoUpdateBaseUrl() {
        return useAutoUpdateBaseUrl;
    }

    public void setUseAutoUpdateBaseUrl(boolean useAutoUpdateBaseUrl) {
        firePropertyChange(useAutoUpdateBaseUrlKey, this.useAutoUpdateBaseUrl, useAutoUpdateBaseUrl);
        this.useAutoUpdateBaseUrl = useAutoUpdateBaseUrl;
    }

    public String getAutoUpdateBaseUrl(boolean checkSystemProperty) {
        return resolvePath(autoUpdateBaseUrl, checkSystemProperty);
    }

    public void setAutoUpdateBaseUrl(String autoUpdateBaseUrl) {
        firePropertyChange(autoUpdateBaseUrlKey, this.autoUpdateBaseUrl, autoUpdateBaseUrl);
        this.autoUpdateBaseUrl = autoUpdateBaseUrl;
    }

    public AutoUpdateSettings getAutoUpdateOptions() {
        return autoUpdateOptions;
    }

    /**
     * Looks up the application whose id equals the type's id, and returns null if that application
     * has not been added.
     */
    public ApplicationConfig findApplicationByType(ApplicationType type) {
        return findApplicationById(type.getId());
    }

    /**
     * Searches only the top-level applications, matching the exact id; nested beans are not
     * searched, and null means not found.
     */
    public ApplicationConfig findApplicationById(String id) {
        for (ApplicationConfig applicationConfig : applicationList) {
            if (applicationConfig.getId().equals(id)) {
                return applicationConfig;
            }
        }

        return null;
    }

    /**
     * The project's findReference decides how the id is resolved; the lambda searches a merged
     * project's applications by id.
     */
    public ApplicationConfig findMergedApplication(String applicationId) {
        return ((ProjectConfig) getConfig()).findReference(applicationId, (mergedProject, id) -> mergedProject.getMedia().findApplicationById(id));
    }

    public LookAndFeelConfig getLookAndFeel() {
        return lookAndFeel;
    }

    public CustomCode getCustomCode() {
        return customCode;
    }

    /**
     * Merged projects write only the applications and the two style lists. The installer type,
     * add-on id, auto-update URLs and owned settings are written only for the main project.
     */
    @Override
    public void writeTo(Element parent) {
        Element installerGuiElement = new Element(installerGuiKey);
        if (!isMergedProject()) {
            writeAttribute(installerGuiElement, installerTypeKey, installerType, defaultInstallerType);
            writeAttribute(installerGuiElement, addOnAppIdKey, addOnAppId, defaultTextB);
            writeAttribute(installerGuiElement, autoUpdateDescriptorUrlKey, autoUpdateDescriptorUrl, defaultTextC);
            writeAttribute(installerGuiElement, useAutoUpdateBaseUrlKey, useAutoUpdateBaseUrl, defaultUseBaseUrl);
            writeAttribute(installerGuiElement, autoUpdateBaseUrlKey, autoUpdateBaseUrl, defaultTextC);
            lookAndFeel.writeTo(installerGuiElement);
            customCode.writeTo(installerGuiElement);
            autoUpdateOptions.writeTo(installerGuiElement);
        }

        writeApplications(installerGuiElement);
        appendElement(installerGuiElement, parent);
    }

    /**
     * Also writes the screen and widget style lists, so all three lists sit as siblings under the
     * installerGui element, with applications first.
     */
    private void writeApplications(Element parent) {
        Element applicationsElement = new Element(applicationsKey);
        for (ApplicationConfig applicationConfig : applicationList) {
            applicationConfig.writeTo(applicationsElement);
        }

        appendElement(applicationsElement, parent);
        writeStyleList(parent, stylesKey, defaultStyleIdKey, defaultStyleId, styleList);
        writeStyleList(parent, widgetStylesKey, defaultWidgetStyleIdKey, defaultWidgetStyleId, widgetStyleList);
    }

    /**
     * Writes the default id attribute, then each top-level entry, groups included; each entry
     * writes its own nested children.
     */
    private void writeStyleList(Element parent, String elementName, String defaultIdKey, String defaultId, List<BeanConfig> styleConfigList) {
        Element beanSelection = new Element(elementName);
        setAttribute(beanSelection, defaultIdKey, defaultId);

        for (BeanConfig styleConfig : styleConfigList) {
            styleConfig.writeTo(beanSelection);
        }

        appendElement(beanSelection, parent);
    }

    /**
     * Without an installerGui element, the section resets to the two predefined applications and
     * empty style lists, and no template styles are loaded. With one, the attributes and owned
     * settings are read immediately.
     */
    @Override
    public void readFrom(Element parent) {
        Element installerGuiElement = parent.getChild(installerGuiKey);
        if (installerGuiElement == null) {
            applicationList.clear();
            addDefaultApplications();
            styleList.clear();
            widgetStyleList.clear();

        } else {
            // The current field values serve as defaults, so a missing attribute keeps whatever
            // the object already held.
            installerType = (InstallerType) readEnumAttribute(installerGuiElement, installerTypeKey, installerType);
            addOnAppId = readStringAttribute(installerGuiElement, addOnAppIdKey, addOnAppId);
            autoUpdateDescriptorUrl = readStringAttribute(installerGuiElement, autoUpdateDescriptorUrlKey, autoUpdateDescriptorUrl);
            useAutoUpdateBaseUrl = readBooleanAttribute(installerGuiElement, useAutoUpdateBaseUrlKey, useAutoUpdateBaseUrl);
            autoUpdateBaseUrl = readStringAttribute(installerGuiElement, autoUpdateBaseUrlKey, autoUpdateBaseUrl);
            lookAndFeel.readFrom(installerGuiElement);
            customCode.readFrom(installerGuiElement);
            autoUpdateOptions.readFrom(installerGuiElement);
            // The applications and both style lists are loaded before refreshEditors and
            // finalizeStyles walk them. This whole block runs on the event dispatch thread, not
            // inline.
            GuiUtil.run(() -> {
                readApplications(installerGuiElement);
                readStyles(installerGuiElement);
                readWidgetStyles(installerGuiElement);
                refreshEditors();
                finalizeStyles();
            });
        }
    }

    /**
     * Rebuilds the list from the application children in document order, then adds the install and
     * uninstall applications if the file lacks them.
     */
    private void readApplications(Element installerGuiElement) {
        Element applicationsElement = installerGuiElement.getChild(applicationsKey);
        applicationList.clear();
        if (applicationsElement != null) {
            for (Element applicationElement : applicationsElement.getChildren("application")) {
                ApplicationConfig applicationConfig = new ApplicationConfig(getConfig());
                applicationConfig.readFrom(applicationElement);
                applicationList.add(applicationConfig);
            }
        }

        addDefaultApplications();
    }

    /**
     * A present styles element is read as written; an absent one loads the template styles
     * instead. defaultStyleId is read only when the element exists.
     */
    private void readStyles(Element installerGuiElement) {
        Element beanSelection = installerGuiElement.getChild(stylesKey);
        styleList.clear();
        if (beanSelection != null) {
            defaultStyleId = readStringAttribute(beanSelection, defaultStyleIdKey, defaultStyleId);

            for (Element styleElement : beanSelection.getChildren()) {
                BeanConfig styleConfig = switch (styleElement.getName()) {
                    case "style" -> new StyleConfig(getConfig());
                    case "group" -> new GroupBean(getConfig());
                    default -> null;
                };

                if (styleConfig != null) {
                    styleConfig.readFrom(styleElement);
                    styleList.add(styleConfig);
                }
            }
        } else {
            loadDefaultStyles();
        }
    }

    /**
     * Copies the template project's styles into this project and passes the template default id
     * with the copied list to BeanIdUtils.mapId. A null result raises IllegalStateException. The
     * field gets a new list object, and editors then reapply their style names.
     */
    public void loadDefaultStyles() {
        InstallerGuiConfig defaults = ProjectConfig.loadTemplates().getMedia();
        styleList = BeanIdUtils.copyBeans(defaults.getStyles(), getConfig());
        defaultStyleId = BeanIdUtils.mapId(defaults.getDefaultStyleId(), styleList);
        if (defaultStyleId == null) {
            throw new IllegalStateException("Default screen style ID " + defaults.getDefaultStyleId() + " not found in application templates");
        }

        refreshEditors();
    }

    /**
     * Follows the same scheme as readStyles, for widgetStyle and group children, falling back to
     * the template widget styles.
     */
    private void readWidgetStyles(Element installerGuiElement) {
        Element widgetStylesElement = installerGuiElement.getChild(widgetStylesKey);
        widgetStyleList.clear();
        if (widgetStylesElement != null) {
            defaultWidgetStyleId = readStringAttribute(widgetStylesElement, defaultWidgetStyleIdKey, defaultWidgetStyleId);

            for (Element e : widgetStylesElement.getChildren()) {
                BeanConfig config = switch (e.getName()) {
                    case "widgetStyle" -> new WidgetStyle(getConfig());
                    case "group" -> new GroupBean(getConfig());
                    default -> null;
                };

                if (config != null) {
                    config.readFrom(e);
                    widgetStyleList.add(config);
                }
            }
        } else {
            loadDefaultWidgetStyles();
        }
    }

    /**
     * Mirrors loadDefaultStyles for widget styles, but finishes with finalizeStyles instead of
     * refreshEditors.
     */
    public void loadDefaultWidgetStyles() {
        InstallerGuiConfig defaults = ProjectConfig.loadTemplates().getMedia();
        widgetStyleList = BeanIdUtils.copyBeans(defaults.getWidgetStyles(), getConfig());
        defaultWidgetStyleId = BeanIdUtils.mapId(defaults.getDefaultWidgetStyleId(), widgetStyleList);
        if (defaultWidgetStyleId == null) {
            throw new IllegalStateException("Default widget style ID " + defaults.getDefaultWidgetStyleId() + " not found in application templates");
        }

        finalizeStyles();
    }

    /**
     * Uses findItem as a visitor: the filter always returns false, so no item is selected and no
     * match cuts the walk short. deriveStyleName is called on each styled application item; styles
     * themselves are excluded.
     */
    public void resetEditors() {
        findItem(new BeanConfig.BeanFilter() {
            @Override
            public boolean accept(BeanConfig config) {
                if (config instanceof StyledElevatedItem) {
                    ((StyledElevatedItem) config).deriveStyleName();
                }

                return false;
            }
        }, false);
    }

    /**
     * Uses the same visitor pattern as resetEditors but calls applyStyleName. readFrom runs it
     * after all lists are loaded.
     */
    public void refreshEditors() {
        findItem(new BeanConfig.BeanFilter() {
            @Override
            public boolean accept(BeanConfig config) {
                if (config instanceof StyledElevatedItem) {
                    ((StyledElevatedItem) config).applyStyleName();
                }

                return false;
            }
        }, false);
    }

    /**
     * Walks the application items and then the screen styles, because includeStyles is true and
     * nothing is ever accepted. Each StyleConfig resolves its widget style name.
     */
    public void prepareStyles() {
        findItem(new BeanConfig.BeanFilter() {
            @Override
            public boolean accept(BeanConfig config) {
                if (config instanceof StyleConfig) {
                    ((StyleConfig) config).resolveWidgetStyleName();
                }

                return false;
            }
        }, true);
    }

    /**
     * Counterpart of prepareStyles that calls resolveWidgetStyleId. It runs last in readFrom,
     * after the widget style list has been read.
     */
    public void finalizeStyles() {
        findItem(new BeanConfig.BeanFilter() {
            @Override
            public boolean accept(BeanConfig config) {
                if (config instanceof StyleConfig) {
                    ((StyleConfig) config).resolveWidgetStyleId();
                }

                return false;
            }
        }, true);
    }

    private boolean isMergedProject() {
        return ((ProjectConfig) getConfig()).isMergedProject();
    }

    /**
     * Merged projects get no predefined applications. For other projects, install and uninstall
     * are added unless their ids are already present.
     */
    private void addDefaultApplications() {
        if (!isMergedProject()) {
            this.addApplication(new ApplicationConfig(getConfig(), ApplicationType.INSTALL, new InstallSequence()));
            this.addApplication(new ApplicationConfig(getConfig(), ApplicationType.UNINSTALL, new UninstallSequence()));
        }
    }

    /**
     * Duplicate ids are ignored. The new entry goes after all predefined entries found: with
     * [install, customA], adding uninstall counts one predefined id and inserts at index 1, giving
     * [install, uninstall, customA].
     */
    private void addApplication(ApplicationConfig applicationConfig) {
        int predefinedApplicationsCount = 0;

        for (ApplicationConfig config : applicationList) {
            String id = config.getId();
            if (id.equals(applicationConfig.getId())) {
                return;
            }

            if (ApplicationType.fromId(id) != null) {
                ++predefinedApplicationsCount;
            }
        }

        // predefined applications stay in front of custom ones
        applicationList.add(predefinedApplicationsCount, applicationConfig);
    }

    /**
     * Writes only enabled applications, then sections for styles, look and feel, custom code,
     * installer type and auto-update settings, all between the header and the footer.
     */
    public void printSummary(PrintWriter writer, ProjectContext context, ReportOptions options) {
        TableWriter.writeHeader(writer, context.getStepRegistry().getTitle(InstallerStep.class));
        TableWriter.startContent(writer);
        ItemSummaryWriter itemSummaryWriter = new ItemSummaryWriter(options, (ProjectConfig) getConfig());

        for (ApplicationConfig applicationConfig : applicationList) {
            if (applicationConfig.isEnabled()) {
                itemSummaryWriter.writeApplication(writer, applicationConfig);
            }
        }

        TableWriter.startSection(writer, "Styles", null);
        printDefaultStyle(writer);
        itemSummaryWriter.writeBeans(writer, styleList);
        TableWriter.endSection(writer);
        TableWriter.startSection(writer, "Look and Feel", null);
        lookAndFeel.printSummary(writer);
        TableWriter.endSection(writer);
        TableWriter.startSection(writer, "Custom Code & Resources", null);
        customCode.writeReport(writer);
        TableWriter.endSection(writer);
        TableWriter.startSection(writer, "Update options", null);
        printInstallerType(writer);
        TableWriter.endSection(writer);
        TableWriter.startSection(writer, "Auto-update options", null);
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"URL for updates.xml", TextUtil.format(autoUpdateDescriptorUrl)});
        // The base URL cell depends on useAutoUpdateBaseUrl through TableWriter.valueIf.
        rows.add(new String[]{"Base URL", TableWriter.valueIf(useAutoUpdateBaseUrl, autoUpdateBaseUrl)});
        autoUpdateOptions.printSummary(writer, rows);
        TableWriter.endSection(writer);
        TableWriter.endContent(writer);
        TableWriter.writeFooter(writer);
    }

    /**
     * Resolves the default style through the project's media config and prints <not found> when
     * the lookup returns null, which includes merged project ids that cannot be resolved.
     */
    private void printDefaultStyle(PrintWriter writer) {
        List<String[]> rows = new ArrayList<>();
        InstallerGuiConfig installerGui = ((ProjectConfig) getConfig()).getMedia();
        StyleConfig defaultStyle = installerGui.findStyleById(installerGui.getDefaultStyleId());

        rows.add(new String[]{"Default style", defaultStyle == null ? "<not found>" : defaultStyle.toString()});

        TableWriter.writeTable(writer, rows);
    }

    /**
     * The add-on target row appears only for ADD_ON installers and comes after the installer type
     * row.
     */
    private void printInstallerType(PrintWriter writer) {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Application ID", ((ProjectConfig) getConfig()).getTemplates().getApplicationId(false)});
        List<String[]> innerRows = new ArrayList<>();
        if (installerType == InstallerType.ADD_ON) {
            innerRows.add(new String[]{"Add-on target application ID", TextUtil.format(addOnAppId)});
        }

        rows.add(new String[]{"Installer type", installerType.toString()});
        rows.addAll(innerRows);
        TableWriter.writeTable(writer, rows);
    }

    /**
     * Releases the bean instances of each application's screens and startup screen, then those of
     * the screen styles. The non-short-circuit | makes every release call run even after an
     * earlier one reported a change.
     */
    public boolean releaseBeanInstances() {
        boolean changed = false;

        for (ApplicationConfig applicationConfig : applicationList) {
            changed = changed | releaseBeanInstancesIn(applicationConfig.getScreens()) | releaseBeanInstance(applicationConfig.getStartupScreen());
        }

        return changed | releaseBeanInstancesIn(styleList);
    }

    private boolean releaseBeanInstancesIn(List<? extends BeanConfig> beanConfigList) {
        boolean changed = false;

        for (BeanConfig beanConfig : beanConfigList) {
            changed |= releaseBeanInstance(beanConfig);
        }

        return changed;
    }

    /**
     * For screens, also releases the action configs and child configs through
     * releaseBeanInstancesIn.
     */
    private boolean releaseBeanInstance(BeanConfig beanConfig) {
        boolean changed = beanConfig.releaseBeanInstance(true);
        if (beanConfig instanceof ScreenConfig screenConfig) {
            changed = changed | releaseBeanInstancesIn(screenConfig.getActionConfigs()) | releaseBeanInstancesIn(screenConfig.getChildren());
        }

        return changed;
    }

    public <C extends Bean> BeanConfig<C> findItemOfType(Class<C> clazz) {
        return BeanConfig.find(new BeanConfig.TypeFilter(clazz), applicationList);
    }

    /**
     * Searches the applications first, and searches the screen styles only when nothing matched
     * and includeStyles is true; widget styles are never searched.
     */
    public BeanConfig findItem(BeanConfig.BeanFilter filter, boolean includeStyles) {
        BeanConfig beanConfig = BeanConfig.find(filter, applicationList);
        if (beanConfig == null && includeStyles) {
            beanConfig = BeanConfig.find(filter, styleList);
        }

        return beanConfig;
    }

    public BeanConfig findItemById(String id) {
        return BeanConfig.find(new BeanConfig.IdFilter(id), applicationList);
    }

    /**
     * Returns the first application whose bean tree contains an item with the same id, or null.
     */
    public ApplicationConfig findApplicationFor(BeanConfig item) {
        for (ApplicationConfig applicationConfig : applicationList) {
            if (applicationConfig.findBean(new BeanConfig.IdFilter(item.getId())) != null) {
                return applicationConfig;
            }
        }

        return null;
    }

    /**
     * Collects the target ids of enabled links in the applications' screen trees. The
     * LinkedHashSet removes duplicates and keeps first-seen order.
     */
    public Set<String> getReferencedIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();

        for (ApplicationConfig applicationConfig : applicationList) {
            collectReferencedIds(applicationConfig.getScreens(), ids);
        }

        return ids;
    }

    /**
     * Descends into groups and into screens' action configs. Disabled links are skipped, and no
     * other bean type is descended into.
     */
    private void collectReferencedIds(List<BeanConfig> beanConfigs, Set<String> ids) {
        for (BeanConfig beanConfig : beanConfigs) {
            if (beanConfig instanceof LinkConfig linkConfig) {
                if (linkConfig.isEnabled()) {
                    ids.add(linkConfig.getTargetId());
                }
            } else if (beanConfig instanceof GroupConfig groupConfig) {
                collectReferencedIds(groupConfig.getBeanConfigs(), ids);
            } else if (beanConfig instanceof ScreenConfig screenConfig) {
                collectReferencedIds(screenConfig.getActionConfigs(), ids);
            }
        }

    }
}
