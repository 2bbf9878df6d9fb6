/*
 * Holds a project's general settings and saves them to and loads them from XML elements:
 * application identity, media output options, Java version bounds and the design-time JDK choice.
 * Scalar settings live in fields whose setters fire a property change keyed by the matching *Key
 * constant. Five nested setting objects are created in the constructor, share the listeners added
 * here, and write and read their XML after the scalar values. Language settings occupy the
 * superclass's events slot. Java version and JDK resolution take a major version from the JRE
 * bundle release, fall back to the minimum Java version, and may download a JDK when no named one
 * is found. printSummary renders the settings as HTML report tables.
 */
package com.install4j.config;

import com.welneria.codeeditor.jdk.CodeEditorSettings;
import com.welneria.codeeditor.jdk.JdkMode;
import com.welneria.codeeditor.jdk.JdkSettingsProvider;
import com.welneria.codeeditor.jdk.LanguageLevel;
import com.welneria.codeeditor.jdk.LanguageLevelUtil;
import com.welneria.internal.text.HtmlUtil;
import com.welneria.internal.util.JavaVersionUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.Install4JApplication;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.component.JavaHomeLocations;
import com.install4j.config.component.LanguageSettings;
import com.install4j.config.editor.JdkConfig;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.JreBundle;
import com.install4j.config.settings.JreBundleSetting;
import com.install4j.config.settings.MergedProjects;
import com.install4j.config.variable.VariableList;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.searchsequence.SearchSequenceTable;
import com.install4j.dsl.annotations.ApplicationSettings;
import com.install4j.dsl.annotations.DslScope;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.b.b.classpath.Language;
import com.install4j.b.b.classpath.LanguageEntry;
import com.install4j.jdk.JdkSource;
import com.install4j.jdk.download.JdkDownloader;
import com.install4j.gui.ProjectContext;
import com.install4j.report.TableWriter;
import com.install4j.steps.GeneralSettingsStep;
import com.install4j.runtime.util.VersionCheck;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

@DslScope
@XsdComplexType(name = "Install4JApplicationConfigType")
public class Install4JApplicationConfig extends ApplicationSettings implements JdkSettingsProvider<JdkConfig>, CodeEditorSettings, Cloneable  {

    /**
     * Builds the language settings bound to the same config as the nested settings. createEvents
     * calls this, so the object it returns is what the superclass keeps as its events value.
     */
    protected LanguageSettings createSettings() {
        return new LanguageSettings(getConfig());
    }

    /**
     * Reads the superclass's stored events value through super rather than the overridden
     * getEvents, which itself delegates back here. The cast relies on createEvents producing a
     * LanguageSettings.
     */
    public LanguageSettings getLanguageSettings() {
        return (LanguageSettings) super.getEvents();
    }

    /**
     * Language options are written as their own block by LanguageSettings, apart from the scalar
     * and nested values that writeExtras handles.
     */
    @Override
    protected void writeOptions(Element parent) {
        getLanguageSettings().writeXml(parent);
    }

    /**
     * Counterpart of writeOptions: the language block is read back by LanguageSettings itself, not
     * by readExtras.
     */
    @Override
    protected void readOptions(Element parent) {
        getLanguageSettings().readXml(parent);
    }

    @XsdDoc("Stable identifier for this project, used as the cross-version key by auto-update and merged-project resolution. Auto-generated when first saved; do not change once installers have shipped. → doc/concepts/autoUpdate.md, doc/concepts/mergedProjects.md")
    public static final String applicationIdKey = "applicationId";
    @XsdDoc("Directory where built installer artifacts are written; resolved relative to distributionSourceDir. Empty means the project's own directory. → doc/concepts/mediaFiles.md")
    public static final String mediaDirKey = "mediaDir";
    @XsdDoc("File-name pattern for built installer artifacts. Compiler variables are typical inputs (e.g. \"${compiler:sys.shortName}_${compiler:sys.platform}_${compiler:sys.version}\"). → doc/concepts/mediaFiles.md")
    public static final String mediaFilePatternKey = "mediaFilePattern";
    @XsdDoc("Deflate compression level applied to bundled data files (0 to 9; 0 = none, 9 = best). Has no effect when lzmaCompression is true.")
    public static final String compressionKey = "compression";
    @XsdDoc("Short program name; exposed to the rest of the project as ${compiler:sys.shortName} and used as a default in many places (executable names, registry keys, dmg volume titles).")
    public static final String shortNameKey = "shortName";
    @XsdDoc("Vendor / publisher name; exposed as ${compiler:sys.publisher} and embedded in installer metadata (Windows resources, macOS Info.plist, .deb/.rpm package metadata).")
    public static final String publisherKey = "publisher";
    @XsdDoc("Publisher website URL.")
    public static final String publisherWebKey = "publisherWeb";
    @XsdDoc("Application version; exposed as ${compiler:sys.version}. → doc/concepts/versionNumbers.md")
    public static final String versionKey = "version";
    @XsdDoc("IDE-only state. When true, the IDE keeps file paths in this project relative to the project file when adding new entries.")
    public static final String allPathsRelativeKey = "allPathsRelative";
    @XsdDoc("IDE-only state. When true, the IDE writes a .install4j.bak before overwriting the project file on save.")
    public static final String backupOnSaveKey = "backupOnSave";
    @XsdDoc("IDE-only state. When true, the IDE auto-saves the project file periodically.")
    public static final String autoSaveKey = "autoSave";
    @XsdDoc("When true, dots in built media filenames are replaced with underscores (e.g. for Windows compatibility with file extensions).")
    public static final String convertDotsKey = "convertDotsToUnderscores";
    @XsdDoc("When true, spaces in built media filenames are replaced with underscores.")
    public static final String convertSpacesKey = "convertSpacesToUnderscores";
    @XsdDoc("Minimum JRE version required to run the produced installers and bundled launchers (e.g. \"17\"). Empty means no lower bound. → doc/concepts/jreBundles.md")
    public static final String javaMinVersionKey = "javaMinVersion";
    @XsdDoc("Maximum JRE version. Empty means no upper bound. → doc/concepts/jreBundles.md")
    public static final String javaMaxVersionKey = "javaMaxVersion";
    @XsdDoc("Allow non-GA (early-access) builds when matching JREs.")
    public static final String allowBetaVmKey = "allowBetaVM";
    @XsdDoc("Legacy four-character macOS bundle signature (creator code). Most modern macOS installers leave this at the default \"????\". → doc/concepts/macosAppStore.md")
    public static final String macSignatureKey = "macSignature";
    @XsdDoc("Auto-generated random hex id used as the macOS dmg volume identifier. Regenerated on first save; usually doesn't need manual editing.")
    public static final String macVolumeIdKey = "macVolumeId";
    @XsdDoc("When true, applies LZMA compression to bundled data files. Higher ratio than deflate but slower to extract. → doc/concepts/mediaFiles.md")
    public static final String lzmaCompressionKey = "lzmaCompression";
    @XsdDoc("Legacy pack200 compression flag for jar files. Pack200 was removed from the JDK in Java 14; modern projects leave this off.")
    private static final String pack200CompressionKey = "pack200Compression";
    @XsdDoc("When true, code-signed files are excluded from pack200 (legacy). Effective only when pack200Compression=true.")
    private static final String excludeSignedFromPackingKey = "excludeSignedFromPacking";
    @XsdDoc("When true, downloadable component archives shared between media sets are written once into a common directory next to the installers, deduplicating across platforms.")
    private static final String commonExternalFilesKey = "commonExternalFiles";
    @XsdDoc("When true, MD5 checksums are written next to each generated media file for integrity verification.")
    private static final String createChecksumsKey = "createChecksums";
    @XsdDoc("When true, the bundled JRE is shrunk via jlink to only the modules actually needed. → doc/concepts/jreBundles.md")
    private static final String shrinkRuntimeKey = "shrinkRuntime";
    @XsdDoc("Selects how the local JDK used for builds is located.")
    private static final String jdkModeKey = "jdkMode";
    @XsdDoc("Name of the JDK in the install4j IDE's JDK list to use for this project. Effective when jdkMode=\"jdk\".")
    private static final String jdkNameKey = "jdkName";

