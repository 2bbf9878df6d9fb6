/*
 * Produces the XML runtime configuration for one media set and adds it to the output tree as
 * i4jparams.conf. write() first compiles the project's static custom code and sets up a second
 * compiler for individual scripts. It then writes each section from the project settings, lets the
 * subclass add its own content, and finally records the origin of every compiled script class.
 * While writing, it copies referenced external files and extension jars into the output, giving
 * each file a generated unique name. It also appends merged-project and extension message files to
 * the per-language message files. Order matters: outputTarget and outputDir must be set before
 * anything else, languages must be written before any bean pulls in an extension, and applications
 * must be written before styles so that style overrides collected from screens exist when the
 * styles section is filled.
 */
package com.install4j.compiler.params;

import com.welneria.codeeditor.compiler.CompilationException;
import com.welneria.codeeditor.compiler.CompilationResult;
import com.welneria.codeeditor.jdk.LanguageLevel;
import com.welneria.internal.gui.EdtUtil;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.BeanDescriptorUtil;
import com.welneria.internal.util.ClassLocation;
import com.welneria.internal.util.VersionUtil;
import com.welneria.internal.util.XMLEnum;
import com.welneria.internal.util.XmlFormats;
import com.welneria.internal.util.XmlUtil;
import com.install4j.Install4JApplication;
import com.install4j.ArchiveInputFilter;
import com.install4j.api.beaninfo.ScriptParameter;
import com.install4j.launcher.Logger;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.Language;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.build.CustomCodeBuilder;
import com.install4j.compiler.build.PathUtil;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.FileTreeNode.ComponentNodeInfo;
import com.install4j.compiler.build.FileTreeNode.NodeInfo;
import com.install4j.compiler.build.FileTreeNode.StringNodeInfo;
import com.install4j.compiler.scripting.ScriptBuilder;
import com.install4j.compiler.scripting.ScriptClassCompiler;
import com.install4j.compiler.scripting.ScriptCompiler;
import com.install4j.config.VariableContext;
import com.install4j.config.FileSettings;
import com.install4j.config.ConfigPaths;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.InstallerGuiConfig;
import com.install4j.config.LookAndFeelConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ActionConfig;
import com.install4j.config.application.ActionList;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanType;
import com.install4j.config.beans.ConditionalBeanConfig;
import com.install4j.config.application.StyledElevatedItem;
import com.install4j.config.application.ElevationType;
import com.install4j.config.application.FormComponentConfig;
import com.install4j.config.application.FormComponentContainer;
import com.install4j.config.application.GroupConfig;
import com.install4j.config.application.LinkConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.config.application.StyleConfig;
import com.install4j.config.application.WidgetStyle;
import com.install4j.config.application.WizardIndexAction;
import com.install4j.config.application.WizardIndexConfig;
import com.install4j.config.component.Component2;
import com.install4j.config.component.ComponentNode;
import com.install4j.config.component.Folder;
import com.install4j.config.component.LanguageSettings;
import com.install4j.config.distribution.DistributionEntry;
import com.install4j.config.distribution.EntryItem;
import com.install4j.config.distribution.Root;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.Fileset;
import com.install4j.config.distribution.Inclusion;
import com.install4j.config.editor.JdkConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.settings.MergedProject;
import com.install4j.config.variable.TypedVariable;
import com.install4j.config.variable.TypedVariableList;
import com.install4j.gui.wizard.media.styles.StylesStep;
import com.install4j.jdk.JdkResolver;
import com.install4j.runtime.beans.SystemLoaded;
import com.install4j.runtime.beans.applications.UninstallerApplication;
import com.install4j.runtime.installer.config.Bitness;
import com.install4j.runtime.installer.config.ScriptClassOrigin;
import com.install4j.runtime.installer.config.laf.LookAndFeelType;
import com.install4j.runtime.util.IconHelper;

