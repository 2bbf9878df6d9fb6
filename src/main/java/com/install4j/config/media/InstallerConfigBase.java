/*
 * Holds the build settings shared by all installer media types and serializes them to and from
 * JDOM elements. The constructor creates the nested objects (exclusion list, variable overrides,
 * principal language, descriptor, auto-update file list, look-and-feel settings) and takes
 * defaults from overridable hooks. writeChildren and readChildren walk the same fields in the same
 * order, each write passing the default that the matching read falls back to. Setters fire a
 * property change before storing, and several getters combine this set's choices with project-wide
 * settings to give effective values.
 */
package com.install4j.config.media;

import com.welneria.internal.util.FileNameUtil;
import com.welneria.internal.util.WriteMode;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdPolymorphicBase;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.BuildConfigBase;
import com.install4j.config.ConfigItem;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.LookAndFeelConfig;
import com.install4j.config.MediaSetsConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.component.Component2;
import com.install4j.config.distribution.ExclusionList;
import com.install4j.config.jre.JreBundle;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher.TextContent;
import com.install4j.config.settings.AutoUpdateSettings;
import com.install4j.config.settings.MergedProject;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.Language;
import com.install4j.gui.ProjectContext;
import com.install4j.report.TableWriter;
import com.install4j.steps.MediaFilesStep;
import com.install4j.gui.steps.media.BasePage;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.MediaPageFactory;
import com.install4j.runtime.installer.MediaPlatformType;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

@XsdComplexType
@XsdPolymorphicBase
public abstract class InstallerConfigBase extends BuildConfigBase implements PlatformMediaConfig {
    @XsdDoc("Per-media-set override of the project-wide media file name pattern. Empty falls back to <application>/mediaFilePattern.")
    public static final String MEDIA_FILE_NAME_KEY = "mediaFileName";

    @XsdDoc("Default install directory for this media set. Often defaults to ${compiler:sys.shortName}; may contain compiler variables.")
    public static final String INSTALL_DIR_KEY = "installDir";

    @XsdDoc("When true, this media set uses its own principal language instead of the project's.")
    public static final String OVERRIDE_PRINCIPAL_LANGUAGE_KEY = "overridePrincipalLanguage";

    @XsdDoc("When true, the postProcessor command is run after the media file is built.")
    public static final String RUN_POST_PROCESSOR_KEY = "runPostProcessor";

    @XsdDoc("Command line for an external post-processor invoked after a successful build. Receives the media file path as ${compiler:sys.mediaFile}.")
    public static final String POST_PROCESSOR_KEY = "postProcessor";

    @XsdDoc("When true, a non-zero exit from the post-processor fails the build; otherwise it is treated as a warning.")
    public static final String FAIL_ON_POST_PROCESSOR_ERROR_KEY = "failOnPostProcessorError";

    @XsdDoc("When true, the legacy media file id format from pre-8 install4j is preserved for compatibility with existing auto-update flows.")
    public static final String USE_LEGACY_MEDIA_FILE_IDS_KEY = "useLegacyMediaFileIds";

    @XsdDoc("Comma-separated list of legacy media file ids that this media set is known under, used for auto-update id matching.")
    public static final String LEGACY_MEDIA_FILE_IDS_KEY = "legacyMediaFileIds";

    @XsdDoc("Reference to a component or launcher id elsewhere in the project (depending on the wrapping element: excludedComponents, includedDownloadableComponents, excludedLaunchers).")
    private static final String ID_KEY = "id";

    private static final String EXCLUDED_LAUNCHERS_KEY = "excludedLaunchers";
    private static final String LAUNCHER_ELEMENT = "launcher";
    private static final String OVERRIDDEN_PRINCIPAL_LANGUAGE_ELEMENT = "overriddenPrincipalLanguage";
    private static final String EXCLUDED_BEANS_ELEMENT = "excludedBeans";
    private static final String BEAN_ELEMENT = "bean";