    private static final String emptyValue = "";
    private static final String emptyPath = "";
    private final static String defaultMediaFilePattern = "${compiler:sys.shortName}_${compiler:sys.platform}_${compiler:sys.version}";
    private final static int defaultCompression = 6;
    private final static boolean defaultLzmaCompression = false;
    private final static boolean defaultPack200Compression = false;
    private final static boolean defaultExcludeSignedFromPacking = true;
    private static final boolean defaultCommonExternalFiles = false;
    private final static boolean defaultCreateChecksums = true;
    private final static boolean defaultShrinkRuntime = true;
    private final static String defaultShortName = emptyValue;
    private final static String defaultPublisher = emptyValue;
    private final static String defaultPublisherWeb = emptyValue;
    private final static String defaultVersion = emptyValue;
    private final static boolean defaultAllPathsRelative = false;
    private final static boolean defaultBackupOnSave = false;
    private final static boolean defaultAutoSave = false;
    private final static boolean defaultConvertDotsToUnderscores = true;
    private final static boolean defaultConvertSpacesToUnderscores = true;
    private final static String defaultMacSignature = "????";
    private final static String defaultMacVolumeId = emptyValue;
    private final static String defaultJavaMinVersion = emptyValue;
    private final static boolean defaultAllowBetaVm = false;
    private final static JdkMode defaultJdkMode = JdkMode.AUTO;
    private final static String defaultJdkName = emptyValue;

    /**
     * Captures the leading run of digits of a release string. For "17.0.2+8" group 1 is "17", and
     * a release starting with a non-digit, or an empty one, does not match at all.
     */
    private static final Pattern javaVersionPattern = Pattern.compile("^(\\d+).*");

    /**
     * Shared random source: it produces macVolumeId at construction and is reseeded by
     * generateApplicationId. Field initializers run in declaration order, so it must stay declared
     * above macVolumeId, whose initializer calls it.
     */
    private Random random = new Random();

    private String applicationId = emptyValue;

    private String mediaDir = emptyPath;
    private String mediaFilePattern = defaultMediaFilePattern;
    private int compression = defaultCompression;
    private boolean lzmaCompression = defaultLzmaCompression;
    private boolean pack200Compression = defaultPack200Compression;
    private boolean excludeSignedFromPacking = defaultExcludeSignedFromPacking;
    private boolean commonExternalFiles = defaultCommonExternalFiles;
    private boolean createChecksums = defaultCreateChecksums;
    private boolean shrinkRuntime = defaultShrinkRuntime;

    private String shortName = defaultShortName;
    private String publisher = defaultPublisher;
    private String publisherWeb = defaultPublisherWeb;
    private String version = defaultVersion;
    private boolean allPathsRelative = defaultAllPathsRelative;
    private boolean backupOnSave = defaultBackupOnSave;
    private boolean autoSave = defaultAutoSave;

    private boolean convertDotsToUnderscores = defaultConvertDotsToUnderscores;
    private boolean convertSpacesToUnderscores = defaultConvertSpacesToUnderscores;

    private String macSignature = defaultMacSignature;
    /**
     * Each new instance gets a random hex id. Long.toHexString treats the value as unsigned, so a
     * negative nextLong renders as 16 hex digits and 255 renders as "ff". readExtras replaces it
     * with the stored id when the element has one.
     */
    private String macVolumeId = Long.toHexString(random.nextLong());

