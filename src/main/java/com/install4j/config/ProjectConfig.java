/*
 * Loads, checks, holds and writes an install4j project file. One root object owns six sections
 * (application settings, files, launchers, installer GUI, media sets and build settings) and a
 * variable context that a thread can temporarily replace. The static loaders build an instance,
 * pick the file to read and apply variable overrides and a variant around the inherited load.
 * Hooks then read each section, migrate old schemas and validate the file against the XSD. Writing
 * is done through writeContent, which saves only a reduced form for application-template files.
 * Merged projects are loaded on demand, cached by canonical path until their file's modification
 * time changes, and searched recursively by several queries.
 */
package com.install4j.config;

import com.welneria.internal.io.FileUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdIgnore;
import com.welneria.xsdgen.api.XsdRoot;
import com.install4j.Install4JApplication;
import com.install4j.launcher2.BuildException;
import com.install4j.dsl.annotations.ConfigException;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.DslScope;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.dsl.annotations.VariableResolver;
import com.install4j.b.b.settings.DirectoryPresets;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.settings.MergedProject;
import com.install4j.config.variable.Variable;
import com.install4j.gui.ProjectContext;
import com.install4j.report.ReportOptions;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@DslScope
@XsdRoot(elementName = "install4j", documentation =
        "install4j project file. Describes a multi-platform installer for a Java application\n" +
        "that produces installer artifacts for Windows (.exe), macOS (.dmg), and Linux\n" +
        "(.deb/.rpm/archive).\n" +
        "\n" +
        "The build pipeline (install4j IDE, the install4jc CLI compiler, or the Ant or Gradle\n" +
        "plugin) reads this file and emits one installer per configured media set.\n" +
        "\n" +
        "Variable substitution is supported in most string-valued attributes. Compiler\n" +
        "variables (${compiler:foo}) resolve at build time; installer variables\n" +
        "(${installer:bar}) at runtime; i18n keys (${i18n:baz}) at runtime against the\n" +
        "configured language bundles.\n" +
        "\n" +
        "Schema architecture. Most config types form an extension chain rooted at\n" +
        "BeanConfigType. Anything user-customizable (screens, actions, groups, form\n" +
        "components, styles, custom telemetries) extends BeanConfigType to inherit two\n" +
        "slots: a `beanClass` attribute (FQN of the implementation class, e.g.\n" +
        "`com.install4j.runtime.beans.actions.misc.LoadResponseFileAction`) and a\n" +
        "`<serializedBean>` child carrying the bean's serialized JavaBean properties.\n" +
        "Concrete types like ActionConfigType, ScreenConfigType, FormComponentConfigType\n" +
        "inherit this scaffolding; reading any of them, walk up via xs:extension to find\n" +
        "inherited attributes/elements. Top-level structural types (Install4JConfigType,\n" +
        "LauncherEntryType, the per-platform MediaSetConfigType variants) have their own\n" +
        "shapes and don't extend BeanConfigType.\n" +
        "\n" +
        "Companion docs live under doc/concepts/ (one file per concept), doc/installers/ (the\n" +
        "installer runtime), doc/cli/ (install4jc), doc/api/ (runtime API for custom code),\n" +
        "and doc/main/ (IDE walkthroughs). The most touched starting points are\n" +
        "doc/concepts/projects.md, doc/concepts/launchers.md, doc/concepts/files.md,\n" +
        "doc/concepts/mediaFiles.md.\n")
@XsdComplexType
public class ProjectConfig extends ProjectFile {
    // Also the XSD root element name, through elementName below.
    public static final String productName = "install4j";

    // Returned as the transform sequence; of the transform steps, applyTransform acts only on step
    // 8.
    private static final int schemaVersion = 13;

    @XsdElementName
    private static final String elementName = productName;

    private static final String templatesAttribute = "applicationTemplates";

    private static final String templateFile = "template.install4j";
    private static final String applicationTemplatesFile = "application_templates.install4j";

    // Read once from the system property install4j.maxSchemaErrors, defaulting to 20; with 25
    // schema errors the message lists 20 and ends with "... and 5 more."
    private static final int maxSchemaErrors = Integer.getInteger("install4j.maxSchemaErrors", 20);

    // Filled on the first successful loadTemplates call; a failed load leaves it null, so the next
    // call tries again.
    private static ProjectConfig templateInstance;