    @XsdDoc("Reference to the bean's id (matches a screen/action/form-component id elsewhere in the project).")
    private static final String REF_ID_KEY = "refId";

    @XsdDoc("Base URL from which downloadable components are fetched at install time. Required when any component has downloadable=true.")
    private static final String DOWNLOAD_URL_KEY = "downloadURL";

    @XsdDoc("Components excluded from this media set. Their files are not embedded and the entries are hidden from the user.")
    private static final String EXCLUDED_COMPONENTS_KEY = "excludedComponents";

    protected static final String COMPONENT_ELEMENT = "component";

    @XsdDoc("Downloadable components whose archives are bundled into this media set instead of being downloaded at install time. Effective when includeAllDownloadableComponents=false.")
    private static final String INCLUDED_DOWNLOADABLE_COMPONENTS_KEY = "includedDownloadableComponents";

    @XsdDoc("When true, all downloadable components are bundled directly into this media set. Off by default for online installers.")
    private static final String INCLUDE_ALL_DOWNLOADABLE_COMPONENTS_KEY = "includeAllDownloadableComponents";

    @XsdDoc("When true, this media set uses its own look and feel instead of the project-wide one.")
    private static final String OVERRIDE_LAF_KEY = "overrideLaf";

    public abstract MediaSetCompiler createCompiler(MediaBuilder mediaBuilder);

    public abstract void initDefaults();

    public abstract MediaPlatformType getPlatformType();

    /**
     * Called from this class's constructor, before any subclass field initializers run, so
     * implementations must not depend on subclass fields; the result is stored as cachedDescriptor
     * and not reassigned in this class.
     */
    public abstract JreBundle createDescriptor();

    /**
     * Supplies both the initial includeAllDownloadableComponents value and its default when
     * writing, so a fresh object and one read from an element without that attribute agree.
     */
    protected abstract boolean bundlesDownloadablesByDefault();

    /**
     * These defaults match the field initializers below, so the value a new object starts with is
     * the same one writeChildren treats as default.
     */
    private static final String DEFAULT_POST_PROCESSOR = "";

    private static final boolean DEFAULT_RUN_POST_PROCESSOR = false;

    private static final boolean DEFAULT_FAIL_ON_POST_PROCESSOR_ERROR = false;

    private static final String DEFAULT_LEGACY_MEDIA_FILE_IDS = "";
    private static final boolean DEFAULT_USE_LEGACY_MEDIA_FILE_IDS = false;

    private static final boolean DEFAULT_OVERRIDE_PRINCIPAL_LANGUAGE = false;
    
    private static final String DEFAULT_DOWNLOAD_URL = "";
    private static final String DEFAULT_EMPTY_STRING = "";

    private static final boolean DEFAULT_OVERRIDE_LAF = false;

    /**
     * Empty means no per-set name, and getDefaultMediaFileName then falls back to the project's
     * media file pattern.
     */
    private String mediaFileName = "";

    private String installDir;

    private List<String> excludedLaunchers;

    private ExclusionList mediaVariables;

    private VariableOverrides variableOverrides;

    private List<String> excludedBeans = new ArrayList<>();

    private Language principalLanguage;

    private boolean overridePrincipalLanguage = DEFAULT_OVERRIDE_PRINCIPAL_LANGUAGE;

    private JreBundle cachedDescriptor;

    private boolean runPostProcessor = DEFAULT_RUN_POST_PROCESSOR;

    private String postProcessor = "";

    private boolean failOnPostProcessorError = false;

    private AutoUpdateSettings fileList;

    private boolean useLegacyMediaFileIds = false;

    private String legacyMediaFileIds = DEFAULT_LEGACY_MEDIA_FILE_IDS;
    
    private String downloadUrl = DEFAULT_DOWNLOAD_URL;

    private List<String> excludedComponents;

    private boolean includeAllDownloadableComponents;

    private List<String> includedDownloadableComponents;

    private boolean overrideLaf = DEFAULT_OVERRIDE_LAF;

    private LookAndFeelConfig launcherSettings;