    private String javaMinVersion = defaultJavaMinVersion;
    private String javaMaxVersion = emptyValue;
    private boolean allowBetaVm = defaultAllowBetaVm;
    /**
     * Holds a JavaHomeLocations created in the constructor and is exposed only through the
     * JreSearchSequence type.
     */
    private JreSearchSequence runtimeSettings;
    private JdkMode jdkMode = defaultJdkMode;
    private String jdkName = defaultJdkName;

    /**
     * The nested settings below are created in the constructor, registered with every change
     * listener, rebased by relocatePaths where they hold paths, and written, read and summarized
     * as blocks of their own.
     */
    private VariableList compilerVariables;
    private MergedProjects mergedProjects;
    private CodeSigningConfig codeSigning;
    private JreBundleSetting jreBundles;

    /**
     * Major version of the last JDK download attempt that has not succeeded. resolveJdk uses it to
     * skip retrying the same version after a failure, and clears it after a successful download.
     */
    private Integer scriptJdkMajorVersion;
    /**
     * Last JDK name reported as missing. It keeps resolveJdk from logging the same missing-JDK
     * warning on every call until the configured name changes.
     */
    private String lastMissingJdkName;

    /**
     * Each nested setting is bound to the config returned by getConfig, which the superclass
     * constructor prepares from projectFile. Every instance gets its own fresh set.
     */
    public Install4JApplicationConfig(ProjectFile projectFile) {
        super(projectFile);
        runtimeSettings = new JavaHomeLocations(getConfig());
        compilerVariables = new VariableList(getConfig());
        mergedProjects = new MergedProjects(getConfig());
        codeSigning = new CodeSigningConfig(getConfig());
        jreBundles = new JreBundleSetting(getConfig());
    }

    /**
     * Replaces the id with a freshly generated one and notifies listeners under applicationIdKey.
     * readElement calls this when a loaded, editable project has no id.
     */
    public void regenerateApplicationId() {
        setApplicationId(generateApplicationId());
    }

    // Four groups of four random digits, separated by dashes
    @NotNull
    public String generateApplicationId() {
        // The result always has 19 characters: four groups of four decimal digits joined by three
        // dashes, such as "0483-9271-5506-1384".
        StringBuilder res = new StringBuilder();
        // The two int hash codes widen to long when XORed with the millisecond clock. The same
        // seed always produces the same digit sequence, and the seeding also changes the state of
        // the random shared with macVolumeId.
        random.setSeed(hashCode() ^ getConfig().hashCode() ^ System.currentTimeMillis());
        for (int i = 0; i < 4; i++) {
            if (i > 0)
                res.append('-');
            for (int j = 0; j < 4; j++)
                res.append(random.nextInt(10));
        }
        return res.toString();
    }

    /**
     * Registers the listener on this object and on all five nested settings, so a change anywhere
     * in the general settings reaches it. removeChangeListener detaches from the same six sources
     * and must be kept in step with this list.
     */
    @Override
    public void addChangeListener(PropertyChangeListener listener) {
        super.addChangeListener(listener);
        runtimeSettings.addPropertyChangeListener(listener);
        compilerVariables.addPropertyChangeListener(listener);
        mergedProjects.addPropertyChangeListener(listener);
        codeSigning.addPropertyChangeListener(listener);
        jreBundles.addPropertyChangeListener(listener);
    }

    @Override
    public void removeChangeListener(PropertyChangeListener listener) {
        super.removeChangeListener(listener);
        runtimeSettings.removePropertyChangeListener(listener);
        compilerVariables.removePropertyChangeListener(listener);
        mergedProjects.removePropertyChangeListener(listener);
        codeSigning.removePropertyChangeListener(listener);
        jreBundles.removePropertyChangeListener(listener);
    }

    /**
     * Rebases every stored file reference from oldBase to newBase, in this order: the media
     * directory, the principal language's localization file, each additional language's file, then
     * the merged projects, code signing and JRE bundle paths through their own methods.
     */
    public void relocatePaths(File oldBase, File newBase) {
        // The rebased mediaDir is stored through setMediaDir, which also fires a
        // mediaDirKey change.
        setMediaDir(ProjectConfig.resolveReference(mediaDir, oldBase, newBase));
        LanguageSettings languageSettings = getLanguageSettings();
        relocateLanguage(languageSettings.getLanguages(), oldBase, newBase);
        for (Language language : languageSettings.createDefaultLanguages())
            relocateLanguage(language, oldBase, newBase);
        mergedProjects.rebasePaths(oldBase, newBase);
        codeSigning.relocatePaths(oldBase, newBase);
        jreBundles.remapPaths(oldBase, newBase);
    }

    /**
     * Reads the localization file with the false flag, the same form printSummary shows, rebases
     * it through ProjectConfig.resolveReference and stores the result on the language.
     */
    private void relocateLanguage(Language language, File oldBase, File newBase) {
        language.setLocalizationFile(ProjectConfig.resolveReference(language.getLocalizationFile(false), oldBase, newBase));
    }

    /**
     * Like the other getters with a boolean flag, this passes the raw field and the flag to the
     * inherited resolvePath. printSummary and the path relocation call these getters with false.
     */
    public String getApplicationId(boolean expand) {
        return resolvePath(applicationId, expand);
    }

    /**
     * The change event carries the old and new values and is fired before the field is assigned.
     * Every setter in this class follows this order.
     */
    public void setApplicationId(String applicationId) {
        firePropertyChange(applicationIdKey, this.applicationId, applicationId);
        this.applicationId = applicationId;
    }

    public String getMediaDir(boolean expand) {
        return resolvePath(mediaDir, expand);
    }