import java.awt.Insets;
import java.beans.FeatureDescriptor;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ParamsFileBuilder {

    /**
     * Manifest attribute names read by processDependencies. Each value is a space-separated list
     * of jar paths relative to the extensions directory. Depends-On jars are only extracted into
     * the output directory; Depends-On-Extensions jars are handled as full extensions, with their
     * own manifests and message files.
     */
    public static final String DEPENDS_ON = "Depends-On";
    public static final String DEPENDS_ON_EXTENSIONS = "Depends-On-Extensions";
    /**
     * Extension message files are found at the top level of "messages/" in a jar and named
     * "messages_" plus a language ID and one of the two suffixes below, for example
     * "messages/messages_de.utf8".
     */
    private static final String MESSAGES_DIR_PREFIX = "messages/";
    private static final String MESSAGES_FILE_PREFIX = "messages_";
    private static final String UTF8_SUFFIX = ".utf8";
    private static final String PROPERTIES_SUFFIX = ".properties";

    /**
     * Supplies the project, logger, context, file store, launchers and output directory that every
     * section reads.
     */
    private final MediaSetCompiler compiler;
    private final InstallerConfigBase projectSettings;
    /**
     * Writes bean property XML; it calls back into this builder, for example to compile scripts
     * and resolve files.
     */
    private final BeanWriter beanWriter;
    /**
     * Names added through addEntry. They are written only when writeSections reaches the
     * customCode section, so entries must be added before write() is called.
     */
    private final List<String> extraEntries = new ArrayList<>();
    /**
     * Canonical dependency jars already extracted into outputDir, so a jar named by several
     * extensions is extracted once.
     */
    private final Set<File> compiledJars = new HashSet<>();
    /**
     * Extension jars already processed. Set.add returning false stops both repeated work and
     * endless recursion when extensions depend on each other.
     */
    private final Set<File> extensionFiles = new HashSet<>();
    /**
     * Both set at the start of write(). Every file copy, extraction and compilation in this class
     * depends on them.
     */
    private FileTreeNode outputTarget;
    private File outputDir;
    /**
     * CRC32 of the application ID in UTF-8, as base-36 text. It is part of every generated
     * external file name.
     */
    private final String checksum;
    /**
     * Post-incremented for each new external file, so the first file gets 0, the next 1, and so
     * on. This keeps generated names unique even for files with the same name.
     */
    private int counter = 0;
    /**
     * Maps a source file to its name in the output tree, so a file referenced by many beans is
     * copied once and always gets the same name. Main files are keyed by canonical file; image
     * variants by their path as built.
     */
    private final Map<File, String> externalFileNames = new HashMap<>();
    /**
     * Filled by writeLanguageVariable. Appends replace the node's file with a fresh temp copy, so
     * the node always points at the latest combined text.
     */
    private final Map<String, FileTreeNode> messageFilesById = new HashMap<>();
    /**
     * Collected while screens and groups resolve their styles during writeApplications, then
     * emitted by writeStyles.
     */
    private final List<OverriddenStyle> overriddenStyles = new ArrayList<>();
    /**
     * Keyed by object identity, so two equal-looking project objects get separate entries. The
     * first project registered gets the suffix "" and later ones "_1", "_2", and so on.
     */
    private final Map<ProjectConfig, String> suffixByProject = new IdentityHashMap<>();
    /**
     * Class origins from custom-code compilations, held until write() merges them with the script
     * origins.
     */
    private final List<ScriptClassOrigin> pendingClassOrigins = new ArrayList<>();
    private ScriptCompiler scriptCompiler;

    /**
     * Finds the segment between ".extensions." and the next ".main" in a class-directory path. For
     * example, ".../app.extensions.foo.main" yields "foo", which resolveExtensionJar turns into
     * "foo-extension.jar".
     */
    public static final Pattern EXTENSION_PATTERN = Pattern.compile(".*\\.extensions\\.(.*?)\\.main");

    protected ParamsFileBuilder(MediaSetCompiler compiler) {
        this.compiler = compiler;
        projectSettings = this.compiler.getProject();
        // The writer gets this builder so it can call back into it, which is why construction must
        // finish before any bean is written.
        beanWriter = new BeanWriter(this);
        CRC32 crc = new CRC32();
        crc.update(getProject().getTemplates().getApplicationId(true).getBytes(StandardCharsets.UTF_8));
        // A CRC32 is at most 0xFFFFFFFF, which in base 36 is "1z141z3", so the checksum is at most
        // seven characters.
        checksum = Long.toString(crc.getValue(), Character.MAX_RADIX);
    }

    protected abstract void writeContent(Element configurationElement) throws BuildException;

    /**
     * outputTarget and outputDir are stored first because custom code compilation, extension
     * extraction and external file registration all write into them.
     */
    public void write(FileTreeNode outputTarget, File outputDir, boolean archive, Bitness bitness) throws IOException, BuildException, JDOMException {
        this.outputTarget = outputTarget;
        this.outputDir = outputDir;

        // Runs while suffixByProject is still empty, so the main project's custom code gets the
        // empty suffix. Merged projects are compiled later, on demand, by compileScript.
        compileMergedProject(getProject());

        // A separate compiler for the individual scripts met while writing beans; it gets the same
        // classpath and JDK as the custom code builder.
        scriptCompiler = ScriptCompiler.create();
        configureScriptCompiler(scriptCompiler);

        Element root = new Element("config");
        XmlUtil.setAttribute(root, "install4jVersion", Install4JApplication.VERSION);
        XmlUtil.setAttribute(root, "install4jBuild", Install4JApplication.BUILD_NUMBER);
        XmlUtil.setAttribute(root, "type", (XMLEnum) projectSettings.getPlatformType());
        XmlUtil.setAttribute(root, "archive", archive);
        XmlUtil.setAttribute(root, "bitness", bitness);
        writeSections(root);
        // Runs after the common sections so the subclass sees languages, extensions and external
        // files already registered.
        writeContent(root);

        List<ScriptClassOrigin> scriptClassOrigins;
        try {
            // Runs only after every section is written, so it covers all scripts handed to
            // scriptCompiler while beans were written. A CompilationException is wrapped so
            // callers handle one build failure type.
            scriptClassOrigins = compileScripts(outputDir, scriptCompiler);
        } catch (CompilationException e) {
            throw new BuildException(e);
        }
        // Adds the origins collected from custom-code compilations in compileMergedProject to the
        // script origins.
        if (scriptClassOrigins != null) {
            scriptClassOrigins.addAll(pendingClassOrigins);
            pendingClassOrigins.clear();
        }

        Element scriptClassOriginsElement = new Element("scriptClassOrigins");
        writeScriptClassOrigins(scriptClassOriginsElement, scriptClassOrigins);
        root.addContent(scriptClassOriginsElement);

        Format format = XmlFormats.createFormat();
        // Whitespace-only text nodes are dropped and other text is trimmed in the written file.
        format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
        XMLOutputter outputter = new XMLOutputter(format);

        Document doc = new Document(root);

        // A temp file in the compiler output directory holds the XML. The tree entry maps it to
        // the fixed name the runtime reads.
        File path = File.createTempFile("params", ".conf", compiler.getOutputDirectory());
        FileOutputStream fileOutputStream = new FileOutputStream(path);
        outputter.output(doc, fileOutputStream);
        fileOutputStream.close();

        outputTarget.addEntry("i4jparams.conf", path);
    }

    /**
     * Compiles everything handed to the given compiler, targeting the project's script language
     * level, into outputDir. The result may be null.
     */
    @Nullable
    protected List<ScriptClassOrigin> compileScripts(File outputDir, ScriptClassCompiler scriptCompiler) throws CompilationException, IOException {
        CompilationResult compiled =
                scriptCompiler.compile(getProject().getTemplates().getScriptJavaVersion(), outputDir);

        // A fixed notice about annotation processing is removed, so that output consisting only of
        // that notice logs no warning.
        String filteredOutput = compiled.getWarnings().replace("Annotation processing got disabled, since it requires a 1.6 compliant JVM", "");
        if (!filteredOutput.isBlank()) {
            getCompiler().getLogger().warning("Warnings during script compilation:\n" + filteredOutput, "scriptCompilationWarning");
        }
        return compiled.getClassOrigins();
    }

    /**
     * Shared by the custom code builder and the script compiler so both see the same handler jars
     * and JDK. finish() is called last, after the classpath and Java home are set. The Java home
     * may be null when findJdk finds no usable JDK.
     */
    private void configureScriptCompiler(ScriptClassCompiler scriptCompiler) throws BuildException {
        scriptCompiler.appendJarClasspath(getProject().getMedia().getCustomCode().collectHandlers());

        File jdk = findJdk();
        scriptCompiler.setJavaHome(jdk);

        scriptCompiler.finish();
    }

    /**
     * Compiles a project's static custom members into outputDir under a suffix unique to that
     * project and returns the suffix. For example, the main project gets "", the first merged
     * project compiled gets "_1", the next "_2".
     */
    @NotNull
    private String compileMergedProject(ProjectConfig project) throws IOException, BuildException {
        ScriptBuilder scriptBuilder = ScriptBuilder.create();
        configureScriptCompiler(scriptBuilder);

        // The suffix is taken from the map size before the put, which makes each value unique as
        // long as each project is compiled once. compileScript keeps to this by checking the map
        // first.
        String suffix = suffixByProject.isEmpty() ? "" : "_" + suffixByProject.size();
        suffixByProject.put(project, suffix);
        String customCode = project.getMedia().getCustomCode().getStaticMembers().getText();
        LanguageLevel scriptJavaVersion = getProject().getTemplates().getScriptJavaVersion();
        try {
            scriptBuilder.compileCustomCode(customCode, outputDir, scriptJavaVersion, suffix);

            List<ScriptClassOrigin> scriptClassOrigins = compileScripts(outputDir, scriptBuilder);
            if (scriptClassOrigins != null) {
                // Held until write(), since these origins belong in the final scriptClassOrigins
                // element.
                pendingClassOrigins.addAll(scriptClassOrigins);
            }
            return suffix;
        } catch (CompilationException e) {
            throw new BuildException(e);
        }
    }

    /**
     * A null list leaves the element empty. Each origin becomes one class element carrying the
     * line counts needed to map runtime line numbers back to the script text.
     */
    private void writeScriptClassOrigins(Element scriptClassOriginsElement, List<ScriptClassOrigin> scriptClassOrigins) {
        if (scriptClassOrigins == null) {
            return;
        }
        for (ScriptClassOrigin scriptClassOrigin : scriptClassOrigins) {
            Element classOriginElement = new Element("class");
            XmlUtil.setAttribute(classOriginElement, "className", scriptClassOrigin.getClassName());
            XmlUtil.setAttribute(classOriginElement, "beanType", scriptClassOrigin.getBeanType());
            // Screen and bean names are written only when the context property
            // beanNamesInRuntimeStackTraces is true; the default is false.
            if (getCompiler().getContext().getBooleanProperty("beanNamesInRuntimeStackTraces", false)) {
                XmlUtil.setAttribute(classOriginElement, "parentScreen", scriptClassOrigin.getParentScreen());
                XmlUtil.setAttribute(classOriginElement, "beanName", scriptClassOrigin.getBeanName());
            }
            XmlUtil.setAttribute(classOriginElement, "id", scriptClassOrigin.getBeanId());
            XmlUtil.setAttribute(classOriginElement, "propertyName", scriptClassOrigin.getPropertyName());
            XmlUtil.setAttribute(classOriginElement, "importLineCount", scriptClassOrigin.getImportLineCount());
            XmlUtil.setAttribute(classOriginElement, "headerLineCount", scriptClassOrigin.getHeaderLineCount());
            XmlUtil.setAttribute(classOriginElement, "scriptLineCount", scriptClassOrigin.getScriptLineCount());
            scriptClassOriginsElement.addContent(classOriginElement);
        }
    }

    protected MediaSetCompiler getCompiler() {
        return compiler;
    }

    protected InstallerConfigBase getProjectSettings() {
        return projectSettings;
    }

    /**
     * Sections are written in a different order than they are added to root. writeApplications
     * runs before writeStyles because resolving screen styles fills overriddenStyles, which
     * writeStyles then emits. writeLanguages runs before applications because writing beans can
     * load extension jars whose message files are appended to the language files registered here.
     */
    private void writeSections(Element root) throws IOException, BuildException {
        Element generalElement = new Element("general");
        writeGeneralSettings(generalElement);

        Element languagesElement = new Element("languages");
        writeLanguages(languagesElement);

        Element variablesElement = new Element("compilerVariables");
        writeCompilerVariables(variablesElement);

        Element customCodeElement = new Element("customCode");
        writeCustomCodeEntries(customCodeElement);

        Element applicationsElement = new Element("applications");
        writeApplications(applicationsElement);

        Element stylesElement = new Element("styles");
        writeStyles(stylesElement);

        Element widgetStylesElement = new Element("widgetStyles");
        writeWidgetStyles(widgetStylesElement);

        Element lnfElement = new Element("lookAndFeel");
        writeLookAndFeel(lnfElement);

        Element launchersElement = new Element("launchers");
        writeLaunchers(launchersElement);

        Element componentsElement = new Element("components");
        // Starts at the top-level components; folders recurse through writeComponents.
        writeComponents(componentsElement, getProject().getFileSettings().getComponents());

        Element externalRootsElement = new Element("externalRoots");
        writeExternalRootEntries(externalRootsElement);

        Element filesetsElement = new Element("filesets");
        writeFilesets(filesetsElement, getProject().getFileSettings().getFileSets());

        root.addContent(generalElement);
        root.addContent(languagesElement);
        root.addContent(variablesElement);
        root.addContent(customCodeElement);
        root.addContent(stylesElement);
        root.addContent(widgetStylesElement);
        root.addContent(lnfElement);
        root.addContent(applicationsElement);
        root.addContent(launchersElement);
        root.addContent(componentsElement);
        root.addContent(externalRootsElement);
        root.addContent(filesetsElement);
        // File options are written only for installer media, or when the compiler has launcher
        // options.
        if (projectSettings instanceof InstallerMediaBase || compiler.hasLauncherOptions()) {
            Element fileOptionsElement = new Element("fileOptions");
            writeFileOptions(fileOptionsElement);
            root.addContent(fileOptionsElement);
        }

        // Only installer media get the list of files deleted at uninstall.
        if (projectSettings instanceof InstallerMediaBase) {
            Element uninstallDeleteElement = new Element("uninstallDelete");
            writeUninstallDelete(uninstallDeleteElement);
            root.addContent(uninstallDeleteElement);
        }
    }

    /**
     * Writes the roots of getProject() and then those of compiler.getProjectConfig(). Both lists
     * are written as they are, with no duplicate check between them.
     */
    private void writeExternalRootEntries(Element parent) {
        writeExternalRoots(parent, getProject().getFileSettings().getRoots());
        writeExternalRoots(parent, compiler.getProjectConfig().getFileSettings().getRoots());
    }

    private static void writeExternalRoots(Element parent, List<? extends Root> roots) {
        for (Root externalRoot : roots) {
            Element externalRootEntry = new Element("externalRoot");
            XmlUtil.setAttribute(externalRootEntry, "id", externalRoot.getId());
            XmlUtil.setAttribute(externalRootEntry, "location", externalRoot.getLocation(true));
            XmlUtil.setAttribute(externalRootEntry, "fileset", externalRoot.getFileset());
            parent.addContent(externalRootEntry);
        }
    }

    /**
     * Backslashes become forward slashes so the names do not depend on the build platform.
     */
    private void writeCustomCodeEntries(Element customCodeElement) {
        for (String entry : extraEntries) {
            Element entryElem = new Element("entry");
            XmlUtil.setAttribute(entryElem, "name", entry.replace('\\', '/'));
            customCodeElement.addContent(entryElem);
        }
    }

    /**
     * Ensures each compiled launcher has a FileEntry at its component path in the given map, then
     * configures it. Subclasses can change the path through getComponentPath and the settings
     * through configureEntry.
     */
    protected void addComponentEntries(Map<String, NodeInfo> entries) throws IOException, BuildException {
        List<Launcher2> compiledLaunchers = compiler.getCompiledLaunchers();
        for (Launcher2 launcher : compiledLaunchers) {
            String path = getComponentPath(launcher);
            NodeInfo nodeInfo = getOrCreateEntry(entries, path);
            configureEntry(entries, (FileEntry)nodeInfo, launcher, path);
        }
    }

    protected String getComponentPath(Launcher2 launcher) throws IOException, BuildException {
        return getComponentFileName(launcher);
    }

    /**
     * Applies the launcher's Unix mode with override enabled, marks the entry shared, and
     * overrides the uninstall mode only when the launcher's skip-validation flag is off. entries
     * and path go unused here and are there for overriding methods.
     */
    protected void configureEntry(Map<String, NodeInfo> entries, FileEntry fe, Launcher2 launcher, String path) throws BuildException {
        fe.setMountPoint(DistributionEntry.DEFAULT_MOUNT_POINT);
        fe.setFileMode(launcher.getUnixMode());
        fe.setOverrideFileMode(true);
        fe.setShared(true);
        if (!launcher.isSkipValidation()) {
            fe.setOverrideUninstallMode(true);
        }
    }

    @NotNull
    protected FileEntry getOrCreateEntry(Map<String, NodeInfo> entries, String path) {
        NodeInfo nodeInfo = entries.get(path);
        FileEntry fe;
        if (nodeInfo instanceof FileEntry) {
            fe = (FileEntry) nodeInfo;
        } else {
            fe = new FileEntry(getProject());
        }

        entries.put(path, fe);
        return fe;
    }

    /**
     * Builds a map from each path to its node info, under the empty-string key for the file store
     * root, adds launcher entries, then writes an entry element for file settings and a dir
     * element for directory modes. HashMap iteration makes the element order unspecified.
     */
    private void writeFileOptions(Element fileOptionsElement) throws IOException, BuildException {
        Map<String, NodeInfo> fileMappings = new HashMap<>();
        Map<String, FileTreeNode> fileMappingNodes = new HashMap<>();

        FileTreeNode fileStore = getCompiler().getFileStore();

        // The root's info is, in order of preference, its tree settings, its link target, or the
        // project's default directory mode.
        fileMappings.put("", fileStore.getTree() != null ? fileStore.getTree() : new StringNodeInfo(fileStore.getLinkTarget() != null ? fileStore.getLinkTarget() : getProject().getFileSettings().getDefaultDirMode()));

        collectFileMappings(fileMappings, fileMappingNodes, fileStore);

        // Runs after collection so launcher settings win over whatever the file tree held at the
        // same path.
        addComponentEntries(fileMappings);

        for (Map.Entry<String, NodeInfo> fileMappingEntry : fileMappings.entrySet()) {
            String path = fileMappingEntry.getKey();
            NodeInfo nodeInfo = fileMappingEntry.getValue();
            if (nodeInfo instanceof DistributionEntry) {
                DistributionEntry entry = (DistributionEntry) nodeInfo;
                Element entryElement = new Element("entry");
                XmlUtil.setAttribute(entryElement, "name", path.replace('\\', '/'));
                XmlUtil.setAttribute(entryElement, "overwrite", entry.getEffectiveOverwriteMode().getXMLValue());
                XmlUtil.setAttribute(entryElement, "shared", entry.isShared());
                // The tree node for the path is passed to compute the effective mode. It is null
                // for the root key and for paths that only addComponentEntries added.
                XmlUtil.setAttribute(entryElement, "mode", entry.getEffectiveFileMode(fileMappingNodes.get(path)));
                XmlUtil.setAttribute(entryElement, "uninstallMode", entry.getEffectiveUninstallMode().getXMLValue());
                if (entry instanceof FileEntry) {
                    Map<String, byte[]> contents = ((FileEntry) entry).getContents();
                    if (contents != null) {
                        for (Map.Entry<String, byte[]> contentEntry : contents.entrySet()) {
                            Element contentElement = new Element("attribute");
                            XmlUtil.setAttribute(contentElement, "name", contentEntry.getKey());
                            XmlUtil.setAttribute(contentElement, "value", contentEntry.getValue());
                            entryElement.addContent(contentElement);
                        }
                    }
                    // A FileEntry whose contents were loaded is marked as a launcher.
                    if (((FileEntry) entry).isContentsLoaded()) {
                        XmlUtil.setAttribute(entryElement, "isLauncher", true);
                    }
                }
                fileOptionsElement.addContent(entryElement);
            } else if (nodeInfo instanceof StringNodeInfo) {
                Element dirElement = new Element("dir");
                XmlUtil.setAttribute(dirElement, "name", path.replace('\\', '/'));
                XmlUtil.setAttribute(dirElement, "mode", ((StringNodeInfo) nodeInfo).getValue());
                // This check sits inside the StringNodeInfo branch, so it applies only to
                // component info that is also StringNodeInfo. Such directories also carry the
                // owning component's uninstall mode.
                if (nodeInfo instanceof ComponentNodeInfo) {
                    XmlUtil.setAttribute(dirElement, "uninstallMode", ((ComponentNodeInfo) nodeInfo).getComponent().getUninstallMode().getXMLValue());
                }
                fileOptionsElement.addContent(dirElement);
            }
        }
    }

    /**
     * Walks the file store depth-first and records every node that has its own settings, keyed by
     * path with the ".i4jlnk" suffix removed, so a link file and its target share one key.
     */
    private void collectFileMappings(Map<String, NodeInfo> fileMappings, Map<String, FileTreeNode> nodesPerfile, FileTreeNode fileStore) {
        for (FileTreeNode child : fileStore.getChildren()) {
            String path = PathUtil.removeSuffix(child.getPath(), ".i4jlnk");
            NodeInfo nodeInfo = child.getTree();
            // A directory with a link target but no settings still gets an entry, holding the
            // target as its value.
            if (nodeInfo == null && child.isDirectory() && child.getLinkTarget() != null) {
                nodeInfo = new StringNodeInfo(child.getLinkTarget());
            }
            if (nodeInfo != null) {
                fileMappings.put(path, nodeInfo);
                nodesPerfile.put(path, child);
            }
            if (child.isDirectory()) {
                // When linking is enabled, symlinked directories are not descended into, so their
                // contents are not listed separately.
                if (!getCompiler().isLinkingEnabled() || !child.isSymlink()) {
                    collectFileMappings(fileMappings, nodesPerfile, child);
                }
            }
        }
    }

    /**
     * Writes every project fileset except those that the media set excludes as a whole.
     */
    private void writeFilesets(Element filesetsElement, List<Fileset> filesets) {
        // filesets that are excluded as a whole are not written
        Set<String> excludedFilesetIds = new HashSet<>();
        for (EntryItem entryItem : projectSettings.getMediaVariables().getEntries()) {
            String path = entryItem.resolveWildcard(compiler.getFileStore());
            // An excluded entry that resolves to this prefix names a whole fileset. For example,
            // ".i4j_fileset_123" excludes the fileset with ID "123".
            if (path.startsWith(".i4j_fileset_")) {
                excludedFilesetIds.add(path.substring(".i4j_fileset_".length()));
            }
        }
        for (Fileset fileset : filesets) {
            if (excludedFilesetIds.contains(fileset.getId())) {
                continue;
            }
            Element filesetElement = new Element("fileset");
            XmlUtil.setAttribute(filesetElement, "id", fileset.getId());
            XmlUtil.setAttribute(filesetElement, "customizedId", fileset.getCustomizedId());
            XmlUtil.setAttribute(filesetElement, "name", fileset.getName(true));
            filesetsElement.addContent(filesetElement);
        }
    }

    /**
     * Called recursively for folders. Components the file settings mark as not required, given the
     * media set's excluded component list, are skipped along with their subtree. Nodes that are
     * neither components nor folders are ignored.
     */
    private void writeComponents(Element componentsNode, List<ComponentNode> components) {
        FileSettings fileSettings = getProject().getFileSettings();
        List<String> selectedIds = projectSettings.getExcludedComponents();
        for (ComponentNode component : components) {
            if (!fileSettings.isComponentRequired(component, selectedIds))
                continue;
            if (component instanceof Component2) {
                writeComponent(componentsNode, (Component2) component);
            } else if (component instanceof Folder) {
                writeComponentFolder(componentsNode, (Folder) component);
            }
        }
    }

    /**
     * Individual entries are written only when the component does not include its whole fileset.
     * The downloaded flag comes from matching the component against the launcher options.
     */
    private void writeComponent(Element componentsNode, Component2 component) {
        Element componentElem = new Element("component");
        writeComponentCommon(componentElem, component);
        Inclusion fileset = component.getFileset();
        XmlUtil.setAttribute(componentElem, "allIncluded", fileset.isAll());
        XmlUtil.setAttribute(componentElem, "selected", component.getSelected());
        XmlUtil.setAttribute(componentElem, "changeable", component.getChangeable());
        XmlUtil.setAttribute(componentElem, "downloaded", getCompiler().matchesLauncherOptions(component));
        XmlUtil.setAttribute(componentElem, "hidden", component.getHidden());
        if (!fileset.isAll()) {
            writeComponentEntries(componentElem, fileset);
        }
        writeDependsOn(componentElem, component);
        componentsNode.addContent(componentElem);
    }

    /**
     * Writes one dependsOn element per dependency ID, in list order.
     */
    private void writeDependsOn(Element componentElem, Component2 component) {
        List<String> dependencies = component.getDependencies();
        for (String id : dependencies) {
            Element dependsOnNode = new Element("dependsOn");
            XmlUtil.setAttribute(dependsOnNode, "id", id);
            componentElem.addContent(dependsOnNode);
        }
    }

    /**
     * The folder's children are written into its element first, so it can be dropped when no
     * component survived filtering at any depth.
     */
    private void writeComponentFolder(Element componentsNode, Folder folder) {
        Element folderElement = new Element("componentFolder");
        writeComponentCommon(folderElement, folder);
        XmlUtil.setAttribute(folderElement, "expanded", folder.getExpanded());
        writeComponents(folderElement, folder.getChildren());
        if (hasComponentChild(folderElement)) {
            componentsNode.addContent(folderElement);
        }
    }

    /**
     * Searches depth-first through nested componentFolder elements for any component element.
     */
    private boolean hasComponentChild(Element folderElement) {
        if (folderElement.getChild("component") != null) {
            return true;
        }
        List<Element> childFolders = folderElement.getChildren("componentFolder");
        for (Element childFolder : childFolders) {
            if (hasComponentChild(childFolder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attributes shared by components and folders. The description is written as a child element,
     * so its text can hold line breaks.
     */
    private void writeComponentCommon(Element componentElement, ComponentNode component) {
        XmlUtil.setAttribute(componentElement, "name", component.getName(true));
        XmlUtil.setAttribute(componentElement, "id", component.getId());
        XmlUtil.setAttribute(componentElement, "customizedId", component.getCustomizedId());
        XmlUtil.setAttribute(componentElement, "displayDescription", component.getDisplayDescription());
        XmlUtil.setAttribute(componentElement, "hideHelpButton", component.getHideHelpButton());
        Element description = new Element("description");
        description.setText(component.getDescription(true));
        componentElement.addContent(description);
    }

    /**
     * Each entry's location is resolved against the file store and given forward slashes. Types
     * processed by the build are mapped through toTargetPath, which subclasses can override.
     */
    private void writeComponentEntries(Element componentElement, Inclusion fileset) {
        List<EntryItem> entries = fileset.getEntries();
        for (EntryItem entryItem : entries) {
            Element entryElement = new Element("entry");
            String location = entryItem.resolveWildcard(compiler.getFileStore()).replace('\\', '/');
            if (entryItem.getFileType().isBuildProcessed()) {
                location = toTargetPath(location);
            }
            XmlUtil.setAttribute(entryElement, "location", location);
            componentElement.addContent(entryElement);
        }
    }

    /**
     * The two fixed class data sharing archive paths are always listed. After them, for each
     * compiled launcher, any redirected stderr or stdout file other than "/dev/null" is listed
     * relative to the launcher's working directory.
     */
    private void writeUninstallDelete(Element uninstallDeleteElement) {
        Element entryElement = new Element("entry");
        XmlUtil.setAttribute(entryElement, "name", "jre/bin/client/classes.jsa");
        uninstallDeleteElement.addContent(entryElement);
        Element serverEntryElement = new Element("entry");
        XmlUtil.setAttribute(serverEntryElement, "name", "jre/bin/server/classes.jsa");
        uninstallDeleteElement.addContent(serverEntryElement);
        List<Launcher2> compiledLaunchers = compiler.getCompiledLaunchers();
        for (Launcher2 compiledLauncher : compiledLaunchers) {
            ExecutableConfig executableConfig = compiledLauncher.getExecutableSettings().getExecutableConfig();
            if (executableConfig.isRedirectStderr() && !executableConfig.getStderrFile(true).equals("/dev/null")) {
                writeUninstallEntry(executableConfig.getWorkingDirectory(true), executableConfig.getStderrFile(true), uninstallDeleteElement);
            }
            if (executableConfig.isRedirectStdout() && !executableConfig.getStdoutFile(true).equals("/dev/null")) {
                writeUninstallEntry(executableConfig.getWorkingDirectory(true), executableConfig.getStdoutFile(true), uninstallDeleteElement);
            }
        }
    }

    /**
     * Both the file and its directory get forward slashes.
     */
    private void writeUninstallEntry(String relativeDirectory, String location, Element uninstallDeleteElement) {
        Element entry = new Element("entry");
        XmlUtil.setAttribute(entry, "name", location.replace('\\', '/'));
        XmlUtil.setAttribute(entry, "relativeDirName", relativeDirectory.replace('\\', '/'));
        uninstallDeleteElement.addContent(entry);
    }

    /**
     * The compiler's current language is written first. Further languages are skipped when their
     * ID matches it, so it appears only once. Merged projects' message files are appended only
     * after all languages, and so all message file nodes, are registered.
     */
    private void writeLanguages(Element languagesElement) throws IOException, BuildException {
        LanguageSettings languageSettings = getProject().getTemplates().getLanguageSettings();
        XmlUtil.setAttribute(languagesElement, "skipLanguageSelection", languageSettings.getSkipLanguageSelection());
        XmlUtil.setAttribute(languagesElement, "languageSelectionInPrincipalLanguage", languageSettings.getLanguageSelectionInPrincipalLanguage());
        Language defaultLanguage = compiler.getLanguage();
        writeLanguageVariable(defaultLanguage, languagesElement);
        for (Language language : languageSettings.createDefaultLanguages()) {
            if (language.getLanguageId().equals(defaultLanguage.getLanguageId()))
                continue;

            writeLanguageVariable(language, languagesElement);
        }

        writeMergedLanguages(getProject());
    }

    /**
     * Recurses before handling each merged project's own languages, so nested merged projects are
     * appended first. Both the principal language and the extra languages of each merged project
     * are appended.
     */
    private void writeMergedLanguages(ProjectConfig project) throws IOException {
        for (ProjectConfig mergedProject : project.getTemplates().getMergedProjects().getEnabledProjectConfigs()) {
            writeMergedLanguages(mergedProject);
            LanguageSettings languageSettings = mergedProject.getTemplates().getLanguageSettings();
            appendMessageFile(languageSettings.getLanguages());
            for (Language language : languageSettings.createDefaultLanguages()) {
                appendMessageFile(language);
            }
        }
    }

    /**
     * Appends only when the language has a custom localization file and a message file was
     * registered for its ID. Languages the main project lacks are silently skipped.
     */
    private void appendMessageFile(Language language) throws IOException {
        String localizationFile = language.getLocalizationFile(true);
        FileTreeNode messageFileNode = messageFilesById.get(language.getLanguageId());
        if (!localizationFile.isEmpty() && messageFileNode != null) {
            appendToMessageFile(messageFileNode, LauncherFiles.resolveFile(localizationFile, language));
        }
    }

    /**
     * The node's current file is copied to a new temp file, then a newline and the additional
     * file's bytes are appended. The previous file is never changed on disk.
     */
    private void appendToMessageFile(FileTreeNode messageFileNode, File additionalFile) throws IOException {
        File newFile = createMessageTempFile(messageFileNode);
        try (FileOutputStream fos = new FileOutputStream(newFile, true);
                InputStream fis = new BufferedInputStream(new FileInputStream(additionalFile))) {
            fos.write("\n".getBytes(StandardCharsets.UTF_8));
            FileUtil.copy(fis, fos);
        }
    }

    /**
     * Copies the node's current file and points the node at the copy before returning it. Each
     * append therefore builds on all earlier ones. For example, two appends leave the node on a
     * second temp file holding the original and both additions.
     */
    private File createMessageTempFile(FileTreeNode messageFileNode) throws IOException {
        File newFile = File.createTempFile("msg", ".txt", this.compiler.getOutputDirectory());
        FileUtil.copyFile(messageFileNode.getFile(), newFile);
        messageFileNode.setFile(newFile);
        return newFile;
    }

    /**
     * The built-in message file is registered as an external file, and its output tree node is
     * kept for later appends. This lookup depends on resolveExternalFile having just added that
     * file under the returned name.
     */
    private void writeLanguageVariable(Language language, Element languagesElement) throws BuildException, IOException {
        Element languageVariable = new Element("variable");
        String languageId = language.getLanguageId();
        XmlUtil.setAttribute(languageVariable, "id", languageId);
        XmlUtil.setAttribute(languageVariable, "name", language.resolveLanguage().getName());
        ProjectFile projectFile = language.getConfig();
        File messageFile = LanguageRegistry.getInstance().getFile(languageId);
        String resolvedMessageFile = resolveCustomLocalization(messageFile, projectFile);
        this.messageFilesById.put(languageId, this.outputTarget.getChild(resolvedMessageFile));
        XmlUtil.setAttribute(languageVariable, "messageFile", resolvedMessageFile);
        String customLocalizationFile = language.getLocalizationFile(true);
        // A blank custom localization path yields an empty attribute. Otherwise the path is
        // resolved relative to the language's config and made canonical, so the same file always
        // maps to one external name.
        File cf = customLocalizationFile.trim().isEmpty()? null : LauncherFiles.resolveFile(customLocalizationFile, language).getCanonicalFile();
        XmlUtil.setAttribute(languageVariable, "customLocalizationFile", resolveCustomLocalization(cf, projectFile));
        languagesElement.addContent(languageVariable);
    }

    /**
     * A null file gives "". A missing file fails the build, naming its path. Otherwise the
     * generated external name is returned.
     */
    private String resolveCustomLocalization(File messageFile, ProjectFile projectFile) throws BuildException, IOException {
        if (messageFile == null) {
            return "";
        }
        if (!messageFile.exists()) {
            throw new BuildException("Message file " + messageFile.getPath() + " does not exist.");
        }
        return resolveExternalFile(messageFile.getPath(), projectFile);
    }

    /**
     * Writes every collected compiler variable and every system variable except the hidden ones.
     */
    private void writeCompilerVariables(Element variablesElement) throws IOException {
        Set<String> hiddenVariables = new HashSet<>();
        String hiddenCompilerVariablesVar = "hiddenCompilerVariables";
        String hiddenCompilerVariables = getCompiler().getContext().getExtensionVariable(hiddenCompilerVariablesVar, "");
        if (!hiddenCompilerVariables.isBlank()) {
            // The list is split on commas without trimming, so "a, b" hides "a" and " b".
            hiddenVariables.addAll(Arrays.asList(hiddenCompilerVariables.split(",")));
        }
        // These two names are hidden whatever the setting holds.
        hiddenVariables.add("sys.ext." + hiddenCompilerVariablesVar);
        hiddenVariables.add("sys.ext.appleId");

        Map<String, String> compilerVariables = new HashMap<>();
        getProject().collectVariables(compilerVariables, true);

        for (Map.Entry<String, String> entry : compilerVariables.entrySet()) {
            if (!hiddenVariables.contains(entry.getKey())) {
                writeVariable(entry.getKey(), entry.getValue(), variablesElement);
            }
        }

        VariableContext variables = getProject().getVariables();
        for (String systemVariableName : VariableContext.SYSTEM_VARIABLE_NAMES) {
            if (!hiddenVariables.contains(systemVariableName)) {
                // System variables are written with the override value from the "system variables"
                // context, which may be null; writeVariable then omits the value attribute.
                writeVariable(systemVariableName, variables.getOverrideValue("system variables", systemVariableName), variablesElement);
            }
        }
    }

    /**
     * Omits the value attribute for a null value and returns the element so callers can add more
     * attributes.
     */
    private Element writeVariable(String id, String value, Element parentElement) {
        Element variableElement = new Element("variable");
        XmlUtil.setAttribute(variableElement, "name", id);
        if (value != null) {
            XmlUtil.setAttribute(variableElement, "value", value);
        }
        parentElement.addContent(variableElement);
        return variableElement;
    }

    /**
     * Writes the project's styles, then those of merged projects that merge styles, then the
     * overridden styles collected earlier during writeApplications.
     */
    private void writeStyles(Element stylesElement) throws IOException, BuildException {
        for (StyleConfig style : getProject().getMedia().getAllStyles()) {
            writeStyle(style, stylesElement);
        }

        for (ProjectConfig mergedProject : getProject().getTemplates().getMergedProjects().getProjectConfigs(MergedProject::isMergeStyles)) {
            for (StyleConfig style : mergedProject.getMedia().getAllStyles()) {
                writeStyle(style, stylesElement);
            }
        }

        for (OverriddenStyle overriddenStyle : overriddenStyles) {
            writeOverriddenStyle(overriddenStyle, stylesElement);
        }
    }

    private void writeStyle(StyleConfig style, Element stylesElement) throws IOException, BuildException {
        Element styleElement = new Element("style");
        writeBean(style, styleElement, BeanType.STYLE, ApplicationType.INSTALL, null, null, null, null);
        String widgetStyleId = style.getWidgetStyleId();
        // A style with no widget style of its own uses the project default.
        XmlUtil.setAttribute(styleElement, "widgetStyleId", widgetStyleId.isEmpty() ? getProject().getMedia().getDefaultWidgetStyleId() : widgetStyleId);
        // Styles are written with ApplicationType.ANY, no application and no elevation, since the
        // same style can serve any application.
        writeFormComponents(styleElement, style, null, ApplicationType.ANY, null);
        stylesElement.addContent(styleElement);
    }

    /**
     * Writes the derived ID, the ID of the style it builds on, and each overriding bean in full.
     */
    private void writeOverriddenStyle(OverriddenStyle overriddenStyle, Element stylesElement) throws IOException, BuildException {
        Element overriddenStyleElement = new Element("overriddenStyle");
        XmlUtil.setAttribute(overriddenStyleElement, "id", overriddenStyle.getId());
        XmlUtil.setAttribute(overriddenStyleElement, "referenceId", overriddenStyle.getReferenceId());

        Element overriddenBeansElement = new Element("overriddenBeans");
        for (Map.Entry<String, BeanConfig> entry : overriddenStyle.getOverriddenBeans().entrySet()) {
            Element overriddenBeanElement = new Element("overriddenBean");
            BeanConfig beanConfig = entry.getValue();
            writeBean(beanConfig, overriddenBeanElement, beanConfig.getType(), ApplicationType.INSTALL, null, null, null, null);
            overriddenBeansElement.addContent(overriddenBeanElement);
        }
        overriddenStyleElement.addContent(overriddenBeansElement);
        stylesElement.addContent(overriddenStyleElement);
    }

    /**
     * Same pattern as writeStyles: the project's widget styles, then those of merged projects that
     * merge styles.
     */
    private void writeWidgetStyles(Element widgetStylesElement) throws IOException, BuildException {
        InstallerGuiConfig media = getProject().getMedia();
        XmlUtil.setAttribute(widgetStylesElement, "defaultWidgetStyleId", media.getDefaultWidgetStyleId());
        for (WidgetStyle widgetStyle : media.getAllWidgetStyles()) {
            writeWidgetStyle(widgetStyle, widgetStylesElement);
        }
        for (ProjectConfig mergedProject : getProject().getTemplates().getMergedProjects().getProjectConfigs(MergedProject::isMergeStyles)) {
            InstallerGuiConfig mergedMedia = mergedProject.getMedia();
            for (WidgetStyle widgetStyle : mergedMedia.getAllWidgetStyles()) {
                writeWidgetStyle(widgetStyle, widgetStylesElement);
            }
        }
    }

    private void writeWidgetStyle(WidgetStyle widgetStyle, Element widgetStylesElement) throws IOException, BuildException {
        Element widgetStyleElement = new Element("widgetStyle");
        writeBean(widgetStyle, widgetStyleElement, BeanType.WIDGET_STYLE, ApplicationType.INSTALL, null, null, null, null);
        widgetStylesElement.addContent(widgetStyleElement);
    }

    /**
     * The project's own applications are written when enabled and not excluded. From each enabled
     * merged project that merges installer applications, every installer application is written;
     * the enabled flag and exclusion list are not checked for these.
     */
    private void writeApplications(Element applicationsElement) throws IOException, BuildException {
        List<String> excludedIds = projectSettings.getExcludedBeans();
        for (ApplicationConfig app : getProject().getMedia().getApplications()) {
            if (app.isEnabled() && !excludedIds.contains(app.getId())) {
                writeApplication(app, applicationsElement);
            }
        }
        for (MergedProject mergedProject : getProject().getTemplates().getMergedProjects().getProjects()) {
            if (mergedProject.isEnabled() && mergedProject.isMergeInstallerApplications()) {
                for (ApplicationConfig appConfig : mergedProject.getProjectConfig().getMedia().getApplications()) {
                    if (appConfig.isInstallerApplication()) {
                        writeApplication(appConfig, applicationsElement);
                    }
                }
            }
        }
    }

    /**
     * The application type comes from the application ID, and writeBean gets the application as
     * its own context. Screens are written after the variables.
     */
    private void writeApplication(ApplicationConfig appConfig, Element applicationsElement) throws IOException, BuildException {
        Element appElement = new Element("application");
        String appId = appConfig.getId();
        ApplicationType appType = ApplicationType.fromId(appId);
        writeBean(appConfig, appElement, BeanType.APPLICATION, appType, null, appConfig, null, null);

        Element variablesElement = new Element("variables");
        TypedVariableList applicationVariables = appConfig.getLauncherSettings();
        Set<String> addedVariables = new HashSet<>();
        writeVariables(variablesElement, applicationVariables, addedVariables);
        // Only the installer and uninstaller also take variables from the enabled application with
        // the same ID in each enabled merged project. addedVariables keeps the first definition of
        // each name, so a variable defined in both the project and a merged project keeps the
        // project's value.
        if (appId.equals("installer") || appId.equals("uninstaller")) {
            for (ProjectConfig mergedProject : getProject().getTemplates().getMergedProjects().getEnabledProjectConfigs()) {
                ApplicationConfig mergedApp = mergedProject.getMedia().findApplicationById(appId);
                if (mergedApp != null && mergedApp.isEnabled()) {
                    writeVariables(variablesElement, mergedApp.getLauncherSettings(), addedVariables);
                }
            }
        }
        appElement.addContent(variablesElement);

        writeScreens(appElement, appConfig, appType);
        applicationsElement.addContent(appElement);
    }

    /**
     * Unnamed variables and names already written are skipped. A non-null value is the platform's
     * effective value with project variables resolved in it; a null value writes no value
     * attribute.
     */
    private void writeVariables(Element variablesElement, TypedVariableList applicationVariables, Set<String> addedVariables) {
        for (TypedVariable variable : (List<TypedVariable>) applicationVariables.getItems()) {
            String varName = variable.getName();
            if (varName != null && !addedVariables.contains(varName)) {
                String defaultValue = variable.getEffectiveValue(getProjectSettings().getPlatformType());
                if (defaultValue != null) {
                    defaultValue = getProject().getVariables().resolveValue(defaultValue);
                }
                Element varElement = writeVariable(varName, defaultValue, variablesElement);
                XmlUtil.setAttribute(varElement, "hidden", variable.isHidden());
                XmlUtil.setAttribute(varElement, "registerForResponseFile", variable.isRegisterForResponseFile());
                XmlUtil.setAttribute(varElement, "responseFileComment", variable.getResponseFileComment(true));
                addedVariables.add(varName);
            }
        }
    }

    /**
     * The project must have a default screen style that exists, or the build fails. The startup
     * screen is always written first; when it is excluded, it is still written but its actions
     * element stays empty.
     */
    private void writeScreens(Element applicationElement, ApplicationConfig applicationConfig, ApplicationType applicationType) throws IOException, BuildException {
        List<String> excludedIds = projectSettings.getExcludedBeans();
        Element screensElement = new Element("screens");
        ScreenConfig startupScreen = applicationConfig.getStartupScreen();
        ElevationType applicationElevation = applicationConfig.getElevation();

        String defaultStyleId = getProject().getMedia().getDefaultStyleId();
        if (defaultStyleId.isEmpty() || getProject().getMedia().findStyleById(defaultStyleId) == null) {
            throw new BuildException("No default screen style is set. Select a screen style on the \"" + StylesStep.TITLE + "\" step and choose \"Set As Default\" from the context menu.");
        }

        // The application's own style key, if set, replaces the default. The result is the base
        // style for all top-level screens and groups.
        String groupStyleId = resolveScreenStyle(defaultStyleId, applicationConfig);
        writeScreen(startupScreen, screensElement, applicationType, applicationConfig, excludedIds.contains(startupScreen.getId()), applicationElevation, groupStyleId);
        for (BeanConfig bean : applicationConfig.getScreens()) {
            if (!bean.isEnabled() || excludedIds.contains(bean.getId())) {
                continue;
            }

            // A null result, from a link into a disabled merged project, or a link left unresolved
            // matches neither branch below and is skipped.
            BeanConfig resolvedBean = resolveLink(bean, applicationConfig, applicationConfig, screensElement);
            if (resolvedBean instanceof ScreenConfig) {
                ScreenConfig screenBean = (ScreenConfig) resolvedBean;
                writeScreen(screenBean, screensElement, applicationType, applicationConfig, false, applicationElevation, groupStyleId);
            } else if (resolvedBean instanceof GroupConfig) {
                GroupConfig mergedBean = (GroupConfig) resolvedBean;
                writeGroup(mergedBean, screensElement, applicationType, applicationConfig, null, applicationElevation, null, groupStyleId);
            }
        }

        applicationElement.addContent(screensElement);
    }

    /**
     * Returns the style ID for an item. An empty style key inherits rootStyleId. Otherwise the key
     * is looked up in the item's own project. A merged project's style is used directly when style
     * merging is on, and matched by name in the current project when it is off. Style overrides on
     * the item add a derived style.
     */
    private String resolveScreenStyle(String rootStyleId, StyledElevatedItem<?> item) throws BuildException, IOException {
        String styleId = item.getStyleKey();
        if (styleId.isEmpty()) {
            return rootStyleId;
        }

        ProjectConfig itemProject = (ProjectConfig) item.getConfig();
        String merged = null;
        StyleConfig style;
        if (itemProject == getProject()) {
            style = getProject().getMedia().findStyleById(styleId);
        } else {
            MergedProject mergedProject = getProject().getTemplates().getMergedProjects().findProjectByConfig(itemProject);
            StyleConfig groupStyle = itemProject.getMedia().findStyleById(styleId);
            if (groupStyle != null) {
                // With merging on, the style keeps its merged ID, and the merged project's
                // application ID is passed on so resolveStyleId qualifies the ID with it.
                if (mergedProject.isMergeStyles()) {
                    style = groupStyle;
                    merged = itemProject.getTemplates().getApplicationId(true);
                } else {
                    // With merging off, the current project's style with the same name replaces
                    // it, and that style's ID is used.
                    StyleConfig nameMatchedStyle = getProject().getMedia().findStyleByName(groupStyle.getName(false));
                    if (nameMatchedStyle != null) {
                        style = nameMatchedStyle;
                        styleId = style.getId();
                    } else {
                        throw new BuildException("Screen style ID " + styleId + "in merged project " + mergedProject.getName(false) + " cannot be matched to a screen style with the same name in the current project. Enable screen style merging configure a matching screen style name.");
                    }
                }
            } else {
                style = null;
            }
        }

        if (style == null) {
            throw new BuildException("No screen style set for " + describeItem(item));
        }

        styleId = resolveStyleId(styleId, merged);
        if (item.hasStyleOverrides()) {
            Map<String, BeanConfig> overrides = item.collectOverrides(getCompiler().getLogger());
            if (!overrides.isEmpty()) {
                // For example, style "12" on an item with ID "45" becomes "12.45". The derived
                // style is recorded so writeStyles emits it with its reference to "12".
                String overridenStyleId = styleId + "." + item.getId();
                overriddenStyles.add(new OverriddenStyle(overridenStyleId, styleId, overrides));
                return overridenStyleId;
            }
        }

        return styleId;
    }

    /**
     * An ID of the form "ref:id" must name a known merged project. It becomes the wrapper ID if
     * one is given, or the merged project's application ID plus ":" plus the ID. A plain ID is
     * qualified only when a wrapper is given. For example, "7" with wrapper "appB" becomes
     * "appB:7".
     */
    private String resolveStyleId(String idInMergedProject, @Nullable String wrapperStyleId) throws BuildException, IOException {
        if (idInMergedProject.contains(":")) {
            String[] split = idInMergedProject.split(":");
            String mergedProjectReference = split[0];
            String mergedId = split[1];
            MergedProject mergedProject = getProject().getTemplates().getMergedProjects().findProject(mergedProjectReference);
            if (mergedProject == null) {
                throw new BuildException("Merged project with ID " + mergedProjectReference + " was not found.");
            }
            return wrapperStyleId != null ? wrapperStyleId : mergedProject.getProjectConfig().getTemplates().getApplicationId(true) + ":" + mergedId;
        }
        if (wrapperStyleId != null) {
            return wrapperStyleId + ":" + idInMergedProject;
        }
        return idInMergedProject;
    }

    /**
     * Builds the error text naming the kind of item: application, screen group or screen.
     */
    private String describeItem(StyledElevatedItem<?> item) {
        StringBuilder sb = new StringBuilder();
        if (item instanceof ApplicationConfig) {
            sb.append("application");
        } else if (item instanceof GroupConfig) {
            sb.append("screen group");
        } else {
            sb.append("screen");
        }
        sb.append(" \"").append(item).append("\"");
        return sb.toString();
    }

    /**
     * Non-link beans are returned as they are. A link into a disabled merged project returns null,
     * which callers skip. A link without a target is returned as it is. A link whose target is its
     * parent is written as a link element, and the link is returned so callers do not inline it.
     * Any other target replaces the link only when checking is disabled, the target is the
     * application itself, or every link inside the target is self-contained; otherwise the build
     * fails.
     */
    private BeanConfig resolveLink(BeanConfig bean, BeanConfig parent, ApplicationConfig applicationConfig, Element parentElement) throws BuildException {
        if (bean instanceof LinkConfig) {
            LinkConfig link = (LinkConfig) bean;
            if (!link.getMergedProjectId().isEmpty()) {
                MergedProject mergedProject = link.getMergedProject();
                if (mergedProject != null && !mergedProject.isEnabled()) {
                    return null;
                }
            }
            BeanConfig target = link.getTarget();
            if (target != null) {
                if (isSameBean(target, parent)) {
                    writeLink(link, parentElement);
                } else if (Boolean.getBoolean("install4j.disableLinkChecking") || isSameBean(target, applicationConfig) || (isLinkResolvable(target, target))) {
                    bean = target;
                } else {
                    throw new BuildException("Inter-application links must be self-contained. The link to ID " + target.getDisplayedId() + " in application " + applicationConfig.getDisplayedId() + " does not satisfy this requirement.");
                }
            }
        }
        return bean;
    }

    /**
     * Recursively checks the bean's nested links against parent, which resolveLink passes as the
     * target itself. A nested link passes only when its target is the same bean as parent and
     * parent.findBean finds a bean with the target's ID. Screens check their actions and groups
     * their beans; any other bean passes.
     */
    private boolean isLinkResolvable(BeanConfig bean, BeanConfig parent) {
        if (bean instanceof LinkConfig) {
            BeanConfig target = ((LinkConfig) bean).getTarget();
            if (target != null && (!isSameBean(target, parent) || parent.findBean(new BeanConfig.IdFilter(target.getId())) == null)) {
                return false;
            }
        } else if (bean instanceof ScreenConfig) {
            for (BeanConfig child : ((ScreenConfig) bean).getActionConfigs()) {
                if (!isLinkResolvable(child, parent)) {//same parent
                    return false;
                }
            }
        } else if (bean instanceof GroupConfig) {
            for (BeanConfig child : ((GroupConfig<?>) bean).getBeanConfigs()) {
                if (!isLinkResolvable(child, parent)) {//same parent
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Beans are the same when they belong to the same config object and have equal IDs, so equal
     * IDs in different merged projects do not match.
     */
    private boolean isSameBean(BeanConfig a, BeanConfig b) {
        InstallerGuiConfig gui = getProject().getMedia();
        return a.getConfig() == b.getConfig() && a.getId().equals(b.getId());
    }

    /**
     * Each script is compiled to a class name, and the name is empty when the script is blank.
     * Activation scripts return void and validation returns boolean. The screen's own style key
     * can override the style it inherits.
     */
    private void writeScreen(ScreenConfig screenConfig, Element screensElement, ApplicationType applicationType, ApplicationConfig applicationConfig, boolean excluded, ElevationType applicationElevation, String styleId) throws IOException, BuildException {
        Element screenElement = new Element("screen");
        writeBean(screenConfig, screenElement, BeanType.SCREEN, applicationType, null, applicationConfig, applicationElevation, null);
        String script = screenConfig.getPreActivationScript(true);
        String preActivationClass = compileScript(script, screenConfig, BeanType.SCREEN, "Pre-activation expression", null, applicationType, void.class, screenConfig.getScriptParameters());
        XmlUtil.setAttribute(screenElement, "preActivationClass", preActivationClass);

        script = screenConfig.getPostActivation(true);
        String postActivationClassName = compileScript(script, screenConfig, BeanType.SCREEN, "Post-activation expression", null, applicationType, void.class, screenConfig.getScriptParameters());
        XmlUtil.setAttribute(screenElement, "postActivationClass", postActivationClassName);
        script = screenConfig.getValidation(true);
        String validationClassName = compileScript(script, screenConfig, BeanType.SCREEN, "Validation expression", null, applicationType, boolean.class, screenConfig.getScriptParameters());
        XmlUtil.setAttribute(screenElement, "validationClass", validationClassName);
        XmlUtil.setAttribute(screenElement, "backButtonType", (XMLEnum) screenConfig.getBackButton());
        XmlUtil.setAttribute(screenElement, "finishScreen", screenConfig.isFinishScreen());

        WizardIndexAction wizardIndexChangeType = screenConfig.getWizardIndexChangeType();
        XmlUtil.setAttribute(screenElement, "wizardIndexChangeType", wizardIndexChangeType.getIndex());
        XmlUtil.setAttribute(screenElement, "wizardIndexKey", screenConfig.getWizardIndexKey());
        XmlUtil.setAttribute(screenElement, "styleId", resolveScreenStyle(styleId, screenConfig));
        // Only a screen that starts a new wizard index writes its index settings, with the
        // background image registered as an external file.
        if (wizardIndexChangeType == WizardIndexAction.NEW) {
            WizardIndexConfig wizardIndexConfig = screenConfig.getWizardIndexConfig();
            String indexFile = resolveExternalFile(wizardIndexConfig.getBackgroundImage(), getProject());
            wizardIndexConfig.writeWizardIndex(screenElement, indexFile);
        }

        // The screen's elevation, unless it is INHERIT, becomes the level for its actions and form
        // components.
        ElevationType executionLevel = resolveExecutionLevel(applicationElevation, screenConfig);
        writeActions(screenConfig.getActionConfigs(), screenElement, screenConfig, screenConfig, applicationType, applicationConfig, excluded, executionLevel, null);
        writeFormComponents(screenElement, screenConfig, applicationConfig, applicationType, executionLevel);
        screensElement.addContent(screenElement);
    }

    /**
     * Always adds an actions element, even when disabled or when nothing is left after filtering,
     * and returns it so writeBean can set the action list ID. Disabled or excluded actions and
     * links that resolve to neither an action nor a group are skipped.
     */
    private Element writeActions(List<BeanConfig> actions, Element parent, ScreenConfig screenConfig, @Nullable StyledElevatedItem<?> parentElevated, ApplicationType applicationType, ApplicationConfig applicationConfig, boolean disabled, ElevationType applicationElevation, ScriptParameter[] scriptParameters) throws BuildException, IOException {
        Element actionsElement = new Element("actions");
        if (!disabled) {
            ElevationType executionLevel = resolveExecutionLevel(applicationElevation, parentElevated);
            List<String> excludedIds = projectSettings.getExcludedBeans();
            for (BeanConfig action : actions) {
                if (!action.isEnabled())
                    continue;
                if (excludedIds.contains(action.getId()))
                    continue;

                BeanConfig resolved = resolveLink(action, screenConfig, applicationConfig, actionsElement);
                if (resolved instanceof ActionConfig) {
                    ActionConfig mergedAction = (ActionConfig) resolved;
                    writeAction(mergedAction, actionsElement, applicationType, screenConfig, executionLevel, scriptParameters, applicationConfig);
                } else if (resolved instanceof GroupConfig) {
                    GroupConfig groupConfig = (GroupConfig) resolved;
                    writeGroup(groupConfig, actionsElement, applicationType, applicationConfig, screenConfig, executionLevel, scriptParameters, "");
                }
            }
        }
        parent.addContent(actionsElement);
        return actionsElement;
    }

    /**
     * Writes the action bean with the given container and parameters, then its failure handling
     * settings and whether it runs elevated.
     */
    private void writeAction(ActionConfig actionConfig, Element actionsElement, ApplicationType applicationType, FormComponentContainer runningContainer, ElevationType applicationElevation, ScriptParameter[] scriptParameters, ApplicationConfig applicationConfig) throws IOException, BuildException {
        Element actionElement = new Element("action");
        writeBean(actionConfig, actionElement, BeanType.ACTION, applicationType, runningContainer, applicationConfig, applicationElevation, scriptParameters);
        XmlUtil.setAttribute(actionElement, "multiExec", actionConfig.isMultiExec());
        XmlUtil.setAttribute(actionElement, "cancelOnFail", (XMLEnum) actionConfig.getFailureStrategy());
        XmlUtil.setAttribute(actionElement, "failureAskRetry", actionConfig.isFailureAskRetry());
        XmlUtil.setAttribute(actionElement, "failureAskQuit", actionConfig.isFailureAskQuit());
        XmlUtil.setAttribute(actionElement, "failureAskIgnore", actionConfig.isFailureAskIgnore());
        XmlUtil.setAttribute(actionElement, "errorMessage", actionConfig.getErrorMessage(true));
        XmlUtil.setAttribute(actionElement, "elevate", isElevated(actionConfig, applicationElevation));
        actionsElement.addContent(actionElement);
    }

    /**
     * A missing parent or one set to INHERIT yields the level passed in; otherwise the parent's
     * own level applies.
     */
    private ElevationType resolveExecutionLevel(ElevationType applicationElevation, @Nullable StyledElevatedItem<?> parentElevated) {
        if (parentElevated == null) {
            return applicationElevation;
        }
        ElevationType groupElevation = parentElevated.getElevation();
        return groupElevation == ElevationType.INHERIT ? applicationElevation : groupElevation;
    }

    /**
     * For example, an action set to INHERIT under an ELEVATE parent is elevated, while one set to
     * its own non-elevated level is not, whatever the parent is.
     */
    private boolean isElevated(StyledElevatedItem<?> actionConfig, ElevationType parentElevation) {
        ElevationType elev = actionConfig.getElevation();
        if (elev == ElevationType.INHERIT) {
            elev = parentElevation;
        }
        return elev == ElevationType.ELEVATE;
    }

    /**
     * The group flag tells the reader whether the target is a group rather than a single bean. The
     * namespace says which project the link comes from.
     */
    private void writeLink(LinkConfig linkConfig, Element parentElement) {
        Element linkElement = new Element("link");
        XmlUtil.setAttribute(linkElement, "id", linkConfig.getId());
        XmlUtil.setAttribute(linkElement, "group", linkConfig.getTarget() instanceof GroupConfig);
        XmlUtil.setAttribute(linkElement, "targetId", linkConfig.getTargetId());
        writeIdNamespace(linkConfig, linkElement);
        parentElement.addContent(linkElement);
    }

    /**
     * Writes the group bean at its own execution level, then each enabled, non-excluded member
     * after resolving links. Screens take their style from the group's key with groupStyleId as
     * fallback; actions, form components and nested groups share the group's container, elevation
     * and script parameters.
     */
    private void writeGroup(GroupConfig<?> groupConfig, Element applicationScreensElement, ApplicationType applicationType, ApplicationConfig applicationConfig, @Nullable FormComponentContainer groupContainer, ElevationType applicationElevation, ScriptParameter[] scriptParameters, String groupStyleId) throws IOException, BuildException {
        List<String> excludedIds = projectSettings.getExcludedBeans();
        Element groupElement = new Element("group");
        ElevationType groupElevation = resolveExecutionLevel(applicationElevation, groupConfig);
        writeBean(groupConfig, groupElement, BeanType.GROUP, applicationType, groupContainer, applicationConfig, groupElevation, scriptParameters);

        Element beansElement = new Element("beans");
        List<BeanConfig> beans = groupConfig.getBeanConfigs();
        for (BeanConfig bean : beans) {
            if (!bean.isEnabled())
                continue;
            if (excludedIds.contains(bean.getId()))
                continue;

            BeanConfig resolved = resolveLink(bean, groupConfig, applicationConfig, beansElement);
            if (resolved instanceof ScreenConfig) {
                ScreenConfig mergedScreen = (ScreenConfig) resolved;
                writeScreen(mergedScreen, beansElement, applicationType, applicationConfig, false, groupElevation, resolveScreenStyle(groupStyleId, groupConfig));
            } else if (resolved instanceof ActionConfig) {
                ActionConfig mergedAction = (ActionConfig) resolved;
                writeAction(mergedAction, beansElement, applicationType, groupContainer, groupElevation, scriptParameters, applicationConfig);
            } else if (resolved instanceof FormComponentConfig) {
                FormComponentConfig component = (FormComponentConfig) resolved;
                writeFormComponent(component, beansElement, applicationType, groupContainer, applicationConfig, groupElevation);
            } else if (resolved instanceof GroupConfig) {
                GroupConfig mergedGroup = (GroupConfig) resolved;
                writeGroup(mergedGroup, beansElement, applicationType, applicationConfig, groupContainer, groupElevation, scriptParameters, groupStyleId);
            }
        }

        groupElement.addContent(beansElement);
        applicationScreensElement.addContent(groupElement);
    }

    /**
     * Only enabled form components and groups are written; other bean types are ignored. Groups
     * found here get INHERIT elevation, no script parameters and no base style.
     */
    private void writeFormComponents(Element screenElement, FormComponentContainer formComponentContainer, ApplicationConfig applicationConfig, ApplicationType applicationType, ElevationType applicationElevation) throws BuildException, IOException {
        Element formComponentsElement = new Element("formComponents");
        List<BeanConfig> actions = formComponentContainer.getChildren();
        ElevationType formComponentContainerElevation = applicationElevation;
        for (BeanConfig action : actions) {
            if (!action.isEnabled())
                continue;
            if (action instanceof FormComponentConfig) {
                FormComponentConfig formComponentConfig = (FormComponentConfig) action;
                writeFormComponent(formComponentConfig, formComponentsElement, applicationType, formComponentContainer, applicationConfig, formComponentContainerElevation);
            } else if (action instanceof GroupConfig) {
                GroupConfig groupConfig = (GroupConfig) action;
                writeGroup(groupConfig, formComponentsElement, applicationType, applicationConfig, formComponentContainer, ElevationType.INHERIT, null, "");
            }
        }
        screenElement.addContent(formComponentsElement);
    }

    /**
     * Initialization scripts return void and visibility scripts return boolean; each compiles to
     * an empty name when blank. The insets are written as four separate attributes.
     */
    private void writeFormComponent(FormComponentConfig formComponentConfig, Element formComponentsElement, ApplicationType applicationType, FormComponentContainer formComponentContainer, ApplicationConfig applicationConfig, ElevationType formComponentContainerElevation) throws IOException, BuildException {
        Element formComponentElement = new Element("formComponent");
        writeBean(formComponentConfig, formComponentElement, BeanType.FORM_COMPONENT, applicationType, formComponentContainer, applicationConfig, formComponentContainerElevation, null);
        String initClassName = compileScript(formComponentConfig.getInitScript(true), formComponentConfig, BeanType.FORM_COMPONENT, "Initialization script", formComponentContainer, applicationType, void.class, formComponentConfig.getScriptParameters());
        XmlUtil.setAttribute(formComponentElement, "initClassName", initClassName);
        String visibilityClassName = compileScript(formComponentConfig.getVisibilityScript(true), formComponentConfig, BeanType.FORM_COMPONENT, "Visibility script", formComponentContainer, applicationType, boolean.class, formComponentConfig.getScriptParameters());
        XmlUtil.setAttribute(formComponentElement, "visibilityClassName", visibilityClassName);
        Insets formInsets = formComponentConfig.getInsets();
        XmlUtil.setAttribute(formComponentElement, "insetsTop", formInsets.top);
        XmlUtil.setAttribute(formComponentElement, "insetsLeft", formInsets.left);
        XmlUtil.setAttribute(formComponentElement, "insetsBottom", formInsets.bottom);
        XmlUtil.setAttribute(formComponentElement, "insetsRight", formInsets.right);
        XmlUtil.setAttribute(formComponentElement, "resetInitOnPrevious", formComponentConfig.isResetInitOnPrevious());
        formComponentsElement.addContent(formComponentElement);
    }

    /**
     * The bean must be instantiable, or the build fails. The bean class's extension jar is added
     * before the properties are written. toElement is run through EdtUtil.callAndWait.
     * writeBeanProperties fills childParameters, which supply the script parameters of each action
     * list by ID.
     */
    private void writeBean(BeanConfig beanConfig, Element beanElement, BeanType beanType, ApplicationType applicationType, FormComponentContainer runningContainer, ApplicationConfig applicationConfig, ElevationType applicationElevation, ScriptParameter[] scriptParameters) throws IOException, BuildException {
        if (beanConfig.getOrInstantiateBean() == null) {
            throw new BuildException("Cannot instantiate " + beanType + " " + beanConfig.getDisplayName());
        }

        Class<?> clazz = beanConfig.getOrInstantiateBean().getClass();
        addExtensionClass(clazz);
        checkMinimumJavaVersion(beanConfig, beanType);

        Element beanInfoElement = EdtUtil.callAndWait(beanConfig::toElement);
        // Only application beans pass their bean info to beanWriter before properties are written.
        if (beanType == BeanType.APPLICATION) {
            beanWriter.applyBeanInfo(beanInfoElement);
        }

        Map<String, ScriptParameter[]> childParameters = new HashMap<>();
        beanWriter.writeBeanProperties(beanInfoElement, beanConfig, beanType, applicationType, beanConfig.getBeanInfo(), runningContainer, childParameters, scriptParameters);
        XmlUtil.setAttribute(beanElement, "id", beanConfig.getId());
        XmlUtil.setAttribute(beanElement, "customizedId", beanConfig.getDisplayedId());
        writeIdNamespace(beanConfig, beanElement);
        // Display names are written only when the context property runtimeBeanNames is true.
        if (compiler.getContext().getBooleanProperty("runtimeBeanNames", false)) {
            XmlUtil.setAttribute(beanElement, "name", beanConfig.getName(true));
        }
        if (beanConfig instanceof ConditionalBeanConfig) {
            ConditionalBeanConfig conditionalConfig = (ConditionalBeanConfig) beanConfig;
            writeConditions(conditionalConfig, beanElement, beanType, applicationType, runningContainer, scriptParameters);
        }

        beanElement.addContent(beanInfoElement);
        writeTextOverrides(beanElement, beanConfig);

        // Action lists of beans inside a screen run with that screen as their container; other
        // containers give none.
        ScreenConfig runningContainerLocal = null;
        if (runningContainer instanceof ScreenConfig) {
            runningContainerLocal = (ScreenConfig) runningContainer;
        }
        Element actionListsElement = new Element("actionLists");
        for (ActionList actionList : beanConfig.getActionListSet().getActionLists()) {
            ScriptParameter[] actionListParameters = childParameters.get(actionList.getId());
            // A bean that carries its own elevation is the parent for its action lists; otherwise
            // the enclosing screen is.
            StyledElevatedItem<?> parentElevated = beanConfig instanceof StyledElevatedItem ? (StyledElevatedItem<?>) beanConfig : runningContainerLocal;
            Element actionsElement = writeActions(actionList.getActions(), actionListsElement, runningContainerLocal, parentElevated, applicationType, applicationConfig, false, applicationElevation, actionListParameters);
            XmlUtil.setAttribute(actionsElement, "id", actionList.getId());
        }

        beanElement.addContent(actionListsElement);
    }

    /**
     * Writes nothing when the bean has no overrides. Otherwise each value is written with project
     * variables resolved in it.
     */
    private void writeTextOverrides(Element beanElement, BeanConfig<?> bean) {
        Map<String, String> textOverrides = bean.getTextOverrides();
        if (textOverrides.isEmpty()) {
            return;
        }

        Element overridesElement = new Element("textOverrides");
        VariableContext variabes = getProject().getVariables();
        for (Map.Entry<String, String> entry : textOverrides.entrySet()) {
            Element propertyElement = new Element("property");
            XmlUtil.setAttribute(propertyElement, "name", entry.getKey());
            XmlUtil.setAttribute(propertyElement, "value", variabes.resolveValue(entry.getValue()));
            overridesElement.addContent(propertyElement);
        }
        beanElement.addContent(overridesElement);
    }

    /**
     * The namespace is empty for beans of the current project and the merged project's application
     * ID otherwise, so equal IDs from different projects can be told apart.
     */
    private void writeIdNamespace(BeanConfig beanConfig, Element beanElement) {
        String ns = "";
        ProjectConfig project = (ProjectConfig) beanConfig.getConfig();
        if (project != getProject()) {
            ns = project.getTemplates().getApplicationId(true);
        }
        XmlUtil.setAttribute(beanElement, "idNamespace", ns);
    }

    /**
     * The condition returns boolean and compiles to an empty class name when blank. The rollback
     * barrier settings are written with it.
     */
    private void writeConditions(ConditionalBeanConfig conditionalConfig, Element beanElement, BeanType beanType, ApplicationType applicationType, FormComponentContainer runningContainer, ScriptParameter[] scriptParameters) throws BuildException, IOException {
        String condition = conditionalConfig.getCondition(true);
        String conditionClassName = compileScript(condition, conditionalConfig, beanType, "Condition expression", runningContainer, applicationType, boolean.class, scriptParameters);
        XmlUtil.setAttribute(beanElement, "conditionClass", conditionClassName);
        XmlUtil.setAttribute(beanElement, "rollbackBarrier", conditionalConfig.getRollbackBarrier());
        XmlUtil.setAttribute(beanElement, "rollbackBarrierExitCode", conditionalConfig.getRollbackBarrierExitCode());
    }

    /**
     * Returns the output tree name for a file, copying it in on first use. A null or blank path
     * gives "". The path is resolved relative to the project file and made canonical; a path that
     * cannot be resolved is logged and the error rethrown.
     */
    protected String resolveExternalFile(String file, ProjectFile projectFile) throws IOException {
        if (file == null || file.trim().isEmpty()) {
            return "";
        }
        Logger logger = compiler.getLogger();
        File f;
        try {
            f = LauncherFiles.resolveFile(file, projectFile).getCanonicalFile();
        } catch (IOException e) {
            logger.info("The file \"" + file + "\" is invalid");
            throw e;
        }
        String s = externalFileNames.get(f);
        if (s == null) {
            logger.verbose("Adding external file: " + f.getAbsolutePath());

            // For example, the third new file "logo.png" gets "i4j_extf_2_" plus the project
            // checksum, an underscore and the file's own checksum, then ".png".
            s = "i4j_extf_" + counter++ + buildExternalFileName(f);
            registerExternalFile(f, s);

            // The high-res, dark and dark high-res variants of the source are copied under the
            // matching variants of the generated name when they exist, so the runtime can find
            // them from the main name.
            String maybeOriginalFileName = f.getPath();
            String canonicalFilePathHighRes = IconHelper.toHighResFileName(maybeOriginalFileName);
            String targetResourcePath = IconHelper.toHighResFileName(s);
            copyImageFile(canonicalFilePathHighRes, targetResourcePath);

            String canonicalFilePathDark = IconHelper.toDarkFileName(maybeOriginalFileName);
            String targetResourcePathDark = IconHelper.toDarkFileName(s);
            copyImageFile(canonicalFilePathDark, targetResourcePathDark);

            String canonicalFilePathDarkHighRes = IconHelper.toDarkFileName(canonicalFilePathHighRes);
            String targetResourcePathDarkHighRes = IconHelper.toDarkFileName(targetResourcePath);
            copyImageFile(canonicalFilePathDarkHighRes, targetResourcePathDarkHighRes);
        }
        return s;
    }

    /**
     * Missing variants are skipped without a message.
     */
    private void copyImageFile(String rawOriginalFileName, String fullMediaTargetPath) {
        File originalFile = new File(rawOriginalFileName);
        if (originalFile.exists()) {
            Logger logger = compiler.getLogger();
            logger.verbose("Adding additional image file " + originalFile.getAbsolutePath() + " as " + fullMediaTargetPath);
            registerExternalFile(originalFile, fullMediaTargetPath);
        }
    }

    /**
     * Records the mapping along with the tree entry, so a later request for the same file reuses
     * the name.
     */
    private void registerExternalFile(File file, String targetPath) {
        outputTarget.addEntryPath(targetPath, file, null, true);
        externalFileNames.put(file, targetPath);
    }

    /**
     * The project checksum is always included. Only existing .ico, .png and .icns files add their
     * own checksum, so changed images get new names. The extension is kept from the last dot; a
     * name without a dot gets none.
     */
    private String buildExternalFileName(File f) {
        String result = "_" + checksum;
        String name = f.getName();
        if ((name.endsWith(".ico") || name.endsWith(".png") || name.endsWith(".icns")) && f.exists()) {
            result += "_" + LauncherFiles.checksum(f);
        }
        int lastDot = name.lastIndexOf('.');
        if (lastDot == -1) {
            return result;
        }
        return result + name.substring(lastDot);
    }

    /**
     * Classes that implement SystemLoaded in the builder's own root package, outside its
     * extensions subpackage, need no jar. Any other class whose location maps to an extension jar
     * has that jar added.
     */
    public void addExtensionClass(Class<?> clazz) throws IOException {
        if (SystemLoaded.class.isAssignableFrom(clazz)) {
            if (clazz.getName().startsWith("com.install4j.") && !clazz.getName().startsWith("com.install4j.extensions.")) {
                return;
            }
        }
        File jar = resolveExtensionJar(ClassLocation.of(clazz));
        if (jar != null) {
            addExtensionFile(jar, clazz);
        }
    }

    /**
     * Handles each jar once. The whole jar is extracted into the output directory, dependencies
     * from its main manifest and from META-INF/extensions.mf are handled, then its message files
     * are appended. The logger's status block is always ended, even when an exception is thrown.
     */
    private void addExtensionFile(File jar, @Nullable Class<?> beanClass) throws IOException {
        Logger logger = getCompiler().getLogger();
        if (extensionFiles.add(jar)) {
            String jarName = jar.getName();
            logger.info("Adding extension: " + jarName);
            logger.setStatus("  ");
            try {
                CustomCodeBuilder.extractZip(jar, outputDir, logger);

                JarFile jarFile = new JarFile(jar, false);
                // Dependencies can recurse back into addExtensionFile. The extensionFiles check
                // above stops cycles.
                processManifest(beanClass, logger, jarFile.getManifest(), jarName);
                ZipEntry extensionEntry = jarFile.getEntry("META-INF/extensions.mf");
                if (extensionEntry != null) {
                    InputStream extensionManifest = jarFile.getInputStream(extensionEntry);
                    Manifest mf = new Manifest(extensionManifest);
                    extensionManifest.close();
                    processManifest(beanClass, logger, mf, jarName);
                }
                processMessageFiles(jarFile, logger, null);
                jarFile.close();
            } finally {
                logger.end();
            }
        }
    }

    @Nullable
    private File resolveExtensionJar(ClassLocation extension) throws IOException {
        File extensionDirectory = Install4JApplication.getInstance().getExtensionsDir();

        if (extension.isJar()) {
            File manifestFile = extension.getDirectory();
            if (extensionDirectory.getCanonicalFile().equals(manifestFile.getCanonicalFile())) {
                return extension.getJarFile().getCanonicalFile();
            }
        } else {
            String name = extension.getDirectory().getPath();
            if (name.contains("extensions")) {
                Matcher matcher = EXTENSION_PATTERN.matcher(name);
                if (matcher.find()) {
                    return new File(extensionDirectory, matcher.group(1) + "-extension.jar");
                }
            }
        }
        return null;
    }

    /**
     * Handles the main attributes, then the per-entry attributes for the bean class's file. For
     * example, class com.x.Foo reads the section "com/x/Foo.class".
     */
    private void processManifest(@Nullable Class<?> clazz, Logger logger, Manifest manifest, String jarName) throws IOException {
        File dir = Install4JApplication.getInstance().getExtensionsDir();
        processDependencies(manifest.getMainAttributes(), dir, jarName, logger);
        if (clazz != null) {
            processDependencies(manifest.getAttributes(clazz.getName().replace('.', '/') + ".class"), dir, jarName, logger);
        }
    }

    /**
     * Scans every jar entry and appends each message file for a language registered in
     * messageFilesById to that language's file. sourceLabel is used only in log text and may be
     * null.
     */
    public void processMessageFiles(JarFile jarFile, Logger logger, File sourceLabel) throws IOException {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.getName().startsWith(MESSAGES_DIR_PREFIX)) {
                String shortName = entry.getName().substring(MESSAGES_DIR_PREFIX.length());
                // Files in subdirectories of the messages directory are ignored.
                if (!shortName.contains("/")) {
                    if (shortName.startsWith(MESSAGES_FILE_PREFIX)) {
                        if (shortName.endsWith(UTF8_SUFFIX) || shortName.endsWith(PROPERTIES_SUFFIX)) {
                            // The language ID runs from the prefix to the last dot. For example,
                            // "messages_pt_BR.properties" gives "pt_BR".
                            String languageId = shortName.substring(MESSAGES_FILE_PREFIX.length(), shortName.lastIndexOf('.'));
                            logger.verbose("Found message file for language " + languageId + (sourceLabel != null ? " in " + sourceLabel : ""));
                            FileTreeNode messageNode = messageFilesById.get(languageId);
                            if (messageNode != null) {
                                logger.verbose("Message file is included");
                                extractMessageFile(messageNode, jarFile, entry, shortName);
                            } else {
                                logger.verbose("Message file is not included");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends to a fresh copy of the current message file, like appendToMessageFile. A .utf8 entry
     * is copied byte for byte. A .properties entry is parsed, with escapes decoded, and written
     * back as UTF-8 key=value lines in unspecified order.
     */
    private void extractMessageFile(FileTreeNode messageNode, JarFile jarFile, JarEntry jarEntry, String shortName) throws IOException {
        File newFile = createMessageTempFile(messageNode);
        InputStream is = jarFile.getInputStream(jarEntry);
        try (FileOutputStream fos = new FileOutputStream(newFile, true)) {
            fos.write("\n".getBytes(StandardCharsets.UTF_8));
            if (shortName.endsWith(UTF8_SUFFIX)) {
                FileUtil.copy(is, fos);
            } else if (shortName.endsWith(PROPERTIES_SUFFIX)) {
                Properties properties = new Properties();
                // Properties.load with a stream reads ISO-8859-1, which is why this format is
                // decoded and written back rather than copied.
                properties.load(is);
                for (String key : properties.stringPropertyNames()) {
                    fos.write((key + "=" + properties.get(key) + "\n").getBytes(StandardCharsets.UTF_8));
                }

            }
        }
    }

    /**
     * Checks the minimumJavaVersion value from the bean's descriptor, if present, against the
     * project's effective minimum Java version. The build fails when the project's version is not
     * at least the bean's, for example a bean that needs Java 11 in a project that allows 1.8.
     */
    private void checkMinimumJavaVersion(BeanConfig bean, BeanType beanType) throws BuildException {
        String version = BeanDescriptorUtil.getStringValue((FeatureDescriptor) bean.getBeanInfo().getBeanDescriptor(), "minimumJavaVersion", (String) null);
        if (version != null) {
            String projectVersion = this.getProject().getTemplates().getEffectiveMinJavaVersion();
            if (!VersionUtil.isAtLeast(projectVersion, version)) {
                throw new BuildException("The " + beanType + " \"" + bean.getBeanInfo().getBeanDescriptor().getDisplayName()
                        + "\" needs at least Java " + version
                        + ". The project allows Java " + projectVersion
                        + ", please remove this " + beanType + " or raise the minimum Java version.");
            }
        }
    }

    /**
     * Does nothing for missing attributes. Dependency paths are resolved against workDir and made
     * canonical before extraction. Extension paths must exist, or an IOException names both jars.
     * Extensions are processed with no bean class, so only their main attributes are read.
     */
    private void processDependencies(Attributes attributes, File workDir,
            String baseName, Logger notificationReceiver) throws IOException {
        if (attributes == null) {
            return;
        }
        String dependsOn = attributes.getValue(DEPENDS_ON);
        if (dependsOn != null) {
            StringTokenizer st = new StringTokenizer(dependsOn, " ");
            while (st.hasMoreTokens()) {
                File dependency = new File(workDir, st.nextToken()).getCanonicalFile();
                addDependency(notificationReceiver, dependency);
            }
        }
        String dependsOnExtensions = attributes.getValue(DEPENDS_ON_EXTENSIONS);
        if (dependsOnExtensions != null) {
            StringTokenizer st = new StringTokenizer(dependsOnExtensions, " ");
            while (st.hasMoreTokens()) {
                File extensionFile = new File(workDir, st.nextToken());
                if (!extensionFile.exists()) {
                    throw new IOException("Extension file " + extensionFile + " required by extension " + baseName + " does not exist");
                }
                addExtensionFile(extensionFile, null);
            }
        }
    }

    /**
     * Extracts each canonical jar at most once for the whole build.
     */
    private void addDependency(Logger notificationReceiver, File jarFile) throws IOException {
        if (!compiledJars.contains(jarFile)) {
            compiledJars.add(jarFile);
            CustomCodeBuilder.extractZip(jarFile, outputDir, notificationReceiver);
        }
    }

    /**
     * Returns an empty class name for a blank script. Otherwise the script is compiled with its
     * own project's class suffix so it can reach that project's custom code. The first script from
     * a merged project triggers compileMergedProject for it.
     */
    protected String compileScript(String script, BeanConfig<?> parentBean, BeanType parentType, String propertyName, FormComponentContainer runningContainer, ApplicationType applicationType, Class<?> returnType, ScriptParameter[] scriptParameters) throws BuildException, IOException {
        String result = "";
        if (!script.trim().isEmpty()) {
            ProjectConfig project = (ProjectConfig) parentBean.getConfig();
            String compiledSuffix = suffixByProject.get(project);
            if (compiledSuffix == null) {
                compiledSuffix = compileMergedProject(project);
            }
            compiler.getLogger().verbose("Compiling script: " + script);
            LanguageLevel scriptJavaVersion = getProject().getTemplates().getScriptJavaVersion();
            result = scriptCompiler.compileScript(script, outputDir, parentBean, parentType, propertyName, runningContainer, applicationType, returnType, scriptParameters, scriptJavaVersion, compiledSuffix);
        }

        return result;
    }

    /**
     * Returns the Java home of the JDK resolved for the project, or null when none is configured
     * or its directory does not exist.
     */
    private File findJdk() throws BuildException {
        Logger logger = compiler.getLogger();
        JdkResolver jdkFinder = new JdkResolver(logger, compiler.getContext());
        JdkConfig jdkConfig = getProject().getTemplates().resolveJdk(jdkFinder, logger);
        File foundDirectory = null;
        if (jdkConfig != null) {
            File fpInitialDir = new File(jdkConfig.getJavaHome());
            if (fpInitialDir.exists()) {
                foundDirectory = fpInitialDir;
            }
        }
        return foundDirectory;
    }


    /**
     * Hook for subclasses; the base class returns the text unchanged.
     */
    protected String processText(String input) throws IOException, BuildException {
        return input;
    }

    private void writeIdAndName(Launcher2 launcher, Element targetElement) throws IOException, BuildException {
        XmlUtil.setAttribute(targetElement, "id", launcher.getId());
        XmlUtil.setAttribute(targetElement, "customizedId", launcher.getCustomizedIdRelativeTo(getProject()));
        String menuName;
        // An empty menu name falls back to the launcher name.
        if (!launcher.getMenuName(true).isEmpty()) {
            menuName = launcher.getMenuName(true);
        } else {
            menuName = launcher.getName(true);
        }
        XmlUtil.setAttribute(targetElement, "menuName", menuName);
        XmlUtil.setAttribute(targetElement, "excludeFromMenu", launcher.isExcludeFromMenu());
        // The uninstaller flag is the same skip-validation flag that configureEntry checks.
        XmlUtil.setAttribute(targetElement, "uninstaller", launcher.isSkipValidation());
        XmlUtil.setAttribute(targetElement, "name", launcher.getName(true));
        XmlUtil.setAttribute(targetElement, "file", getComponentFileName(launcher));
    }

    /**
     * Writes application identity, publisher, compression and uninstaller location settings.
     */
    private void writeGeneralSettings(Element generalElement) {
        ProjectConfig project = getProject();
        InstallerGuiConfig gui = project.getMedia();
        Install4JApplicationConfig templateConfig = project.getTemplates();

        XmlUtil.setAttribute(generalElement, "applicationName", templateConfig.getName(true));

        XmlUtil.setAttribute(generalElement, "applicationVersion", templateConfig.getVersion(true));
        XmlUtil.setAttribute(generalElement, "mediaSetId", projectSettings.getDisplayedId());
        XmlUtil.setAttribute(generalElement, "applicationId", templateConfig.getApplicationId(true));
        if (!ConfigPaths.getInstance().getSettings().isLicensed()) {
            // The status attribute is written only when the settings report no license.
            XmlUtil.setAttribute(generalElement, "status", "LCOK");
        }
        XmlUtil.setAttribute(generalElement, "mediaName", compiler.getMediaFileName());
        ArchiveInputFilter jreBundle = compiler.getJreBundle();
        XmlUtil.setAttribute(generalElement, "jreVersion", jreBundle != null ? jreBundle.getJavaVersion() : "");
        XmlUtil.setAttribute(generalElement, "minJavaVersion", String.valueOf(getProject().getTemplates().getEffectiveMinJavaVersion()));
        XmlUtil.setAttribute(generalElement, "publisherName", templateConfig.getPublisher(true));
        XmlUtil.setAttribute(generalElement, "publisherURL", templateConfig.getPublisherWeb(true));
        // A debug build turns off both compression flags, whatever the template or custom build
        // settings say.
        boolean custom = compiler.getContext().getBuildOptions().isDebugBuild();
        XmlUtil.setAttribute(generalElement, "lzmaCompression", templateConfig.isLzmaCompression() && !custom);
        XmlUtil.setAttribute(generalElement, "pack200Compression", compiler.isCustomBuild() && !custom);
        XmlUtil.setAttribute(generalElement, "installerType", gui.getInstallerType().getIntId());
        XmlUtil.setAttribute(generalElement, "addOnAppId", gui.getAddOnAppId(true));

        // The uninstaller's file name is the last part of its executable path after variables are
        // resolved; its directory is written with forward slashes and unresolved.
        UninstallerApplication uninstallerApplication = (UninstallerApplication) gui.findApplicationByType(ApplicationType.UNINSTALL).getOrInstantiateBean();
        VariableContext variables = getProject().getVariables();
        XmlUtil.setAttribute(generalElement, "uninstallerFilename", new File(variables.resolveValue(uninstallerApplication.getUsedExecutablePath())).getName());
        XmlUtil.setAttribute(generalElement, "uninstallerDirectory", uninstallerApplication.getUsedExecutableDirectory().replace('\\', '/'));
        if (compiler.hasLauncherOptions()) {
            XmlUtil.setAttribute(generalElement, "downloadURL", projectSettings.getDownloadUrl(true));
        }

        if (projectSettings instanceof InstallerMediaBase) {
            InstallerMediaBase installerMedia = (InstallerMediaBase)projectSettings;
            XmlUtil.setAttribute(generalElement, "defaultInstallationDirectory", getDefaultInstallationDirectory(installerMedia));
        }

    }

    /**
     * Hook passed to buildFullPath when launcher file names are built; the base class returns
     * false.
     */
    protected boolean isWrapped() {
        return false;
    }

    /**
     * Compiled launchers get a type from their executable mode and subclass-specific options.
     * Deferred launchers are always typed "external" and get only the extras hook.
     */
    private void writeLaunchers(Element launchersElement) throws IOException, BuildException {
        List<Launcher2> compiledLaunchers = compiler.getCompiledLaunchers();
        for (Launcher2 launcher : compiledLaunchers) {
            Element entry = new Element("launcher");
            XmlUtil.setAttribute(entry, "type", getLauncherType(launcher));
            writeIdAndName(launcher, entry);
            writeLauncherOptions(entry, launcher);
            launchersElement.addContent(entry);
        }

        List<Launcher2> deferredLaunchers = compiler.getDeferredLaunchers();
        for (Launcher2 deferredLauncher : deferredLaunchers) {
            Element entry = new Element("launcher");
            XmlUtil.setAttribute(entry, "type", "external");
            writeIdAndName(deferredLauncher, entry);
            writeLauncherExtras(entry, deferredLauncher);
            launchersElement.addContent(entry);
        }
    }

    @NotNull
    private static String getLauncherType(Launcher2 launcher) {
        // Modes other than console, GUI and service map to "installerApplication" for installer
        // application launchers and to an empty type otherwise.
        ExecutableMode mode = launcher.getExecutableSettings().getExecutableConfig().getExecutableMode();
        switch (mode) {
        case CONSOLE:
            return "console";
        case GUI:
            return "gui";
        case SERVICE:
            return "service";
        default:
            if (launcher.isInstallerApplication()) {
                return "installerApplication";
            }
            return "";
        }
    }

    /**
     * Only the cross-platform type writes theme settings, and only the custom type writes a
     * handler class; other types write just the type attribute.
     */
    private void writeLookAndFeel(Element lnfElement) throws BuildException {
        LookAndFeelConfig lnf = projectSettings.getEffectiveLauncherSettings();
        LookAndFeelType lnfType = lnf.getLookAndFeelType();
        XmlUtil.setAttribute(lnfElement, "type", (XMLEnum) lnfType);
        switch (lnfType) {
        case CROSS_PLATFORM:
            XmlUtil.setAttribute(lnfElement, "darkModeStrategy", (XMLEnum) lnf.getDarkModeStrategy());
            XmlUtil.setAttribute(lnfElement, "lightTheme", (XMLEnum) lnf.getLightTheme());
            XmlUtil.setAttribute(lnfElement, "darkTheme", (XMLEnum) lnf.getDarkTheme());
            XmlUtil.setAttribute(lnfElement, "customLightThemeName", lnf.getCustomLightThemeName());
            XmlUtil.setAttribute(lnfElement, "customDarkThemeName", lnf.getCustomDarkThemeName());
            String uiScalingPercentageStr = lnf.getUiScalingPercentage(true);
            try {
                // The percentage must be a plain integer. For example, "125" is written as 125,
                // while "125%" fails the build.
                XmlUtil.setAttribute(lnfElement, "uiScalingPercentage", Integer.parseInt(uiScalingPercentageStr));
            } catch (NumberFormatException e) {
                throw new BuildException("The UI scaling percentage \"" + uiScalingPercentageStr + "\" cannot be parsed as an integer");
            }
            break;
        case CUSTOM:
            XmlUtil.setAttribute(lnfElement, "lookAndFeelHandlerClassName", lnf.getLookAndFeelHandlerClassName());
        }
    }

    protected void writeLauncherExtras(Element element, Launcher2 launcher) {
    }

    protected void writeLauncherOptions(Element element, Launcher2 launcher) throws BuildException {
    }

    /**
     * A null launcher gives "". External launchers keep their built path as it is; others get the
     * subclass suffix appended.
     */
    protected final String getComponentFileName(Launcher2 launcher) throws IOException, BuildException {
        if (launcher == null) {
            return "";
        }
        String name = launcher.buildFullPath(true, getCompiler(), true, isWrapped());
        if (launcher.isExternal()) {
            return name;
        }
        return name + getComponentFileSuffix(launcher);
    }

    protected String getComponentFileSuffix(Launcher2 launcher) {
        return "";
    }

    /**
     * Hook that maps a build-processed source location to its target path; the base class returns
     * it unchanged.
     */
    protected String toTargetPath(String sourceDirectory) {
        return sourceDirectory;
    }

    /**
     * Read from the compiler context on every call, not cached.
     */
    protected final ProjectConfig getProject() {
        return compiler.getContext().getProjectConfig();
    }

    /**
     * For example, an install directory "/opt" and media set name "App" give "/opt{/}App". An
     * empty install directory gives "{appdir}{/}App".
     */
    protected String getDefaultInstallationDirectory(InstallerMediaBase installerMedia) {
        String result = installerMedia.getInstallDir(true);
        String applicationName = projectSettings.getName(true);
        if (!result.isEmpty()) {
            result += "{/}" + applicationName;
        } else {
            result = "{appdir}{/}" + applicationName;
        }
        return result;
    }

    /**
     * Only entries added before write() reaches the customCode section are written.
     */
    public void addEntry(String entry) {
        extraEntries.add(entry);
    }

    /**
     * One derived style: its ID, which is the base style ID plus "." plus the item ID, the ID of
     * the style it builds on, and the beans that replace parts of that style.
     */
    private static class OverriddenStyle {
        private String id;
        private String referenceId;
        private Map<String, BeanConfig> overriddenBeans;

        public OverriddenStyle(String id, String referenceId, Map<String, BeanConfig> overriddenBeans) {
            this.id = id;
            this.referenceId = referenceId;
            this.overriddenBeans = overriddenBeans;
        }

        public String getId() {
            return id;
        }

        public String getReferenceId() {
            return referenceId;
        }

        public Map<String, BeanConfig> getOverriddenBeans() {
            return overriddenBeans;
        }
    }
}