    /**
     * Fields with initializers are set once super returns, then this body creates the nested
     * objects, all with the same projectFile, and installDir and includeAllDownloadableComponents
     * come from the hooks so subclasses change defaults without touching this constructor.
     */
    protected InstallerConfigBase(ProjectFile projectFile, String name) {
        super(projectFile, name);
        excludedLaunchers = new ArrayList<>();
        mediaVariables = new ExclusionList(projectFile);
        variableOverrides = new VariableOverrides(projectFile);
        // createPrincipalLanguage and createDescriptor call getProject, which casts the stored
        // config to ProjectConfig, so the projectFile passed in must be a ProjectConfig.
        principalLanguage = createPrincipalLanguage();
        cachedDescriptor = createDescriptor();
        fileList = new AutoUpdateSettings(projectFile);
        installDir = defaultInstallDir();
        excludedComponents = new ArrayList<>();
        includedDownloadableComponents = new ArrayList<>();
        includeAllDownloadableComponents = bundlesDownloadablesByDefault();
        launcherSettings = new LookAndFeelConfig(projectFile);
    }

    /**
     * Whether the media set installs on a platform with Unix conventions.
     */
    /**
     * Media files for other platforms than Windows need the multi-platform edition.
     */
    public boolean requiresMultiPlatformEdition() {
        return getPlatformType() != MediaPlatformType.WINDOWS;
    }

    public boolean isUnixLike() {
        return true;
    }

    /**
     * Whether the installer runtime runs for this media file, so that its look and feel can be
     * set in the media wizard.
     */
    public boolean hasInstallerWizard() {
        return true;
    }

    /**
     * Subclasses may override this; the same value seeds installDir in the constructor and serves
     * as its default in writeChildren, so the two stay in step.
     */
    protected String defaultInstallDir() {
        return "${compiler:sys.shortName}";
    }

    @Override
    public void makeAllPathsRelative(File oldDir, File newDir) {
        // The localization file is read unexpanded (false) so the stored reference is rebased from
        // oldDir to newDir, and the file list and descriptor rebase their own paths the same way.
        principalLanguage.setLocalizationFile(ProjectConfig.resolveReference(principalLanguage.getLocalizationFile(false), oldDir, newDir));
        fileList.remapFiles(oldDir, newDir);
        cachedDescriptor.remapPaths(oldDir, newDir);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // Registers the listener on this object and on the principal language, descriptor, file
        // list and look-and-feel settings, so edits inside those objects reach the same listener;
        // removePropertyChangeListener undoes the same calls.
        addListener(l);
        principalLanguage.addPropertyChangeListener(l);
        cachedDescriptor.addPropertyChangeListener(l);
        fileList.addPropertyChangeListener(l);
        launcherSettings.addPropertyChangeListener(l);
        fileList.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        removeListener(l);
        principalLanguage.removePropertyChangeListener(l);
        cachedDescriptor.removePropertyChangeListener(l);
        fileList.removePropertyChangeListener(l);
        launcherSettings.removePropertyChangeListener(l);
        fileList.removePropertyChangeListener(l);
    }

    public String getResolvedMediaFileName() {
        // The chosen name is then passed to FileNameUtil.replaceWithUnderscores together with the
        // project's two flags for dots and spaces.
        String defaultMediaFileName = getDefaultMediaFileName();

        Install4JApplicationConfig generatorSettings = getProject().getTemplates();
        return FileNameUtil.replaceWithUnderscores(defaultMediaFileName, generatorSettings.isConvertDotsToUnderscores(), generatorSettings.isConvertSpacesToUnderscores());
    }

    private String getDefaultMediaFileName() {
        // Both candidates are read expanded and trimmed, so a per-set name of only spaces counts
        // as empty; for example "  " trims to "" and the trimmed project pattern is returned
        // instead.
        String mediaFileName = getMediaFileName(true).trim();
        if (!mediaFileName.isEmpty()) {
            return mediaFileName;
        }

        return getProject().getTemplates().getMediaFilePattern(true).trim();
    }