    /**
     * Also used by relocatePaths, so rebasing the media directory produces a mediaDirKey change
     * like a user edit does.
     */
    public void setMediaDir(String mediaDirPattern) {
        firePropertyChange(mediaDirKey, this.mediaDir, mediaDirPattern);
        mediaDir = mediaDirPattern;
    }

    public String getMediaFilePattern(boolean expand) {
        return resolvePath(mediaFilePattern, expand);
    }

    public void setMediaFilePattern(String mediaFilePattern) {
        firePropertyChange(mediaFilePatternKey, this.mediaFilePattern, mediaFilePattern);
        this.mediaFilePattern = mediaFilePattern;
    }

    public int getCompression() {
        return compression;
    }

    public void setCompression(int compression) {
        firePropertyChange(compressionKey, this.compression, compression);
        this.compression = compression;
    }

    public boolean isPack200Compression() {
        return pack200Compression;
    }

    public void setPack200Compression(boolean pack200Compression) {
        firePropertyChange(pack200CompressionKey, this.pack200Compression, pack200Compression);
        this.pack200Compression = pack200Compression;
    }

    public boolean isCommonExternalFiles() {
        return commonExternalFiles;
    }

    public void setCommonExternalFiles(boolean commonExternalFiles) {
        firePropertyChange(commonExternalFilesKey, this.commonExternalFiles, commonExternalFiles);
        this.commonExternalFiles = commonExternalFiles;
    }

    public boolean isCreateChecksums() {
        return createChecksums;
    }

    public void setCreateChecksums(boolean createChecksums) {
        firePropertyChange(createChecksumsKey, this.createChecksums, createChecksums);
        this.createChecksums = createChecksums;
    }

    public boolean isShrinkRuntime() {
        return shrinkRuntime;
    }

    public void setShrinkRuntime(boolean shrinkRuntime) {
        firePropertyChange(shrinkRuntimeKey, this.shrinkRuntime, shrinkRuntime);
        this.shrinkRuntime = shrinkRuntime;
    }

    public boolean isLzmaCompression() {
        return lzmaCompression;
    }

    public void setLzmaCompression(boolean lzmaCompression) {
        firePropertyChange(lzmaCompressionKey, this.lzmaCompression, lzmaCompression);
        this.lzmaCompression = lzmaCompression;
    }

    public String getShortName(boolean expand) {
        return resolvePath(shortName, expand);
    }

    public void setShortName(String shortName) {
        firePropertyChange(shortNameKey, this.shortName, shortName);
        this.shortName = shortName;
    }

    public String getMacSignature(boolean expand) {
        return resolvePath(macSignature, expand);
    }

    public void setMacSignature(String macSignature) {
        firePropertyChange(macSignatureKey, this.macSignature, macSignature);
        this.macSignature = macSignature;
    }

    public String getPublisher(boolean expand) {
        return resolvePath(publisher, expand);
    }

    public void setPublisher(String publisher) {
        firePropertyChange(publisherKey, this.publisher, publisher);
        this.publisher = publisher;
    }

    public String getPublisherWeb(boolean expand) {
        return resolvePath(publisherWeb, expand);
    }

    public void setPublisherWeb(String publisherWeb) {
        firePropertyChange(publisherWebKey, this.publisherWeb, publisherWeb);
        this.publisherWeb = publisherWeb;
    }

    public String getVersion(boolean expand) {
        return resolvePath(version, expand);
    }

    public void setVersion(String version) {
        firePropertyChange(versionKey, this.version, version);
        this.version = version;
    }

    public boolean isAllPathsRelative() {
        return allPathsRelative;
    }

    public void setAllPathsRelative(boolean allPathsRelative) {
        firePropertyChange(allPathsRelativeKey, this.allPathsRelative, allPathsRelative);
        this.allPathsRelative = allPathsRelative;
    }

    public boolean isBackupOnSave() {
        return backupOnSave;
    }

    public void setBackupOnSave(boolean backupOnSave) {
        firePropertyChange(backupOnSaveKey, this.backupOnSave, backupOnSave);
        this.backupOnSave = backupOnSave;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        firePropertyChange(autoSaveKey, this.autoSave, autoSave);
        this.autoSave = autoSave;
    }

    public boolean isConvertDotsToUnderscores() {
        return convertDotsToUnderscores;
    }

    public void setConvertDotsToUnderscores(boolean convertDotsToUnderscores) {
        firePropertyChange(convertDotsKey, this.convertDotsToUnderscores, convertDotsToUnderscores);
        this.convertDotsToUnderscores = convertDotsToUnderscores;
    }

    public boolean isConvertSpacesToUnderscores() {
        return convertSpacesToUnderscores;
    }

    public void setConvertSpacesToUnderscores(boolean convertSpacesToUnderscores) {
        firePropertyChange(convertSpacesKey, this.convertSpacesToUnderscores, convertSpacesToUnderscores);
        this.convertSpacesToUnderscores = convertSpacesToUnderscores;
    }

    /**
     * Yields the configured minimum when acceptable. Otherwise it yields "1.8" or a version
     * derived from the JRE bundle release; the cases are traced in resolveJavaVersion.
     */
    public String getEffectiveMinJavaVersion() {
        return resolveJavaVersion(getJavaMinVersion(true), "1.8");
    }

    /**
     * The blank fallback means a rejected or empty maximum is replaced by the JRE bundle's major
     * version, or by "" when none is found.
     */
    public String getEffectiveMaxJavaVersion() {
        return resolveJavaVersion(getJavaMaxVersion(true), "");
    }