    private Install4JApplicationConfig templates;
    private FileSettings fileSettings;
    private LaunchersConfig launchers;
    private InstallerGuiConfig media;
    private MediaSetsConfig installers;
    private MediaBuildSettings runtimes;

    private VariableContext defaultVariables;
    // Holds a context bound by bindVariables for the current thread only; when none is bound,
    // getVariables falls back to defaultVariables.
    private ThreadLocal<VariableContext> variablesHolder = new ThreadLocal<>();

    // Set only from the root attribute in readContent; true marks a file whose applications other
    // projects take as templates.
    private boolean applicationTemplates = false;
    // Keyed by canonical project file path, and used by getCompiledProject and isProjectLoaded for
    // projects not open in the application.
    private Map<String, CachedProject> cachedProjects = new HashMap<>();
    private String variantName;
    // Set to true only on projects that getCompiledProject loads as merged projects of another
    // one.
    private boolean mergedProject;

    public static final String versionProperty = "install4j.version";

    public static ProjectConfig createRootElement() throws IOException, JDOMException {
        // A null path makes loadProject read the template file from the configuration directory.
        return loadFromPath((String) null);
    }

    public static ProjectConfig loadFromPath(String path) throws IOException, JDOMException {
        return loadProject(path, null, null);
    }

    public static ProjectConfig loadProject(String path, Map<String, Map<String, Variable>> variablesOverride, String variant) throws IOException, JDOMException {
        ProjectConfig result = new ProjectConfig();
        boolean templateFile = false;
        File file;
        if (path == null) {
            file = new File(Install4JApplication.getInstance().getConfigDir(), com.install4j.config.ProjectConfig.templateFile);
            templateFile = true;
        } else {
            file = new File(path);
            try {
                // If canonicalization fails, the file is loaded through the path exactly as given.
                file = file.getCanonicalFile();
            } catch (IOException e) {
                // ignore
            }
        }

        if (variablesOverride != null) {
            // Installed on the default context before load runs, so the overrides are already in
            // place while the file is read.
            result.getVariables().setVariableOverrides(variablesOverride);
        }

        result.variantName = variant;

        result.load(file, templateFile);

        if (variant != null) {
            // Applied after load, so the variant replaces any version value the file set.
            result.getTemplates().setVersion(variant);
        }

        return result;
    }

    // Rewrites a file reference taken from one project so it works from newProjectFile. A blank
    // reference gives "", and references starting with "${" or "icon:" pass unchanged. An absolute
    // path is made relative to the new project's directory. A relative path that came from a
    // different file is first resolved against that file's directory: "img/a.png" provided by
    // /p/sub/x.install4j and taken into /p/main.install4j becomes /p/sub/img/a.png and then
    // "sub/img/a.png".
    public static String resolveReference(String originalReference, File newProjectFile, File currentProvidingFile) {
        if (originalReference.trim().isEmpty()) {
            return "";
        }
        if (originalReference.startsWith("${") || originalReference.startsWith("icon:")) {
            return originalReference;
        }

        if (new File(originalReference).isAbsolute()) {
            return FileUtil.makeRelative(new File(originalReference), newProjectFile.getParentFile()).getPath();
        } else {
            // With no providing file, or when it is the new project itself, the relative reference
            // already points the right way.
            if (currentProvidingFile != null && !newProjectFile.equals(currentProvidingFile)) {
                return FileUtil.makeRelative(new File(currentProvidingFile.getParentFile(), originalReference), newProjectFile.getParentFile()).getPath();
            }
            return originalReference;
        }
    }

