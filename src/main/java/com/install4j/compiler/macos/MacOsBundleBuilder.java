/*
 * Assembles a macOS .app bundle inside an in-memory FileTreeNode tree and writes its Info.plist.
 * create must be called first, because it stores the parent directory that every directory getter
 * builds on; it then adds the launcher stub, PkgInfo, launcher config, Info.plist, localized
 * strings, icons and the VM options file. Info.plist text comes from the inherited writePlist,
 * which calls back into writeBaseDirEntries and writeExtraEntries. writeBaseDirEntries stores
 * bundleIdentifier, and later steps read it: URL type names, the VersionInfo checksum and signing.
 * buildPackage runs after create to write CodeResources, sign the executable and record the
 * signer's team id.
 */
package com.install4j.compiler.macos;

import com.welneria.internal.io.ExtendedPrintWriter;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.b.b.classpath.Language;
import com.install4j.codesign.CodeSigner;
import com.install4j.codesign.CodeSigner2;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.security.Pkcs11Exception;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.IconFileResolver;
import com.install4j.compiler.build.VmOptionsWriter;
import com.install4j.config.ConfigPaths;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.component.LanguageSettings;
import com.install4j.config.launcher.FileAssociation;
import com.install4j.config.launcher.HandlerRank;
import com.install4j.config.launcher.MacRole;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher.UrlHandler;
import com.install4j.runtime.installer.platform.macos.PlistHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacOsBundleBuilder extends AbstractMacPlistBuilder {
    public static final String RESOURCES_DIR = "Resources";

    private final String appName;
    /**
     * When true, installer plists get i4j.initialProgress set to false; it only matters if set
     * before create, since the plist is written there.
     */
    private boolean suppressProgressDialog;
    private final String sourceLanguage;
    private final ExecutableRole projectType;
    private final BundleType bundleType;
    /**
     * Set by create; every directory getter resolves from it, so calling them before create
     * dereferences null.
     */
    private FileTreeNode parentDir;
    /**
     * Stays null until writeBaseDirEntries runs, the only place it is assigned.
     */
    private String bundleIdentifier;
    /**
     * Stays null until prepareIcons picks the icns source for the bundle.
     */
    private File iconFile;
    /**
     * Holds the team id reported by the code signer in buildPackage, not a file path.
     */
    private String packagePath;

    private final static String ICON_FILE_NAME = "app.icns";
    private static final String PKG_INFO_FILE = "PkgInfo";
    public static final String MAIN_MENU_NIB = "MainMenu.nib";
    public static final String MACOS_DIR = "MacOS";
    /**
     * Fed into the CRC32 in writeExtraEntries ahead of the bundle identifier and the expiration
     * text.
     */
    private static final byte[] CRC_SEED = "_CFSTR_LKD".getBytes(StandardCharsets.UTF_8);

    /**
     * Matched against custom content as the full key tag, while the other defaults are matched by
     * bare key name.
     */
    private static final String AQUA_APPEARANCE_KEY = "<key>NSRequiresAquaSystemAppearance</key>";
    private static final String DOCUMENT_TYPES_KEY = "CFBundleDocumentTypes";
    private static final String URL_TYPES_KEY = "CFBundleURLTypes";
    /**
     * Bundles built without a license key expire this many days (plus one) after the build.
     */
    private static final int EVALUATION_DAYS = 30;

    public MacOsBundleBuilder(String appName, String sourceLanguage, BundleType bundleType, Launcher2 config, MacCompilerContext context, ExecutableRole projectType) {
        super(config, context);
        this.bundleType = bundleType;
        this.appName = appName;
        this.sourceLanguage = sourceLanguage;
        this.projectType = projectType;
    }

    public void create(FileTreeNode parentDir, FileTreeNode installerFilesDir) throws IOException, BuildException {
        // Stored before anything else because getContentsDir, getResourcesDir and getMacOsDir all
        // derive from it.
        this.parentDir = parentDir;

        copyExecutable();
        writePkgInfo();

        File i4jlauncherConfig = createLauncherConfigFile(installerFilesDir);
        getResourcesDir().addEntry("i4jlauncher.config", i4jlauncherConfig);

        writeInfoPlist();
        writeLocalizations();
        prepareIcons();

        // Written last, into Contents rather than Resources, under the fixed name vmoptions.txt.
        new VmOptionsWriter(getTarget().getCompilerConfig()).writeOptionsFile(getContentsDir(), config, "vmoptions.txt", false);
    }

    public void setSuppressProgressDialog(boolean suppressProgressDialog) {
        this.suppressProgressDialog = suppressProgressDialog;
    }

    /**
     * Writes the primary language and then every default language into
     * Messages.bundle/Contents/Resources under target, passing false where copyExecutable passes
     * true for the same argument.
     */
    public static void copyLocalizedResources(FileTreeNode target, LanguageSettings languageSettings, boolean repairMode, File tempDir) throws IOException {
        FileTreeNode files = target.getOrCreateDirectory("Messages.bundle/Contents/Resources");
        LocalizedStringsWriter.createLocalization(languageSettings.getLanguages(), files, false, repairMode, tempDir);
        for (Language language : languageSettings.createDefaultLanguages()) {
            LocalizedStringsWriter.createLocalization(language, files, false, repairMode, tempDir);
        }
    }

    /**
     * The stub is signed in installer mode only for installer projects. Installers also get
     * localized strings in Resources: MainMenu.nib goes into the directory returned for the
     * primary language, default languages get strings without a nib, and repairMode follows
     * whether the project has custom actions.
     */
    private void copyExecutable() throws IOException {
        File file = createSignedStub(projectType == ExecutableRole.INSTALLER);
        getMacOsDir().addEntry(config.getMacBundleBinary(true), file);
        if (projectType == ExecutableRole.INSTALLER) {
            LanguageSettings languageSettings = compiler.getProjectConfig().getTemplates().getLanguageSettings();
            boolean repairMode = compiler.hasCustomActions();
            FileTreeNode localizationNode = LocalizedStringsWriter.createLocalization(languageSettings.getLanguages(), getResourcesDir(), true, repairMode, getTempDirectory());
            localizationNode.addEntry(MAIN_MENU_NIB, MacosCompiler.getMacosFile(MAIN_MENU_NIB));
            for (Language language : languageSettings.createDefaultLanguages()) {
                LocalizedStringsWriter.createLocalization(language, getResourcesDir(), true, repairMode, getTempDirectory());
            }
        }
    }

    /**
     * PkgInfo holds "APPL" followed by the project's Mac signature, so signature ABCD gives the
     * eight bytes APPLABCD.
     */
    private void writePkgInfo() throws IOException {
        File pkgInfoFile = File.createTempFile("PkgInfo", ".tmp", getTempDirectory());
        FileOutputStream fos = new FileOutputStream(pkgInfoFile);
        fos.write(("APPL" + compiler.getProjectConfig().getTemplates().getMacSignature(true)).getBytes());
        fos.close();
        getContentsDir().addEntry(PKG_INFO_FILE, pkgInfoFile);
    }

    /**
     * Returns early when there are no default languages, so then even the primary language gets no
     * InfoPlist.strings.
     */
    private void writeLocalizations() throws IOException {
        LanguageSettings languageSettings = compiler.getProjectConfig().getTemplates().getLanguageSettings();
        if (languageSettings.createDefaultLanguages().isEmpty()) {
            return;
        }
        writeLocalization(languageSettings.getLanguages());
        for (Language language : languageSettings.createDefaultLanguages()) {
            writeLocalization(language);
        }
    }

    /**
     * Resolves sourceLanguage for language l and, only when the result differs, writes
     * <loc>.lproj/InfoPlist.strings holding just CFBundleName; languages without a distinct value
     * keep the base CFBundleName.
     */
    private void writeLocalization(Language l) throws IOException {// Write InfoPlist.strings
        String loc = l.getLanguageId();
        String localizedName = compiler.getProjectConfig().getProjectOptions().resolveValueIn(sourceLanguage, l);
        if (!Objects.equals(localizedName, sourceLanguage)) {
            File f = File.createTempFile("mac_" + loc, ".lproj", getTempDirectory());
            try (FileOutputStream fos = new FileOutputStream(f)) {
                PrintWriter pw = new ExtendedPrintWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
                pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                pw.println("<!DOCTYPE plist SYSTEM \"file://localhost/System/Library/DTDs/PropertyList.dtd\">");
                pw.println("<plist version=\"0.9\">");
                pw.println("<dict>");
                pw.println("<key>CFBundleName</key>");
                pw.println("<string>" + PlistHelper.quoteCharacters(localizedName) + "</string>");
                pw.println("</dict>");
                pw.println("</plist>");
                // Closing the writer flushes its buffered text into the stream before the file is
                // added to the tree.
                pw.close();
            }
            getResourcesDir().getOrCreateDirectory(loc + ".lproj").addEntry("InfoPlist.strings", f);
        }
    }

    private void writeInfoPlist() throws IOException, BuildException {
        File tempInfoPlist = File.createTempFile("mac", "Info.plist", getTempDirectory());
        try (OutputStream fos = Files.newOutputStream(tempInfoPlist.toPath())) {
            // Installer mode for the plist is chosen by the bundle type, not by the project type.
            writePlist(fos, bundleType == BundleType.INSTALLER);
        }
        getContentsDir().addEntry("Info.plist", tempInfoPlist);
    }

    @Override
    protected void writeBaseDirEntries(PrintWriter pw, String extraContent, String javaOptions) throws BuildException {
        Install4JApplicationConfig applicationConfig = compiler.getProjectConfig().getTemplates();

        pw.println("<key>CFBundleName</key>");
        pw.println("<string>" + PlistHelper.quoteCharacters(appName) + "</string>");
        pw.println("<key>CFBundleExecutable</key>");

        String bundleExecutable = config.getMacBundleBinary(true);
        // Launchers whose main class is under com.install4j.runtime keep the configured binary
        // name; for other main classes the extension variable bundleExecutable may replace it.
        if (!config.getExecutableSettings().getJavaConfig().getMainClass(true).startsWith("com.install4j.runtime.")) {
            bundleExecutable =compiler.getExtensionVariable("bundleExecutable", bundleExecutable);
        }
        pw.println("<string>" + bundleExecutable + "</string>");
        pw.println("<key>CFBundleIconName</key>");
        pw.println("<string>AppIcon</string>");
        pw.println("<key>CFBundleIconFile</key>");
        pw.println("<string>" + ICON_FILE_NAME + "</string>");
        pw.println("<key>CFBundleInfoDictionaryVersion</key>");
        pw.println("<string>6.0</string>");
        pw.println("<key>CFBundlePackageType</key>");
        pw.println("<string>APPL</string>");
        pw.println("<key>CFBundleSignature</key>");
        pw.println("<string>" + applicationConfig.getMacSignature(true) + "</string>");

        // Must be stored here, before writeTokenEntries, because URL type names are built from it.
        bundleIdentifier = getBundleIdentifier();
        pw.println("<key>CFBundleIdentifier</key>");
        pw.println("<string>" + bundleIdentifier + "</string>");

        if (!extraContent.contains("CFBundleVersion")) {
            pw.println("<key>CFBundleVersion</key>");
            pw.println("<string>" + MacosCompiler.getVolumeDate(context) + "</string>");
        }

        if (!extraContent.contains("CFBundleShortVersionString")) {
            pw.println("<key>CFBundleShortVersionString</key>");
            // The normalized version can be replaced by the extension variable of the same key;
            // for example, version 5.2-beta becomes 5.2.0 unless overridden.
            pw.println("<string>" + compiler.getExtensionVariable("CFBundleShortVersionString", normalizeVersion(applicationConfig.getVersion(true))) + "</string>");
        }

        // Needs the exact text -Dapple.awt.UIElement=true in the Java options; any other spelling
        // of that flag adds nothing.
        if (javaOptions.contains("-Dapple.awt.UIElement=true") && !extraContent.contains("LSUIElement")) {
            pw.println("<key>LSUIElement</key>");
            pw.println("<true/>");
        }

        // On by default; the region is the primary language id, written whether or not custom
        // content sets it.
        if (compiler.getBooleanProperty("setDevelopmentRegion", true)) {
            Language developmentLanguage = applicationConfig.getLanguageSettings().getLanguages();
            pw.println("<key>CFBundleDevelopmentRegion</key>");
            pw.println("<string>" + developmentLanguage.getLanguageId() + "</string>");
        }

        // Advertise high resolution capabilities
        if (!extraContent.contains("NSHighResolutionCapable")) {
            pw.println("<key>NSHighResolutionCapable</key>");
            pw.println("<true/>");
        }

        if (!extraContent.contains("LSHasLocalizedDisplayName")) {
            pw.println("<key>LSHasLocalizedDisplayName</key>");
            pw.println("<true/>");
        }

        pw.print(extraContent);

        String macApplicationCategory = config.getMacApplicationCategory(true);
        // A blank category writes nothing, as does a category key already present in custom
        // content.
        if (!macApplicationCategory.isBlank() && !extraContent.contains("LSApplicationCategoryType")) {
            pw.println("<key>LSApplicationCategoryType</key>");
            pw.println("<string>" + macApplicationCategory + "</string>");
        }

        pw.println("<key>LSMinimumSystemVersion</key>");
        pw.println("<string>" + getMinSystemVersion(compiler) + "</string>");

        // Associations come after the custom content; writeTypeArray aborts when that content
        // already defines the same array.
        writeTokenEntries(pw, extraContent);

        ExecutableConfig launcherConfig = config.getExecutableSettings().getExecutableConfig();
        // Three cases: installer projects get nib, principal class and installer keys; otherwise
        // FOLDER bundles defer to the superclass; anything else records the launcher directory.
        if (projectType == ExecutableRole.INSTALLER) {
            pw.println("<key>NSMainNibFile</key>");
            pw.println("<string>MainMenu</string>");
            pw.println("<key>NSPrincipalClass</key>");
            pw.println("<string>NSApplication</string>");

            // Writes false unless custom content already has the key or the macUnsetAppearance
            // property is true.
            if (!extraContent.contains(AQUA_APPEARANCE_KEY) && !compiler.getBooleanProperty("macUnsetAppearance", false)) {
                pw.println("<key>NSRequiresAquaSystemAppearance</key>");
                pw.println("<false/>");
            }

            pw.println("<key>i4j.jreUncompressedSize</key>");
            // The integer is whatever getRunState returns for the executable config.
            pw.println("<integer>" + launcherConfig.getRunState() + "</integer>");
            if (suppressProgressDialog) {
                pw.println("<key>i4j.initialProgress</key>");
                pw.println("<false/>");
            }
        } else if (bundleType == BundleType.FOLDER) {
            super.writeBaseDirEntries(pw, extraContent, javaOptions);
        } else {
            pw.println("<key>i4j.launcherDir</key>");
            // The executable directory is normalized and XML-quoted before being stored as
            // i4j.launcherDir.
            pw.println("<string>" + PlistHelper.quoteCharacters(normalizePath(launcherConfig.getExecutableDir(true))) + "</string>");
        }
    }

    @Override
    protected void writeExtraEntries(PrintWriter pw) {
        pw.println("<key>VersionInfo</key>");
        long expiration = 0;
        // With empty settings the expiration is now in seconds plus 31 × 86400, that is 2,678,400
        // seconds ahead; otherwise it stays 0.
        if (ConfigPaths.getInstance().getSettings().isEmpty()) {
            expiration = System.currentTimeMillis() / 1000 + (EVALUATION_DAYS + 1L) * 24 * 60 * 60;
        }
        // The CRC covers seed, identifier bytes and the decimal expiration text, and the value is
        // written as expiration, underscore, unsigned CRC, so an expiration of 0 gives a string
        // starting with 0_.
        CRC32 crc32 = new CRC32();
        crc32.update(CRC_SEED);
        crc32.update(bundleIdentifier.getBytes(StandardCharsets.UTF_8));
        crc32.update(Long.toString(expiration).getBytes(StandardCharsets.UTF_8));
        pw.println("<string>" + expiration + "_" + crc32.getValue() + "</string>");

        SplashScreenConfig splashScreenConfig = getConfig().getExecutableSettings().getSplashScreenConfig();
        // The path is the install dir prefix plus the cached bitmap's file name, so installer
        // bundles get a ${launcher:sys.appRootDir}/ path.
        if (MacosCompiler.shouldSkipSplashBundle(getTarget().getCompilerConfig(), config)) {
            pw.println("<key>SplashFile</key>");
            pw.println("<string>" + PlistHelper.quoteCharacters(getInstallDirPrefix() + new File(splashScreenConfig.getCachedBitmapName()).getName()) + "</string>");
        }
    }

    @NotNull
    private static String normalizeVersion(String version) {
        String[] tokens = version.replace("-", ".").replace("_", ".").replace(",", ".").split("\\.");
        StringBuilder newVersion = new StringBuilder();
        for (int i=0; i<3; i++) {
            if (i > 0) {
                newVersion.append(".");
            }
            int fragment = 0;
            if (tokens.length > i) {
                try {
                    Scanner scanner = new Scanner(tokens[i]);
                    // nextInt needs the whole whitespace-delimited token to be an integer, so a
                    // token like 3rc fails and contributes 0, not 3.
                    fragment = scanner.nextInt();
                } catch (Exception e) {
                }
            }
            newVersion.append(fragment);
        }
        return newVersion.toString();
    }

    public static String getMinSystemVersion(MediaBuilder compiler) {
        // macMinVersion wins over macosMinVersion, and 10.15 applies when neither is set.
        return compiler.getExtensionVariable("macMinVersion", compiler.getExtensionVariable("macosMinVersion", "10.15"));
    }

    @NotNull
    public static String getBundledJdkName(MacCompilerContext context) {
        // Wraps the sanitized short name, so a sanitized name MyApp gives install4j.MyApp.jdk.
        return "install4j." + sanitizeName(context.getContext().getProjectConfig().getTemplates().getShortName(true)) + ".jdk";
    }

    /**
     * Writes CFBundleDocumentTypes from file associations and CFBundleURLTypes from URL handlers,
     * each only when the launcher has entries of that kind.
     */
    private void writeTokenEntries(PrintWriter pw, String extraInfoPlistContent) throws BuildException {
        writeTypeArray(pw, DOCUMENT_TYPES_KEY, extraInfoPlistContent, config.getMacAssociationsOfType(FileAssociation.class), documentType -> {
            String description = documentType.getDescription(true);
            String extension = documentType.getExtension(true);
            String iconFile = documentType.getIconFile(true);

            File file;
            // A blank icon path makes the document type point at the bundle's own app.icns.
            if (!iconFile.isBlank()) {
                iconFile = compiler.getProjectConfig().getProjectOptions().expandPath(iconFile);
                file = LauncherFiles.resolveFile(iconFile, getTarget().getCompilerConfig().getProject());
                if (!file.isFile()) {
                    // Unchecked because a Consumer cannot throw checked exceptions; it leaves the
                    // build through writeTypeArray.
                    throw new RuntimeException("file not found: " + file.getAbsolutePath());
                }
                // Only this File's name is used: the icon is copied into Resources under it, so
                // extensions .txt,.md give assoc__txt__md.icns.
                final File iconTempFile = new File("assoc_" + extension.replace(',', '_').replace('.', '_') + ".icns");
                getResourcesDir().addEntry(iconTempFile.getName(), file);
                file = iconTempFile;
            } else {
                file = new File(ICON_FILE_NAME);
            }
            writeDocumentType(pw, extension, description, file, documentType.getRole(), documentType.getHandlerRank());
        });
        writeTypeArray(pw, URL_TYPES_KEY, extraInfoPlistContent, config.getMacAssociationsOfType(UrlHandler.class), urlType -> {
            MacRole role = urlType.getRole();
            // A trailing colon is dropped, so myapp: registers scheme myapp.
            writeUrlType(pw, stripTrailingColon(urlType.getScheme(true)), bundleIdentifier, role.toString());
        });
    }

    /**
     * Lists every comma-separated extension without its leading dot, and writes the icon entry
     * only when iconFile is not null.
     */
    private static void writeDocumentType(PrintWriter pw, @Nullable String extensions, String description, @Nullable File iconFile, MacRole role, HandlerRank handlerRank) {
        pw.println("<dict>");
        pw.println("<key>CFBundleTypeExtensions</key>");
        pw.println("<array>");
        for (String extension : splitExtensions(extensions)) {
            pw.println("<string>" + stripLeadingDot(extension) + "</string>");
        }
        pw.println("</array>");
        pw.println("<key>CFBundleTypeName</key>");
        pw.println("<string>" + PlistHelper.quoteCharacters(description) + "</string>");

        if (iconFile != null) {
            pw.println("<key>CFBundleTypeIconFile</key>");
            pw.println("<string>" + iconFile.getName() + "</string>");
        }

        pw.println("<key>CFBundleTypeRole</key>");
        pw.println("<string>" + role + "</string>");

        pw.println("<key>LSHandlerRank</key>");
        pw.println("<string>" + handlerRank + "</string>");

        pw.println("</dict>");
    }

    /**
     * Splits on commas and trims each part, so " .txt , md" gives .txt and md.
     */
    private static String[] splitExtensions(@Nullable String extensions) {
        if (extensions == null) {
            return null;
        }
        String[] strings = extensions.split(",");
        for (int i = 0; i < strings.length; i++) {
            strings[i] = strings[i].trim();
        }
        return strings;
    }

    @NotNull
    private static String stripLeadingDot(String extension) {
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        return extension;
    }

    /**
     * The URL name is the bundle identifier, then .url., then the scheme, e.g.
     * com.example.app.url.myapp.
     */
    private static void writeUrlType(PrintWriter pw, String scheme, String bundleIdentifier, String role) {
        pw.println("<dict>");
        pw.println("<key>CFBundleURLName</key>");
        pw.println("<string>" + bundleIdentifier + ".url." + scheme + "</string>");
        pw.println("<key>CFBundleTypeRole</key>");
        pw.println("<string>" + role + "</string>");
        pw.println("<key>CFBundleURLSchemes</key>");
        pw.println("<array>");
        pw.println("<string>" + scheme + "</string>");
        pw.println("</array>");
        pw.println("</dict>");
    }

    private String stripTrailingColon(String scheme) {
        if (scheme.endsWith(":")) {
            scheme = scheme.substring(0, scheme.length() -1);
        }
        return scheme;
    }

    /**
     * An empty list writes nothing, leaving custom content free to define the key itself; a
     * non-empty list with the key already in custom content aborts with BuildException.
     */
    private <T extends ConfigSection> void writeTypeArray(PrintWriter pw, String plistKey, String extraInfoPlistContent, List<T> types, Consumer<T> typeWriter) throws BuildException {
        if (types.isEmpty()) {
            return;
        }
        if (extraInfoPlistContent.contains(plistKey)) {
            throw new BuildException("Custom Info.plist content contains " + plistKey + ". Static associations cannot be added.");
        }

        pw.println("<key>" + plistKey + "</key>");
        pw.println("<array>");

        for (T type : types) {
            typeWriter.accept(type);
        }

        pw.println("</array>");
    }

    /**
     * Returns null until the Info.plist has been written by create.
     */
    public String getBundleIdentifier2() {
        return bundleIdentifier;
    }

    public File getIconFile() {
        return iconFile;
    }

    /**
     * Precedence: an icns file if an icon is set and one is configured, else images converted into
     * a temporary icns, else the default icon, with a warning only when an icon was set but
     * nothing resolved.
     */
    private void prepareIcons() throws IOException {
        final boolean iconSet = config.getExecutableSettings().getExecutableConfig().isIconSet();

        final String icns = iconSet ? config.getIcnsFile(true) : "";
        final List<File> iconImageFiles = iconSet ? IconFileResolver.resolve(config.getIconImageFiles(), config) : Collections.emptyList();

        if (icns.isEmpty()) {
            if (iconImageFiles.isEmpty()) {
                iconFile = getDefaultIcon();
                if (iconSet) {
                    MacosCompiler.warnNoIconImages(getTarget());
                }
            } else {
                iconFile = File.createTempFile("mac", "icns", getTempDirectory());
                MacosCompiler.addIconImages(iconFile, iconImageFiles, getTarget());
            }
        } else {
            // Resolved against the launcher config and made canonical; a missing file stops the
            // build with FileNotFoundException.
            iconFile = LauncherFiles.resolveFile(icns, config).getCanonicalFile();
            if (!iconFile.exists()) {
                throw new FileNotFoundException(iconFile.getAbsolutePath());
            }
        }

        // Whatever source was chosen is stored as app.icns, the name Info.plist gives in
        // CFBundleIconFile.
        getResourcesDir().addEntry(ICON_FILE_NAME, iconFile);

        // Assets.car is added only when findIconFile returns a file for the chosen icon.
        File assetsCar = MacosCompiler.findIconFile(iconFile);
        if (assetsCar != null) {
            getResourcesDir().addEntry("Assets.car", assetsCar);
        }
    }

    public static File getDefaultIcon() {
        return MacosCompiler.getMacosFile(ICON_FILE_NAME);
    }

    /**
     * Returns the .app directory, not the stored parent; like the other getters it resolves afresh
     * with getOrCreateDirectory, creating directories on first access.
     */
    public FileTreeNode getParentDir() {
        return parentDir.getOrCreateDirectory(getAppDirName());
    }

    public FileTreeNode getContentsDir() {
        return getParentDir().getOrCreateDirectory("Contents");
    }

    public FileTreeNode getResourcesDir() {
        return getContentsDir().getOrCreateDirectory(RESOURCES_DIR);
    }

    public FileTreeNode getMacOsDir() {
        return getContentsDir().getOrCreateDirectory(MACOS_DIR);
    }

    public String getAppDirName() {
        return appName + ".app";
    }

    /**
     * Paths are relative to the bundle's parent, so appName Foo gives Foo.app/Contents here and
     * Foo.app/Contents/Resources/app for getAppResourcesPath.
     */
    public String getContentsPath() {
        return getAppPathPrefix() + "Contents";
    }

    public String getLibraryPath() {
        return getAppPathPrefix() + "Contents/Library";
    }

    public String getAppResourcesPath() {
        return getAppPathPrefix() + "Contents/Resources/app";
    }

    public String getAppPathPrefix() {
        return getAppDirName() + "/";
    }

    public Launcher2 getConfig() {
        return config;
    }

    public MacCompilerContext getTarget() {
        return context;
    }

    /**
     * Looks up the stub that copyExecutable added under Contents/MacOS by the configured binary
     * name.
     */
    public File getExecutableFile() {
        return getMacOsDir().getChild(getConfig().getMacBundleBinary(true)).getFile();
    }

    public String getPackagePath() {
        return packagePath;
    }

    /**
     * Seals the bundle: writes _CodeSignature/CodeResources for the resources the signer collected,
     * adds it to the bundle and signs the executable with it. addIdToEntitlements puts the bundle
     * identifier into the default entitlements. Returns the CodeResources file.
     */
    public File buildPackage(@Nullable SigningKeyHolder keyHolder, CodeSigner2 signer, boolean addIdToEntitlements) throws BuildException, IOException {
        File codeResources = signer.writeCodeResources();
        // CodeResources must be in the tree before signing, since the signer is handed this file
        // as its resource dir.
        getContentsDir().getOrCreateDirectory("_CodeSignature").addEntry("CodeResources", codeResources);
        try {
            // The bundle identifier goes into the default entitlements only when
            // addIdToEntitlements is true; otherwise null is passed.
            CodeSigner codeSigner = MacosCompiler.createCodeSigner(keyHolder, context, true, addIdToEntitlements ? getBundleIdentifier2() : null, false);
            codeSigner.setIdentifier(getBundleIdentifier2());
            codeSigner.setInfoPlist(getContentsDir().getChild("Info.plist").getFile());
            codeSigner.setResourceDir(codeResources);
            String entitlementsFile = config.getMacEntitlementsFile(true);
            // Custom entitlements load only when enabled and a non-blank path is configured.
            if (config.isAddMacEntitlements() && !entitlementsFile.isBlank()) {
                codeSigner.loadEntitlements(LauncherFiles.resolveFile(entitlementsFile, config));
            }
            codeSigner.sign(getExecutableFile());
            // The team id is kept so getPackagePath can report it after signing.
            packagePath = codeSigner.getTeamId();
        } catch (Pkcs11Exception e) {
            // PKCS#11 failures surface as BuildException, so callers handle one failure type.
            throw new BuildException(e);
        }
        return codeResources;
    }

    @Override
    protected String getInstallDirPrefix() {
        // Installer bundles resolve files relative to the launcher's app root variable; the other
        // types use the superclass prefix.
        if (bundleType == BundleType.INSTALLER) {
            return "${launcher:sys.appRootDir}/";
        } else {
            return super.getInstallDirPrefix();
        }
    }

    public static BundleType bundleTypeOf(boolean singleBundle) {
        // Maps true to SINGLE and false to FOLDER; INSTALLER is never produced here.
        return singleBundle ? BundleType.SINGLE : BundleType.FOLDER;
    }

    /**
     * SINGLE and FOLDER come from bundleTypeOf; INSTALLER switches Info.plist to installer mode
     * and changes the install dir prefix.
     */
    public enum BundleType {
        SINGLE,
        FOLDER,
        INSTALLER
    }
}