    @NotNull
    private String resolveJavaVersion(String configuredVersion, String fallbackVersion) {
        // A non-blank configured version is returned when VersionCheck.checkCompatible accepts it
        // against "1.8". Otherwise a non-blank fallback wins at once. For the maximum the fallback
        // is blank, so a rejected value continues to the bundle lookup below.
        if (!configuredVersion.trim().isEmpty()) {
            if (VersionCheck.checkCompatible("1.8", configuredVersion))
                return configuredVersion;
            else if (!fallbackVersion.isBlank())
                return fallbackVersion;
        }

        // Passing false takes the major version from the JRE bundle release only, never from the
        // minimum Java version, so this path cannot feed the minimum back into itself.
        int majorVersion = findMajorVersion(false);
        if (majorVersion > 0) {
            // Majors below 9 use the old naming: release "8u392" gives 8 and returns "1.8", while
            // "17.0.2" returns "17". When no major is found (-1), the fallback is returned: "1.8"
            // for the minimum and "" for the maximum.
            if (majorVersion < 9)
                return "1." + majorVersion;
            else
                return String.valueOf(majorVersion);
        }
        return fallbackVersion;
    }

    public String getJavaMinVersion(boolean expand) {
        return resolvePath(javaMinVersion, expand);
    }

    /**
     * The script language level follows the effective minimum. With no minimum configured and no
     * bundle release, the level comes from "1.8".
     */
    @Override
    public LanguageLevel getScriptJavaVersion() {
        return LanguageLevel.fromVersion(getEffectiveMinJavaVersion());
    }

    public void setJavaMinVersion(String javaMinVersion) {
        firePropertyChange(javaMinVersionKey, this.javaMinVersion, javaMinVersion);
        this.javaMinVersion = javaMinVersion;
    }

    public String getJavaMaxVersion(boolean expand) {
        return resolvePath(javaMaxVersion, expand);
    }

    public void setJavaMaxVersion(String javaMaxVersion) {
        firePropertyChange(javaMaxVersionKey, this.javaMaxVersion, javaMaxVersion);
        this.javaMaxVersion = javaMaxVersion;
    }

    public void setAllowBetaVm(boolean allowBetaVm) {
        firePropertyChange(allowBetaVmKey, this.allowBetaVm, allowBetaVm);
        this.allowBetaVm = allowBetaVm;
    }

    public String getMacVolumeId(boolean expand) {
        return resolvePath(macVolumeId, expand);
    }

    public boolean isAllowBetaVm() {
        return allowBetaVm;
    }

    public JreSearchSequence getRuntimeSettings() {
        return runtimeSettings;
    }

    public VariableList getCompilerVariables() {
        return compilerVariables;
    }

    public MergedProjects getMergedProjects() {
        return mergedProjects;
    }

    public CodeSigningConfig getCodeSigning() {
        return codeSigning;
    }

    public JreBundleSetting getJreBundles() {
        return jreBundles;
    }

    public JdkMode getJdkMode() {
        return jdkMode;
    }

    public void setJdkMode(JdkMode jdkMode) {
        firePropertyChange(jdkModeKey, this.jdkMode, jdkMode);
        this.jdkMode = jdkMode;
    }

    @Override
    public String getJdkName() {
        return jdkName;
    }

    @Override
    public String getDefaultJdkName() {
        return "";
    }

    /**
     * A null JDK clears the name to an empty string. Only the name is kept, and resolveJdk looks
     * it up again through ConfigPaths on each call.
     */
    public void setJdk(JdkConfig jdk) {
        String jdkName = jdk != null ? jdk.getName(false) : "";
        firePropertyChange(jdkNameKey, this.jdkName, jdkName);
        this.jdkName = jdkName;
    }

    // Uses the named JDK if configured, otherwise downloads a JDK matching the project's Java version
    public JdkConfig resolveJdk(@NotNull JdkSource jdkSource, @NotNull Logger logger) throws BuildException {
        // Only in JDK mode is a named JDK consulted. The name is looked up first among the JDKs
        // known to ConfigPaths, and a hit is returned unchanged.
        if (jdkMode == JdkMode.JDK) {
            JdkConfig res = ConfigPaths.getInstance().getJdk(jdkName);
            if (res != null)
                return res;
            // Fallback lookup through a system property whose name is the JDK name with spaces
            // turned into underscores: "Java 17" becomes -DJava_17=<path>. The property's value
            // must be an existing path to be used.
            String replacedSystemPropName = jdkName.replace(" ", "_");
            if (!replacedSystemPropName.isBlank()) {
                String val = System.getProperty(replacedSystemPropName);
                if (val != null) {
                    if (new File(val).exists()) {
                        JdkConfig jdkConfig = new JdkConfig();
                        jdkConfig.setJavaHome(val);
                        // The version recorded for a property-defined JDK comes from the project's
                        // bundle release or minimum Java version, not from the directory itself.
                        // When neither yields a major, no version is set.
                        int majorVersion = findMajorVersion(true);
                        if (majorVersion > 0)
                            jdkConfig.setVersion(String.valueOf(majorVersion));
                        return jdkConfig;
                    } else {
                        logger.warning("The JDK defined via the system property " + replacedSystemPropName + " does not exist. It will not be used.", "namedJdkMissing");
                    }
                }
            }
            // Warns only when the missing name differs from the one last reported. After the
            // warning the method continues to the download path below instead of returning.
            if (lastMissingJdkName == null || !lastMissingJdkName.equals(jdkName)) {
                lastMissingJdkName = jdkName;
                logger.warning(describeMissingJdk(replacedSystemPropName), "scriptJdkMissing");
            }
        }

        // Reached whenever no named JDK was returned, whatever the mode. With useAsDefault the
        // major version can also come from the minimum Java version, and an unparsable minimum
        // counts as 8.
        int majorVersion = findMajorVersion(true);
        if (majorVersion > 0) {
            // A download is attempted only when no attempt for this major is pending. The marker
            // is set before the try, so a failed download for 17 is not retried on the next call,
            // while a change to 21 starts a new attempt.
            if (scriptJdkMajorVersion == null || scriptJdkMajorVersion != majorVersion) {
                scriptJdkMajorVersion = majorVersion;
                JreBundleSetting jreBundleSetting = getJreBundles();
                File jdkLocation = null;
                try {
                    jdkLocation = JdkDownloader.download(jreBundleSetting.getProviderId(), jreBundleSetting.getRelease(), majorVersion, jdkSource);
                } catch (Exception e) {
                    // Download failures are logged rather than thrown, which leaves jdkLocation
                    // null and leads to the null return below.
                    logger.warning("Cannot download JDK for script editor. The error message was: " + e.getMessage() + "\nThe current JRE will be used for script compilation, this may fail if the Java version \"" + System.getProperty("java.version") + "\" is not suitable for your project.\n" +
                            "If you do not have internet connectivity, configure a JDK in the script editor under Settings->Java Editor Settings", "scriptJdkAutoDownloadFailed");
                }
                if (jdkLocation != null) {
                    // Success clears the marker, so a later call for the same major runs the
                    // downloader again. The returned config pairs the download path with the major
                    // version and its language level.
                    scriptJdkMajorVersion = null;
                    return new JdkConfig(jdkLocation.getPath(), String.valueOf(majorVersion), LanguageLevelUtil.forMajorVersion(majorVersion));
                }
            }
        }
        // null means no JDK could be determined: no major version was found, the download failed
        // or returned no location, or it was skipped because an earlier attempt for this major is
        // still marked.
        return null;
    }