    public String getMediaFileName(boolean expanded) {
        // The flag goes to resolvePath; the field keeps the text exactly as it was set.
        return resolvePath(mediaFileName, expanded);
    }

    public void setMediaFileName(String mediaFileName) {
        // The event fires before the field changes, so a listener that calls the getter during
        // notification still sees the old value; every setter in this class uses this order.
        firePropertyChange(MEDIA_FILE_NAME_KEY, this.mediaFileName, mediaFileName);
        this.mediaFileName = mediaFileName;
    }

    public String getInstallDir(boolean expanded) {
        return resolvePath(installDir, expanded);
    }

    public void setInstallDir(String installDir) {
        firePropertyChange(INSTALL_DIR_KEY, this.installDir, installDir);
        this.installDir = installDir;
    }

    public boolean isRunPostProcessor() {
        return runPostProcessor;
    }

    public void setRunPostProcessor(boolean runPostProcessor) {
        firePropertyChange(RUN_POST_PROCESSOR_KEY, this.runPostProcessor, runPostProcessor);
        this.runPostProcessor = runPostProcessor;
    }

    public String getPostProcessor(boolean expanded) {
        return resolvePath(postProcessor, expanded);
    }

    public void setPostProcessor(String postProcessor) {
        firePropertyChange(POST_PROCESSOR_KEY, this.postProcessor, postProcessor);
        this.postProcessor = postProcessor;
    }

    public boolean isFailOnPostProcessorError() {
        return failOnPostProcessorError;
    }

    public void setFailOnPostProcessorError(boolean failOnPostProcessorError) {
        firePropertyChange(FAIL_ON_POST_PROCESSOR_ERROR_KEY, this.failOnPostProcessorError, failOnPostProcessorError);
        this.failOnPostProcessorError = failOnPostProcessorError;
    }

    /**
     * Returns the live list, so callers that add or remove ids change this set directly and no
     * property change fires.
     */
    public List<String> getExcludedLaunchers() {
        return excludedLaunchers;
    }

    public ExclusionList getMediaVariables() {
        return mediaVariables;
    }

    public VariableOverrides getVariableOverrides() {
        return variableOverrides;
    }

    public List<String> getExcludedBeans() {
        return excludedBeans;
    }

    public void setExcludedBeans(List<String> excludedBeans) {
        // Unlike setExcludedComponents, this fires without comparing the lists and then keeps the
        // caller's list itself, which readExcludedBeans later clears and refills in place.
        firePropertyChange(EXCLUDED_BEANS_ELEMENT, this.excludedBeans, excludedBeans);
        this.excludedBeans = excludedBeans;
    }

    public boolean isOverridePrincipalLanguage() {
        return overridePrincipalLanguage;
    }

    public void setOverridePrincipalLanguage(boolean b) {
        firePropertyChange(OVERRIDE_PRINCIPAL_LANGUAGE_KEY, this.overridePrincipalLanguage, b);
        this.overridePrincipalLanguage = b;
    }

    public Language getPrincipalLanguage() {
        return principalLanguage;
    }

    public boolean isUseLegacyMediaFileIds() {
        return useLegacyMediaFileIds;
    }

    public void setUseLegacyMediaFileIds(boolean useLegacyMediaFileIds) {
        firePropertyChange(USE_LEGACY_MEDIA_FILE_IDS_KEY, this.useLegacyMediaFileIds, useLegacyMediaFileIds);
        this.useLegacyMediaFileIds = useLegacyMediaFileIds;
    }

    public String getLegacyMediaFileIds() {
        return legacyMediaFileIds;
    }

    public void setLegacyMediaFileIds(String legacyMediaFileIds) {
        firePropertyChange(LEGACY_MEDIA_FILE_IDS_KEY, this.legacyMediaFileIds, legacyMediaFileIds);
        this.legacyMediaFileIds = legacyMediaFileIds;
    }
    