    // Any load failure is printed and rethrown unchecked, so callers need no checked-exception
    // handling.
    public static ProjectConfig loadTemplates() {
        if (templateInstance == null) {
            try {
                templateInstance = loadFromPath(new File(Install4JApplication.getInstance().getConfigDir(), applicationTemplatesFile).getPath());
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return templateInstance;
    }

    // Every section gets this project as its owner, so their changes and lookups reach the same
    // root.
    public ProjectConfig() {
        templates = new Install4JApplicationConfig(this);
        fileSettings = new FileSettings(this);
        launchers = new LaunchersConfig(this);
        media = new InstallerGuiConfig(this);
        installers = new MediaSetsConfig(this);
        runtimes = new MediaBuildSettings(this);
        defaultVariables = new VariableContext(this);
    }

    public String toRelativePath(String originalPath) {
        File f = getFile();
        // In template mode, or before the project has a file, there is no directory to be relative
        // to, so the path is returned as given.
        if (!isTemplateMode() && f != null) {
            return FileUtil.makeRelative(new File(originalPath), f.getParentFile()).getPath();
        } else {
            return originalPath;
        }
    }

    public VariableContext getVariables() {
        VariableContext res = variablesHolder.get();
        return res != null ? res : defaultVariables;
    }

    public VariableContext copyVariables() {
        return new VariableContext(getVariables());
    }

    // The returned handle removes the binding instead of restoring an earlier one, so nested binds
    // on one thread drop the outer binding on the first close. Use it in try-with-resources so the
    // binding does not outlive the work.
    public AutoCloseable bindVariables(VariableContext varState) {
        variablesHolder.set(varState);
        return () -> {
            variablesHolder.remove();
        };
    }

    /**
     * Whether this project was loaded as a merged project of another one, or is a templates file
     * whose applications other projects take; neither gets the predefined installer and
     * uninstaller.
     */
    public boolean isMergedProject() {
        return mergedProject || applicationTemplates;
    }

    public boolean isApplicationTemplates() {
        return applicationTemplates;
    }

    public void writeProject(PrintWriter pw, ProjectContext pc, ReportOptions options) {
        // Sections are summarized in the same order they are stored in the file.
        getTemplates().printSummary(pw, pc);
        getFileSettings().writeReport(pw, pc, options);
        getLaunchers().printSummary(pw, pc, options);
        getMedia().printSummary(pw, pc, options);
        getInstallers().printMediaSummary(pw, pc, options);
        getRuntimes().writeSummary(pw, pc);
    }

    // Rebases every section's file paths from the given file onto this project's file; in template
    // mode thisFile is null. The last step's cast relies on createState returning a
    // ProjectFileMigrator.
    public void readReplacements(File file) {
        File thisFile = isTemplateMode() ? null : getFile();
        getTemplates().relocatePaths(file, thisFile);
        getFileSettings().resolveEntries(file, thisFile);
        getLaunchers().relativizePaths(file, thisFile);
        getMedia().makePathsRelative(file, thisFile);
        getInstallers().relativizePaths(file, thisFile);
        ((ProjectFileMigrator) getState()).migrateFiles(file, thisFile);
    }

    public Install4JApplicationConfig getTemplates() {
        return templates;
    }

    public FileSettings getFileSettings() {
        return fileSettings;
    }

    public LaunchersConfig getLaunchers() {
        return launchers;
    }

    public InstallerGuiConfig getMedia() {
        return media;
    }

    public MediaSetsConfig getInstallers() {
        return installers;
    }

    public MediaBuildSettings getRuntimes() {
        return runtimes;
    }

    @Override
    public void addChangeListener(PropertyChangeListener listener) {
        super.addChangeListener(listener);
        getTemplates().addChangeListener(listener);
        getFileSettings().addChangeListener(listener);
        getLaunchers().addListenerToAll(listener);
        getMedia().addRecursiveListener(listener);
        getInstallers().addListenerToAll(listener);
        getRuntimes().addPropertyChangeListener(listener);
    }

    @Override
    public void removeChangeListener(PropertyChangeListener listener) {
        super.removeChangeListener(listener);
        getTemplates().removeChangeListener(listener);
        getFileSettings().removeChangeListener(listener);
        getLaunchers().removeListenerFromAll(listener);
        getMedia().removeRecursiveListener(listener);
        getInstallers().removeListenerFromAll(listener);
        getRuntimes().removePropertyChangeListener(listener);
    }

    @Override
    public VariableResolver getProjectOptions() {
        return getVariables();
    }

    @Override
    protected String getDirectoryPath() {
        // The project's directory path comes from the application settings section.
        return getTemplates().getDirectoryPath();
    }

    @Override
    protected String getRootElementName() {
        return elementName;
    }

    @Override
    protected void readContent(Element rootElement) {
        // A missing attribute reads as false, so ordinary project files are not treated as
        // templates.
        applicationTemplates = readBooleanAttribute(rootElement, templatesAttribute, false);
        getTemplates().readElement(rootElement);
        if (applicationTemplates) {
            // Template files always show the fixed name "Templates", whatever name the file holds.
            getTemplates().setName("Templates");
        }

        getFileSettings().readXml(rootElement);
        getLaunchers().readElement(rootElement);
        getMedia().readElement(rootElement);
        getInstallers().readElement(rootElement);
        getRuntimes().readFromElement(rootElement);
    }

    @Override
    protected void writeState(Element rootElement) {
        // Application-template files never write the inherited state.
        if (!isApplicationTemplates()) {
            super.writeState(rootElement);
        }
    }

    @Override
    protected void load(File f, boolean templateNeeded) throws IOException, JDOMException {
        super.load(f, templateNeeded);
        // Only a load of the template file (null path in loadProject) adds the default styles and
        // sets the JDK bundle to the provider's latest release.
        if (templateNeeded) {
            getMedia().loadDefaultStyles();
            getMedia().loadDefaultWidgetStyles();
            getTemplates().getJreBundles().setJdkId(com.welneria.internal.util.Constants.JDK_PROVIDER + "/latest");
        }
    }

    @Override
    protected void applyTransform(Document xml, int transform) {
        // Of all transform steps, only step 8 needs a structural migration of the root element.
        if (transform == 8) {
            new ProjectMigration().migrate(xml.getRootElement());
        }
    }

    @Override
    protected void postLoad(Document xml) throws IOException {
        Install4JApplication app = Install4JApplication.getInstance();
        // No validation without an application instance, in build mode, or when skipValidation is
        // set.
        if (app == null || app.isBuildMode() || Install4JApplication.skipValidation) {
            return;
        }
        // Template files are recognized from the raw attribute and never validated.
        if ("true".equals(xml.getRootElement().getAttributeValue(templatesAttribute))) {
            return;
        }
        File schemaFile = new File(app.getInstallDir(), "resource/install4j.xsd");
        // Without the schema file in the install directory, validation is silently skipped.
        if (!schemaFile.isFile()) {
            // no schema file available
            return;
        }
        List<SAXParseException> errors = new ArrayList<>();
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = factory.newSchema(schemaFile);
            Validator validator = schema.newValidator();
            try {
                // Blocks external DTD access during validation; implementations that reject the
                // property are tolerated and validate without it.
                validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            } catch (SAXException ignored) {
                // property not supported by this JAXP implementation
            }
            // Warnings are dropped; errors and fatal errors are collected so that the report can
            // list more than the first problem.
            validator.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException exception) {
                }

                @Override
                public void error(SAXParseException exception) {
                    errors.add(exception);
                }

                @Override
                public void fatalError(SAXParseException exception) {
                    errors.add(exception);
                }
            });
            // Validates the file on disk through getFile, not the in-memory document that was
            // passed in.
            validator.validate(new StreamSource(getFile()));
        } catch (SAXException e) {
            // A SAXException with nothing collected means validation itself could not run,
            // reported as an IOException. After a fatal error, which is already collected, it
            // falls through to the ConfigException below.
            if (errors.isEmpty()) {
                throw new IOException("Schema validation could not run: " + e.getMessage(), e);
            }
        }
        if (!errors.isEmpty()) {
            throw new ConfigException(buildValidationMessage(errors));
        }
    }

    // Lists at most maxSchemaErrors entries, each as "line L:C - message"; with a single error the
    // header reads "Found 1 issue:".
    private String buildValidationMessage(List<SAXParseException> errors) {
        int shown = Math.min(errors.size(), maxSchemaErrors);
        StringBuilder sb = new StringBuilder();
        sb.append("Project file does not match the install4j schema. ");
        sb.append("Found ").append(errors.size()).append(errors.size() == 1 ? " issue:\n" : " issues:\n");
        for (int i = 0; i < shown; i++) {
            SAXParseException err = errors.get(i);
            sb.append("  line ").append(err.getLineNumber());
            // The column is left out when the parser does not report one (value 0 or below).
            if (err.getColumnNumber() > 0) {
                sb.append(":").append(err.getColumnNumber());
            }
            sb.append(" - ").append(err.getMessage()).append("\n");
        }
        if (errors.size() > shown) {
            sb.append("  ... and ").append(errors.size() - shown).append(" more.\n");
        }
        return sb.toString();
    }

    @Override
    protected void writeContent(Element rootElement) {
        // An application-template file is written as its flag plus the installer GUI section only;
        // any other project writes all six sections.
        if (applicationTemplates) {
            finishLoad(rootElement);
        } else {
            readProjectElements(rootElement);
        }
    }

    @XsdIgnore
    private void finishLoad(Element rootElement) {
        writeBooleanAttribute(rootElement, templatesAttribute, true);
        getMedia().writeElement(rootElement);
    }

    private void readProjectElements(Element rootElement) {
        // Same section order as readContent, so a written file reads back into the same sections.
        getTemplates().writeElement(rootElement);
        getFileSettings().writeXml(rootElement);
        getLaunchers().writeElement(rootElement);
        getMedia().writeElement(rootElement);
        getInstallers().writeElement(rootElement);
        getRuntimes().writeToElement(rootElement);
    }

    @Override
    protected String getVersionString() {
        String version = System.getProperty(versionProperty);
        // A non-empty install4j.version system property overrides the built-in version string.
        return version != null && !version.isEmpty() ? version : Install4JApplication.VERSION;
    }

    @Override
    protected int getTransformSequence() {
        return schemaVersion;
    }

    @Override
    protected File getBaseDirectory() {
        return Install4JApplication.getInstance().getConfigDir();
    }

    @Override
    protected DirectoryPresets createState() {
        return new ProjectFileMigrator();
    }

    public void refresh() {
        getMedia().clearListeners();
    }

    // First returns the project if the application has it open. Otherwise uses the cached copy,
    // reloading when none exists or its file changed since caching. A reload uses this project's
    // variable overrides and variant and marks the result as merged. Synchronized so concurrent
    // calls do not load the same file twice.
    @NotNull
    public synchronized ProjectConfig getCompiledProject(MergedProject merge) throws IOException {
        String canonicalProjectFilePath = merge.getCanonicalProjectFilePath();
        ProjectConfig res = Install4JApplication.getInstance().getLoadedProject(canonicalProjectFilePath);
        if (res == null) {
            CachedProject cachedProject = cachedProjects.get(canonicalProjectFilePath);
            if (cachedProject == null || cachedProject.isStale()) {
                try {
                    ProjectConfig project = loadProject(canonicalProjectFilePath, getVariables().getVariableOverrides(), variantName);
                    project.mergedProject = true;
                    cachedProject = new CachedProject(project, canonicalProjectFilePath);
                } catch (JDOMException e) {
                    throw new IOException(e);
                }
                // The cache entry is replaced only after a fresh load succeeds; a JDOMException
                // leaves the old entry untouched.
                cachedProjects.put(canonicalProjectFilePath, cachedProject);

            }

            res = cachedProject.getProject();
        }
        return res;
    }

    // Answers without loading anything: true if the project is open in the application or cached
    // and unchanged on disk. Failure to get the canonical path is printed and gives false.
    public boolean isProjectLoaded(MergedProject merge) {
        try {
            String canonicalProjectFilePath = merge.getCanonicalProjectFilePath();
            return Install4JApplication.getInstance().getLoadedProject(canonicalProjectFilePath) != null || cachedProjects.get(canonicalProjectFilePath) != null && !cachedProjects.get(canonicalProjectFilePath).isStale();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // True if this project has a non-external launcher, or any enabled merged project does,
    // checked recursively. An IOException while listing merged projects is printed and counts as
    // none found.
    public boolean containsLauncher() {
        if (hasOwnLauncher()) {
            return true;
        }
        try {
            for (ProjectConfig project : getTemplates().getMergedProjects().getEnabledProjectConfigs()) {
                if (project.containsLauncher()) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean hasOwnLauncher() {
        return getLaunchers().getItems().stream().anyMatch(launcher -> !launcher.isExternal());
    }

    public boolean isStandalone() {
        // Requires the shrink-runtime setting here and, recursively, in every enabled merged
        // project. An IOException ends the check early with true.
        if (!getTemplates().isShrinkRuntime()) {
            return false;
        }
        try {
            for (ProjectConfig project : getTemplates().getMergedProjects().getEnabledProjectConfigs()) {
                if (!project.isStandalone()) {
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    // Searches the installer GUI section first, then each enabled merged project depth-first,
    // returning the first match, or null when nothing matches.
    public BeanConfig findConfig(BeanConfig.BeanFilter filter, boolean recursive) {
        BeanConfig res = getMedia().findItem(filter, recursive);
        if (res != null) {
            return res;
        }

        try {
            for (ProjectConfig project : getTemplates().getMergedProjects().getEnabledProjectConfigs()) {
                res = project.findConfig(filter, recursive);
                if (res != null) {
                    return res;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the filter every bean of the project and its merged projects.
     */
    public void filterBeans(BeanConfig.BeanFilter filter, boolean recursive) {
        // The result is discarded, so the filter sees beans only until findConfig stops at the
        // first match.
        findConfig(filter, recursive);
    }

    public void compile(MediaSetCompiler mc) throws BuildException {
        // Compiles variables first, then every merged project, not just the enabled ones. A merged
        // project that fails to load is printed and skipped.
        getVariables().compile(mc);
        for (MergedProject merge : getTemplates().getMergedProjects().getProjects()) {
            try {
                getCompiledProject(merge).compile(mc);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void collectVariables(Map<String, String> map, boolean recursivelyExtractedOnly) throws IOException {
        // Merged projects are collected first, so this project's values win on equal keys; they
        // always collect with recursivelyExtractedOnly false.
        for (ProjectConfig project : getTemplates().getMergedProjects().getEnabledProjectConfigs()) {
            project.collectVariables(map, false);
        }
        map.putAll(getVariables().getVariableValues(recursivelyExtractedOnly));
    }

    @FunctionalInterface
    public interface ProjectFinder<T> {
        T find(ProjectConfig projectConfig, String id);
    }

    // Splits the reference at its first colon: "lib:screen1" asks the finder for id "screen1" in
    // the merged project found by abbreviation "lib". No colon searches this project, and an
    // unknown abbreviation or failed load gives null.
    public <T extends ConfigSection> T findReference(String projectAndId, ProjectFinder<T> finder) {
        int colonIndex = projectAndId.indexOf(':');
        if (colonIndex > -1) {
            String abbreviation = projectAndId.substring(0, colonIndex);
            MergedProject merge = getTemplates().getMergedProjects().findProject(abbreviation);
            if (merge == null) {
                return null;
            }

            String id = projectAndId.substring(colonIndex + 1);
            try {
                return finder.find(getCompiledProject(merge), id);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return finder.find(this, projectAndId);
        }
    }

    // Null passes through and an ID without a colon is returned unchanged. "lib:app1" becomes the
    // merged project's application ID plus ":app1"; an unknown abbreviation throws BuildException.
    public String resolveSetupAppId(@Nullable String _setupId) throws BuildException {
        if (_setupId == null) {
            return null;
        }

        String resolvedId;
        int colonIndex = _setupId.indexOf(':');
        if (colonIndex > -1) {
            resolvedId = lookupMergedProject(_setupId.substring(0, colonIndex), _setupId.substring(colonIndex + 1));
            if (resolvedId == null) {
                throw new BuildException("The merged project for the setup application with ID " + _setupId + " was not found");
            }
        } else {
            resolvedId = _setupId;
        }
        return resolvedId;
    }

    @Nullable
    private String lookupMergedProject(String projectName, String applicationId) {
        MergedProject mergedProject = getTemplates().getMergedProjects().findProject(projectName);
        if (mergedProject == null) {
            return null;
        }
        try {
            // The merged project's application ID is requested with true; a load failure is
            // printed and gives null, which the caller turns into a BuildException.
            return mergedProject.getProjectConfig().getTemplates().getApplicationId(true) + ":" + applicationId;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    // Pairs a loaded merged project with its file's modification time at load time.
    private static class CachedProject {
        private ProjectConfig project;
        private File file;
        private long lastModified;

        private CachedProject(@NotNull ProjectConfig project, @NotNull String canonicalProjectFilePath) {
            this.project = project;
            this.file = new File(canonicalProjectFilePath);
            // File.lastModified returns 0 for a missing file, so a file deleted after caching
            // counts as stale.
            this.lastModified = file.lastModified();
        }

        @NotNull
        public ProjectConfig getProject() {
            return project;
        }

        public boolean isStale() {
            // Any change of time, forward or backward, makes the entry stale.
            return file.lastModified() != lastModified;
        }
    }
}