    @NotNull
    private String describeMissingJdk(String replacedSystemPropName) {
        // The first two sentences are shared by both modes. The last part tells GUI users to
        // configure the JDK in the script editor, and tells command-line users to add a -D line
        // with the underscored property name to the VM options file.
        return "The JDK with name \"" + jdkName + "\" has not been configured in this install4j installation (config file " + ConfigPaths.getInstance().getConfigFile() + ").\n" +
                "As a fallback, a suitable JDK will be downloaded with the settings from the \"General Settings->JRE Bundles\" step.\n\n" +
                (Install4JApplication.getInstance().isGuiMode()
                        ? "To define the missing JDK, open a script editor, then select \"Settings->Java Editor Settings\" and click on \"Configure JDKs\"."
                        : "To set up the named JDK, add the line\n\n-D" + replacedSystemPropName + "=<path to JDK home>\n\nin the file " + Install4JApplication.getVmOptionsFile());
    }

    /**
     * Returns a major Java version, or -1. The bundle release is tried first: "11.0.21" gives 11.
     * When the release has no leading digits and useAsDefault is true, a non-blank minimum version
     * is parsed by JavaVersionUtil, and any exception maps to 8.
     */
    private int findMajorVersion(boolean useAsDefault) {
        JreBundle jreBundle = resolveJreBundle();
        String release = jreBundle.getRelease();
        Matcher matcher = javaVersionPattern.matcher(release);
        if (matcher.matches()) {
            try {
                // The pattern admits only digits here, so parsing fails only for a digit run too
                // large for an int. That case falls through to the minimum-version fallback.
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        if (useAsDefault) {
            String javaMinVersion = getJavaMinVersion(true);
            if (!javaMinVersion.trim().isEmpty()) {
                try {
                    return JavaVersionUtil.getMajorVersion(javaMinVersion);
                } catch (Exception e) {
                    return 8;
                }
            }
        }
        return -1;
    }

    // While compiling, the media set may override the JDK release of the project
    public JreBundle resolveJreBundle() {
        // A non-null compiler in the config's variables marks a build in progress. The config must
        // be a ProjectConfig for this cast to succeed.
        MediaSetCompiler mediaSetCompiler = ((ProjectConfig) getConfig()).getVariables().getCompiler();
        if (mediaSetCompiler != null) {
            com.install4j.config.jre.JreBundle jreBundle = mediaSetCompiler.getProject().getCachedDescriptor();
            // The media set's cached descriptor replaces the project's bundle only when it sets
            // the override flag. Otherwise the project's own JRE bundle settings apply, as they
            // always do outside a build.
            if (jreBundle.isOverrideJdkRelease())
                return jreBundle;
        }
        return getJreBundles();
    }

    @Override
    public Object clone() {
        try {
            // Copies through the superclass clone. A caller receives null if that clone throws
            // CloneNotSupportedException.
            Install4JApplicationConfig clone = (Install4JApplicationConfig) super.clone();
            // The copy gets its own, empty listener list.
            clone.dispose();
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    protected void writeExtras(Element element) {
        // Scalar settings are written with their defaults where one exists, and the nested
        // settings follow. readExtras reads the same groups. A new setting needs a matching line
        // in both methods, plus a row in printSummary if it should be reported.
        writeString(element, applicationIdKey, applicationId, emptyValue);

        // mediaDir goes through writePath, and readExtras reads it back with readRawString, the
        // same reader used for applicationId.
        writePath(element, mediaDirKey, mediaDir, emptyValue);
        writeString(element, mediaFilePatternKey, mediaFilePattern, defaultMediaFilePattern);
        writeInt(element, compressionKey, compression, defaultCompression);
        writeBoolean(element, lzmaCompressionKey, lzmaCompression, defaultLzmaCompression);
        writeBoolean(element, pack200CompressionKey, pack200Compression, defaultPack200Compression);
        writeBoolean(element, excludeSignedFromPackingKey, excludeSignedFromPacking, defaultExcludeSignedFromPacking);
        writeBoolean(element, commonExternalFilesKey, commonExternalFiles, defaultCommonExternalFiles);
        writeBoolean(element, createChecksumsKey, createChecksums, defaultCreateChecksums);
        writeBoolean(element, shrinkRuntimeKey, shrinkRuntime, defaultShrinkRuntime);

        writeString(element, shortNameKey, shortName, defaultShortName);
        writeString(element, publisherKey, publisher, defaultPublisher);
        writeString(element, publisherWebKey, publisherWeb, defaultPublisherWeb);
        writeString(element, versionKey, version, defaultVersion);
        writeBoolean(element, allPathsRelativeKey, allPathsRelative, defaultAllPathsRelative);
        writeBoolean(element, backupOnSaveKey, backupOnSave, defaultBackupOnSave);
        writeBoolean(element, autoSaveKey, autoSave, defaultAutoSave);
        writeBoolean(element, convertDotsKey, convertDotsToUnderscores, defaultConvertDotsToUnderscores);
        writeBoolean(element, convertSpacesKey, convertSpacesToUnderscores, defaultConvertSpacesToUnderscores);
        writeString(element, macSignatureKey, macSignature, defaultMacSignature);
        // macVolumeId is the only scalar written with writeRequiredString and no default argument,
        // because its initial value is random rather than a constant.
        writeRequiredString(element, macVolumeIdKey, macVolumeId);
        writeString(element, javaMinVersionKey, javaMinVersion, defaultJavaMinVersion);
        writeString(element, javaMaxVersionKey, javaMaxVersion, emptyValue);
        writeBoolean(element, allowBetaVmKey, allowBetaVm, defaultAllowBetaVm);
        writeEnum(element, jdkModeKey, jdkMode, defaultJdkMode);
        writeString(element, jdkNameKey, jdkName, defaultJdkName);

        runtimeSettings.writeElement(element);
        compilerVariables.writeElement(element);
        mergedProjects.writeElement(element);
        codeSigning.writeElement(element);
        jreBundles.writeElement(element);
    }

    @Override
    public void readElement(Element parent) {
        super.readElement(parent);
        // After the inherited read, a project with an empty applicationId gets a new one, but only
        // when its project file is editable. regenerateApplicationId fires an applicationIdKey
        // change.
        if (applicationId.isEmpty() && getProjectFile().isEditable())
            regenerateApplicationId();
    }

    @Override
    protected void readExtras(Element element) {
        // Each read passes the field's current value as the fallback, so a key missing from the
        // element keeps the constructor default or the earlier value. For example, macVolumeId
        // keeps its random id when absent.
        applicationId = readRawString(element, applicationIdKey, applicationId);

        mediaDir = readRawString(element, mediaDirKey, mediaDir);
        mediaFilePattern = readString(element, mediaFilePatternKey, mediaFilePattern);
        compression = readInt(element, compressionKey, compression);
        lzmaCompression = readBoolean(element, lzmaCompressionKey, lzmaCompression);
        pack200Compression = readBoolean(element, pack200CompressionKey, pack200Compression);
        excludeSignedFromPacking = readBoolean(element, excludeSignedFromPackingKey, excludeSignedFromPacking);
        commonExternalFiles = readBoolean(element, commonExternalFilesKey, commonExternalFiles);
        createChecksums = readBoolean(element, createChecksumsKey, createChecksums);
        shrinkRuntime = readBoolean(element, shrinkRuntimeKey, shrinkRuntime);

        shortName = readString(element, shortNameKey, shortName);
        publisher = readString(element, publisherKey, publisher);
        publisherWeb = readString(element, publisherWebKey, publisherWeb);
        version = readString(element, versionKey, version);
        allPathsRelative = readBoolean(element, allPathsRelativeKey, allPathsRelative);
        backupOnSave = readBoolean(element, backupOnSaveKey, backupOnSave);
        autoSave = readBoolean(element, autoSaveKey, autoSave);
        convertDotsToUnderscores = readBoolean(element, convertDotsKey, convertDotsToUnderscores);
        convertSpacesToUnderscores = readBoolean(element, convertSpacesKey, convertSpacesToUnderscores);
        macSignature = readString(element, macSignatureKey, macSignature);
        macVolumeId = readString(element, macVolumeIdKey, macVolumeId);
        javaMinVersion = readString(element, javaMinVersionKey, javaMinVersion);
        javaMaxVersion = readString(element, javaMaxVersionKey, javaMaxVersion);
        allowBetaVm = readBoolean(element, allowBetaVmKey, allowBetaVm);
        // readEnum returns a general type, which is cast to JdkMode here.
        jdkMode = (JdkMode) readEnum(element, jdkModeKey, jdkMode);
        jdkName = readString(element, jdkNameKey, jdkName);

        // The nested settings are read in the same order writeExtras writes them.
        runtimeSettings.readElement(element);
        compilerVariables.readElement(element);
        mergedProjects.readElement(element);
        codeSigning.readElement(element);
        jreBundles.readElement(element);
    }

    public void printSummary(PrintWriter writer, ProjectContext projectContext) {
        // Writes an HTML summary: a header titled after the General Settings step, then sections
        // for application info, Java version, JRE bundles, languages, media file options, code
        // signing, compiler variables, merged projects and project options, then the footer.
        TableWriter.writeHeader(writer, projectContext.getStepRegistry().getTitle(GeneralSettingsStep.class));

        TableWriter.startContent(writer);
        TableWriter.startSection(writer, "Application Info", null);
        // Full and short names go through HtmlUtil.escape. Version, publisher and publisher URL
        // are placed in the table as returned or stored.
        TableWriter.writeTable(writer, new String[][]{
                {"Full name", HtmlUtil.escape(getName(false))},
                {"Short name", HtmlUtil.escape(getShortName(false))},
                {"Version", getVersion(false)},
                {"Publisher", publisher},
                {"Publisher URL", publisherWeb}
        });

        TableWriter.endSection(writer);
        TableWriter.startSection(writer, "Java Version", null);
        TableWriter.writeTable(writer, new String[][]{
                {"Minimum version", javaMinVersion},
                {"Maximum version", javaMaxVersion},
                {"Allow JREs with a beta version number", String.valueOf(allowBetaVm)},
                {"Search sequence", describeSearchSequence()},
                {"Design time JDK", describeDesignTimeJdk()}
        });

        TableWriter.endSection(writer);
        printSection("JRE bundles", jreBundles, writer, projectContext);

        TableWriter.startSection(writer, "Languages", null);
        LanguageSettings languageSettings = getLanguageSettings();
        Language primaryLanguage = languageSettings.getLanguages();
        // The principal language's custom file is trimmed and shown as "(none)" when empty.
        String localizationFile = primaryLanguage.getLocalizationFile(false).trim();
        TableWriter.writeTable(writer, new String[][]{
                {"Principal language", primaryLanguage.resolveLanguage().getId()},
                {"Custom localization file", !localizationFile.isEmpty() ? localizationFile : "(none)"},
                {"Additional languages", describeLanguages()},
                {"Skip selection dialog if auto-detected", TableWriter.formatBoolean(languageSettings.getSkipLanguageSelection())},
                {"Language selection in principal language", TableWriter.formatBoolean(languageSettings.getLanguageSelectionInPrincipalLanguage())}
        });

        TableWriter.endSection(writer);
        TableWriter.startSection(writer, "Media File Options", null);
        TableWriter.writeTable(writer, new String[][]{
                {"Media output directory", HtmlUtil.escape(mediaDir)},
                {"Media file pattern", HtmlUtil.escape(mediaFilePattern)},
                {"Convert dots to underscores in media file names", TableWriter.formatBoolean(convertDotsToUnderscores)},
                {"Convert spaces to underscores in media file names", TableWriter.formatBoolean(convertSpacesToUnderscores)},
                {"Compression level", String.valueOf(compression)},
                {"Use LZMA compression", TableWriter.formatBoolean(lzmaCompression)},
                {"Use Pack200 Jar compression", TableWriter.formatBoolean(pack200Compression)},
                {"Exclude signed Jars from packing", TableWriter.formatBoolean(excludeSignedFromPacking)},
                {"Create common data files where possible", TableWriter.formatBoolean(commonExternalFiles)},
                {"Create check sums", TableWriter.formatBoolean(createChecksums)},
                {"Shrink runtime", TableWriter.formatBoolean(shrinkRuntime)}
        });

        TableWriter.endSection(writer);
        printSection("Code Signing", codeSigning, writer, projectContext);
        printSection("Compiler Variables", compilerVariables, writer, projectContext);
        printSection("Merged Projects", mergedProjects, writer, projectContext);

        TableWriter.startSection(writer, "Project Options", null);
        TableWriter.writeTable(writer, new String[][]{
                {"make all paths relative when saving the project file", TableWriter.formatBoolean(allPathsRelative)},
                {"create backup files when saving", TableWriter.formatBoolean(backupOnSave)},
                {"auto save every 5 minutes", TableWriter.formatBoolean(autoSave)}
        });
        TableWriter.endSection(writer);
        TableWriter.endContent(writer);
        TableWriter.writeFooter(writer);
    }

    /**
     * Wraps a nested setting's own summary between the start and end of a titled section. Each
     * setting passed here must implement SummaryWriter.
     */
    private void printSection(String title, SummaryWriter section, PrintWriter writer, ProjectContext projectContext) {
        TableWriter.startSection(writer, title, null);
        section.writeSummary(writer, projectContext);
        TableWriter.endSection(writer);
    }

    /**
     * Renders the additional languages as an HTML unordered list of ids, each with its trimmed
     * localization file when one is set. It returns "(no entries)" when the list is empty.
     */
    private String describeLanguages() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        List<Language> additionalLanguages = getLanguageSettings().createDefaultLanguages();
        if (additionalLanguages.isEmpty())
            writer.println("(no entries)");
        else {
            writer.println("<ul>");
            for (Language language : additionalLanguages) {
                writer.println("<li>");
                writer.println(language.resolveLanguage().getId());
                String localizationFile = language.getLocalizationFile(false).trim();
                if (!localizationFile.isEmpty()) {
                    writer.println("<br>custom localization file: ");
                    writer.println(localizationFile);
                }
                writer.println("</li>");
            }
            writer.println("</ul>");
        }
        return stringWriter.toString();
    }

    /**
     * Renders the search sequence entries through TableWriter.writeList with the search-sequence
     * cell renderer, and flushes the PrintWriter before the buffered text is read.
     */
    private String describeSearchSequence() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        TableWriter.writeList(writer, runtimeSettings.getEntries(), new SearchSequenceTable.SearchSequenceCellRenderer("Search Windows registry and standard locations"));
        writer.flush();
        return stringWriter.toString();
    }

    public boolean isExcludeSignedFromPacking() {
        return excludeSignedFromPacking;
    }

    public void setExcludeSignedFromPacking(boolean excludeSignedFromPacking) {
        firePropertyChange(excludeSignedFromPackingKey, this.excludeSignedFromPacking, excludeSignedFromPacking);
        this.excludeSignedFromPacking = excludeSignedFromPacking;
    }

    /**
     * In JDK mode the configured JDK name is shown; in any other mode, the mode's toString. Both
     * are HTML-escaped.
     */
    public String describeDesignTimeJdk() {
        if (jdkMode == JdkMode.JDK)
            return HtmlUtil.escape(jdkName);
        else
            return HtmlUtil.escape(jdkMode.toString());
    }

    @Override
    public LanguageEntry getEvents() {
        return getLanguageSettings();
    }

    @Override
    protected LanguageEntry createEvents() {
        return createSettings();
    }

    @Override
    public void setJdkModeEnum(Enum jdkMode) {
        setJdkMode((JdkMode) jdkMode);
    }

    @Override
    public Enum getJdkModeEnum() {
        return getJdkMode();
    }
}