    public String getDownloadUrl(boolean isExpanded) {
        return resolvePath(downloadUrl, isExpanded);
    }

    public void setDownloadUrl(String downloadUrl) {
        firePropertyChange(DOWNLOAD_URL_KEY, this.downloadUrl, downloadUrl);
        this.downloadUrl = downloadUrl;
    }

    public List<String> getExcludedComponents() {
        return excludedComponents;
    }

    /**
     * Ids of the project's components that this media set does not exclude.
     */
    public List<String> getComponentIds() {
        // Keeps the project's entry order; with entries a, b, c and excludedComponents [b] the
        // result is [a, c], and excluded ids that match no entry have no effect.
        List<String> ids = new ArrayList<>();
        for (Component2 component : getProject().getFileSettings().getAllEntries()) {
            if (!excludedComponents.contains(component.getId())) {
                ids.add(component.getId());
            }
        }
        return ids;
    }

    public void setExcludedComponents(List<String> excludedComponents) {
        // Equal lists fire nothing, yet the reference is still replaced, so the stored list is the
        // caller's instance in every case.
        if (!this.excludedComponents.equals(excludedComponents)) {
            firePropertyChange(EXCLUDED_COMPONENTS_KEY, this.excludedComponents, excludedComponents);
        }
        this.excludedComponents = excludedComponents;
    }

    public boolean isIncludeAllDownloadableComponents() {
        return includeAllDownloadableComponents;
    }

    public void setIncludeAllDownloadableComponents(boolean includeAllDownloadableComponents) {
        firePropertyChange(INCLUDE_ALL_DOWNLOADABLE_COMPONENTS_KEY, this.includeAllDownloadableComponents, includeAllDownloadableComponents);
        this.includeAllDownloadableComponents = includeAllDownloadableComponents;
    }

    public List<String> getIncludedDownloadableComponents() {
        return includedDownloadableComponents;
    }

    public void setIncludedDownloadableComponents(List<String> includedDownloadableComponents) {
        // Follows the same compare-then-store rule as setExcludedComponents.
        if (!this.includedDownloadableComponents.equals(includedDownloadableComponents)) {
            firePropertyChange(INCLUDED_DOWNLOADABLE_COMPONENTS_KEY, this.includedDownloadableComponents, includedDownloadableComponents);
        }
        this.includedDownloadableComponents = includedDownloadableComponents;
    }

    public List<String> getEffectiveDownloadableComponents() {
        // With the flag on, the project's downloadable ids win and the explicit list is ignored
        // but kept, so it applies again once the flag is turned off; with it off the live explicit
        // list is returned.
        if (includeAllDownloadableComponents) {
            return getProject().getFileSettings().getDownloadableComponentIds();
        } else {
            return includedDownloadableComponents;
        }
    }

    public JreBundle getCachedDescriptor() {
        return cachedDescriptor;
    }

    public AutoUpdateSettings getFileList() {
        return fileList;
    }

    public boolean isOverrideLaf() {
        return overrideLaf;
    }

    public void setOverrideLaf(boolean overrideLaf) {
        firePropertyChange(OVERRIDE_LAF_KEY, this.overrideLaf, overrideLaf);
        this.overrideLaf = overrideLaf;
    }

    public LookAndFeelConfig getLauncherSettings() {
        return launcherSettings;
    }

    public LookAndFeelConfig getEffectiveLauncherSettings() {
        // Only the override flag switches to this set's own settings; without it the project media
        // look and feel applies even if launcherSettings was edited.
        return isOverrideLaf() ? getLauncherSettings() : getProject().getMedia().getLookAndFeel();
    }

    public InstallerConfigBase copy(boolean generateNewId) {
        // Copies by serialization: writes this set into a scratch element and reads its first
        // child back as a new object of whatever type readMediaSet builds. Only what writeChildren
        // stores is carried over, so ids dropped by writeIdList are missing in the copy. The copy
        // keeps the same id unless generateNewId is true.
        Element root = new Element("temp");
        write(root);
        InstallerConfigBase copy = MediaSetsConfig.readMediaSet((Element) root.getChildren().getFirst(), getProject());
        if (generateNewId) {
            copy.generateId();
        }
        return copy;
    }

    @Override
    protected void writeChildren(Element root) {
        // The superclass writes its part first; readChildren reads in the same order, and
        // subclasses extend both by calling super before handling their own attributes.
        super.writeChildren(root);

        writeAttribute(root, MEDIA_FILE_NAME_KEY, mediaFileName, "");
        writeAttribute(root, INSTALL_DIR_KEY, installDir, defaultInstallDir());
        writeAttribute(root, OVERRIDE_PRINCIPAL_LANGUAGE_KEY, overridePrincipalLanguage, DEFAULT_OVERRIDE_PRINCIPAL_LANGUAGE);
        writeAttribute(root, RUN_POST_PROCESSOR_KEY, runPostProcessor, DEFAULT_RUN_POST_PROCESSOR);
        writeAttribute(root, POST_PROCESSOR_KEY, postProcessor, DEFAULT_POST_PROCESSOR);
        writeAttribute(root, FAIL_ON_POST_PROCESSOR_ERROR_KEY, failOnPostProcessorError, DEFAULT_FAIL_ON_POST_PROCESSOR_ERROR);

        writeAttribute(root, USE_LEGACY_MEDIA_FILE_IDS_KEY, useLegacyMediaFileIds, DEFAULT_USE_LEGACY_MEDIA_FILE_IDS);
        writeAttribute(root, LEGACY_MEDIA_FILE_IDS_KEY, legacyMediaFileIds, DEFAULT_LEGACY_MEDIA_FILE_IDS);
        
        writeAttribute(root, DOWNLOAD_URL_KEY, downloadUrl, DEFAULT_DOWNLOAD_URL);

        // The component and launcher item lists are passed so writeIdList can drop ids that no
        // longer match a project item.
        List<? extends ConfigItem> components = getProject().getFileSettings().getComponents();

        writeIdList(excludedComponents, root, EXCLUDED_COMPONENTS_KEY, COMPONENT_ELEMENT, components);
        writeAttribute(root, INCLUDE_ALL_DOWNLOADABLE_COMPONENTS_KEY, includeAllDownloadableComponents, bundlesDownloadablesByDefault());
        writeIdList(includedDownloadableComponents, root, INCLUDED_DOWNLOADABLE_COMPONENTS_KEY, COMPONENT_ELEMENT, components);

        writeIdList(excludedLaunchers, root, EXCLUDED_LAUNCHERS_KEY, LAUNCHER_ELEMENT, getProject().getLaunchers().getItems());

        // Excluded beans are written without the existence check that component and launcher ids
        // get.
        writeExcludedBeans(root);

        writeOverriddenPrincipalLanguage(root);

        mediaVariables.writeElement(root);
        variableOverrides.writeElement(root);

        cachedDescriptor.writeToElement(root);

        fileList.writeToElement(root);

        writeAttribute(root, OVERRIDE_LAF_KEY, overrideLaf, DEFAULT_OVERRIDE_LAF);
        launcherSettings.writeTo(root);
    }

    public ProjectConfig getProject() {
        // Reads the value through super.getConfig because the getConfig override below delegates
        // here, so calling that override would recurse without end.
        return (ProjectConfig) super.getConfig();
    }

    protected void writeIdList(List<String> idList, Element containingElement, String childId, String childRefElement,
                               List<? extends ConfigItem> allProRefs) {
        // The container element is built even when no id survives; each kept id becomes one child
        // with an id attribute, so for ids [a, gone] and items a, b only a is written.
        Element e = new Element(childId);
        for (String id : idList) {
            if (containsId(allProRefs, id)) {
                Element refElement = new Element(childRefElement);
                setAttribute(refElement, ID_KEY, id);
                e.addContent(refElement);
            }
        }
        addChildElement(e, containingElement);
    }

    private boolean containsId(List<? extends ConfigItem> allProRefs, String id) {
        // Linear scan comparing each item's id with equals and stopping at the first match.
        for (ConfigItem allProRef : allProRefs) {
            if (allProRef.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void writeExcludedBeans(Element root) {
        Element excludedBeansElement = new Element(EXCLUDED_BEANS_ELEMENT);

        for (String id : excludedBeans) {
            Element beanElement = new Element(BEAN_ELEMENT);
            setAttribute(beanElement, REF_ID_KEY, id);
            excludedBeansElement.addContent(beanElement);
        }
        addChildElement(excludedBeansElement, root);
    }

    private void writeOverriddenPrincipalLanguage(Element root) {
        // Only written when it differs from the project default, unless the expanded form is requested
        if (!principalLanguage.equals(createPrincipalLanguage()) || getWriteMode() == WriteMode.EXPANDED) {
            Element e = new Element(OVERRIDDEN_PRINCIPAL_LANGUAGE_ELEMENT);
            principalLanguage.write(e);
            addChildElement(e, root);
        }
    }

    /**
     * A fresh Language for the project, used both as the initial value and as the baseline that
     * writeOverriddenPrincipalLanguage compares against.
     */
    private Language createPrincipalLanguage() {
        return new Language(getProject());
    }

    @Override
    protected void readChildren(Element root) {
        // Every read below passes the current field as its fallback, so an attribute missing from
        // the element leaves the value the object already held, which is the constructor default
        // on a new object.
        super.readChildren(root);

        mediaFileName = readString(root, MEDIA_FILE_NAME_KEY, mediaFileName);
        installDir = readString(root, INSTALL_DIR_KEY, installDir);
        overridePrincipalLanguage = readBoolean(root, OVERRIDE_PRINCIPAL_LANGUAGE_KEY, overridePrincipalLanguage);
        runPostProcessor = readBoolean(root, RUN_POST_PROCESSOR_KEY, runPostProcessor);
        postProcessor = readString(root, POST_PROCESSOR_KEY, postProcessor);
        failOnPostProcessorError = readBoolean(root, FAIL_ON_POST_PROCESSOR_ERROR_KEY, failOnPostProcessorError);

        useLegacyMediaFileIds = readBoolean(root, USE_LEGACY_MEDIA_FILE_IDS_KEY, useLegacyMediaFileIds);
        legacyMediaFileIds = readString(root, LEGACY_MEDIA_FILE_IDS_KEY, legacyMediaFileIds);
        
        downloadUrl = readString(root, DOWNLOAD_URL_KEY, downloadUrl);

        // The id lists are cleared and refilled in place rather than replaced, so references
        // obtained earlier from the getters see the new contents.
        readIdList(root, EXCLUDED_COMPONENTS_KEY, excludedComponents, COMPONENT_ELEMENT);
        includeAllDownloadableComponents = readBoolean(root, INCLUDE_ALL_DOWNLOADABLE_COMPONENTS_KEY, includeAllDownloadableComponents);
        readIdList(root, INCLUDED_DOWNLOADABLE_COMPONENTS_KEY, includedDownloadableComponents, COMPONENT_ELEMENT);

        readIdList(root, EXCLUDED_LAUNCHERS_KEY, excludedLaunchers, LAUNCHER_ELEMENT);

        readExcludedBeans(root);

        readOverriddenPrincipalLanguage(root);

        mediaVariables.readElement(root);
        variableOverrides.readElement(root);

        cachedDescriptor.readFromElement(root);

        fileList.readFromElement(root);

        overrideLaf = readBoolean(root, OVERRIDE_LAF_KEY, overrideLaf);
        launcherSettings.readFrom(root);
    }

    protected void readIdList(Element root, String containerId, List<String> items, String childId) {
        // Clearing first means a missing container yields an empty list rather than the old
        // contents; children without an id attribute are skipped.
        items.clear();
        Element e = root.getChild(containerId);
        if (e == null) {
            return;
        }
        for (Element element : (List<Element>) e.getChildren(childId)) {
            String id = element.getAttributeValue(ID_KEY);
            if (id != null) {
                items.add(id);
            }
        }
    }

    private void readExcludedBeans(Element root) {
        // Same clear-then-refill rule as readIdList, reading the refId attribute of each bean
        // element.
        excludedBeans.clear();
        Element excludedBeansElement = root.getChild(EXCLUDED_BEANS_ELEMENT);
        if (excludedBeansElement == null) return;

        for (Element beanElement : (List<Element>) excludedBeansElement.getChildren(BEAN_ELEMENT)) {
            String refId = beanElement.getAttributeValue(REF_ID_KEY);
            if (refId != null) {
                excludedBeans.add(refId);
            }
        }
    }

    private void readOverriddenPrincipalLanguage(Element root) {
        // A missing element leaves principalLanguage as it was instead of resetting it to the
        // project default.
        Element e = root.getChild(OVERRIDDEN_PRINCIPAL_LANGUAGE_ELEMENT);
        if (e != null) {
            principalLanguage.read(e);
        }
    }

    @Override
    public void writeSummary(PrintWriter pw, ProjectContext ctx) {
        pw.print("<ol>\n");

        // The page and frame are built and bound to this set only so the page can report its type
        // name and write its details into the HTML summary.
        BasePage screenHandler = MediaPageFactory.INSTANCE.createPage(this);
        screenHandler.setMediaSet(this);

        InstallerFrame dummyFrame = new InstallerFrame(ctx.getStep(MediaFilesStep.class), false);
        dummyFrame.setMediaSet(this);
        screenHandler.setFrame(dummyFrame);

        pw.print(TableWriter.label("Installer type:"));
        TableWriter.writeTable(pw, new String[][]{
                {"Media file type", screenHandler.getTypeName()},
                {"ID", getDisplayedId()}
        });
        pw.print("</li>");
        screenHandler.writeDetails(pw);

        pw.print("</ol>\n");
    }

    /**
     * Returns true in this class, so every set counts as enabled unless a subclass overrides this.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Helpers for subclasses that store each TextContent under its own child element named id;
     * readSettings leaves t untouched when that element is absent.
     */
    protected void writeSettings(TextContent t, String id, Element root) {
        Element element = new Element(id);
        t.write(element);
        addChildElement(element, root);
    }

    protected void readSettings(TextContent t, String id, Element root) {
        Element element = root.getChild(id);
        if (element != null) {
            t.read(element);
        }
    }

    /**
     * Collects this project's launchers not listed in excludedLaunchers, then adds launchers from
     * each enabled merged project that merges launchers, keeping only those whose fileset resolves
     * to a component of that merged project; excludedLaunchers is checked only against the
     * project's own launchers.
     */
    @NotNull
    public List<Launcher2> getEffectiveComponents() throws IOException {
        ProjectConfig project = getProject();
        List<Launcher2> components = new ArrayList<>();
        for (Launcher2 launcher2 : project.getLaunchers().getItems()) {
            if (isNotExcluded(launcher2))
                components.add(launcher2);
        }

        List<MergedProject> mergedProjects = project.getTemplates().getMergedProjects().getProjects();
        for (MergedProject mergedProject : mergedProjects) {
            if (mergedProject.isEnabled() && mergedProject.isMergeLaunchers()) {
                ProjectConfig mergedProjectCompiledConfig = project.getCompiledProject(mergedProject);
                for (Launcher2 launcher2 : mergedProjectCompiledConfig.getLaunchers().getItems()) {
                    if (mergedProjectCompiledConfig.getFileSettings().findComponent(launcher2.getFileset()) != null) {
                        components.add(launcher2);
                    }
                }
            }
        }
        return components;
    }

    private boolean isNotExcluded(Launcher2 launcher) {
        // Matches on launcher id with a linear contains over the live exclusion list.
        return !getExcludedLaunchers().contains(launcher.getId());
    }

    @Override
    public ProjectFile getConfig() {
        return getProject();
    }
}
