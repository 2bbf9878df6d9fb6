/*
 * Compiles a macOS archive that holds one .app bundle. compileLauncher turns the launcher whose id
 * matches the bundle settings into the bundle's main executable and records guiLauncher and
 * bundlePaths. Every other launcher, plus an update helper added in compileLaunchers, becomes a
 * separate launcher file. initLanguage writes the launcherContext file tree into the archive;
 * beforeWrite then writes launchd service plists and, when signing applies, registers the bundle's
 * contents with a CodeSigner2 and adds the resulting CodeResources. Path helpers such as
 * getAppName, getInstallBase and getProductName read guiLauncher or bundlePaths, so they rely on
 * the main launcher having been compiled; afterLaunchersCompiled fails the build if it was not.
 */
package com.install4j.compiler.macos;

import com.welneria.internal.util.CommandLineUtil;
import com.welneria.internal.util.ProgressRange;
import com.install4j.ArchiveInputFilter;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.ArchiveOptions;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.codesign.CodeSigner2;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.CustomCodeBuilder;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.FileModeRule;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.FileTreeWriter;
import com.install4j.compiler.macos.icon.IconReader;
import com.install4j.compiler.params.MacParamsBuilder;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.distribution.Root;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher.VmOptionsFileMode;
import com.install4j.config.media.AbstractMediaSet;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.macos.LaunchdService;
import com.install4j.config.macos.MacosArchiveMedia;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.config.macos.MacosMediaBase;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.runtime.installer.platform.macos.PlistHelper;
import com.install4j.runtime.launcher.MacLauncher;
import com.install4j.runtime.launcher.integration.SingleBundleUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MacosSingleBundleCompiler extends AbstractMacCompiler {
    /**
     * In-memory file tree for bundle content produced while launchers are compiled, such as
     * application icons; initLanguage writes it into the archive.
     */
    private FileTreeNode launcherContext = FileTreeNode.createRoot(this);
    /**
     * Set only when the main bundle launcher is compiled; later steps take the bundle, library and
     * resource paths from it.
     */
    private MacOsBundleBuilder bundlePaths;
    /**
     * The launcher chosen by the bundle settings' launcher id. It stays null when no launcher
     * matches, which afterLaunchersCompiled rejects.
     */
    private Launcher2 guiLauncher;

    public MacosSingleBundleCompiler(MacosArchiveMedia archiveMedia, MediaBuilder builder) {
        super(archiveMedia, builder);
    }

    public MacosArchiveMedia getBundleSettings() {
        // Calls the superclass directly, because this class overrides getUnexcludedComponents to
        // return this very value.
        return (MacosArchiveMedia) super.getUnexcludedComponents();
    }

    @Override
    public void validate() throws BuildException, IOException {
        MacosCompiler.warnAddOnSingleBundle(this);
        super.validate();
    }

    @Override
    protected void beforeWrite() throws IOException, BuildException, InterruptedException {
        final ArchiveBuilder builder = getArchiveWriter();
        final MediaBuilder mediaBuilder = getContext();

        // Service plists are added before signing, so those under the library path are sealed with
        // the rest.
        writeServicePlists();

        final SigningKeyHolder signingKey = mediaBuilder.notarize(getBundleSettings(), getLogger());
        // Signing runs when a notarization key exists or, without one, when ad hoc signing is
        // enabled for the context.
        if (signingKey != null || MacosCompiler.isAdhocSigning(getContext())) {
            String contentsPrefix = bundlePaths.getContentsPath() + "/";
            getLogger().verbose("Signing launcher" + (signingKey == null ? " (adhoc)" : ""));
            final CodeSigner2 signer = new CodeSigner2(bundlePaths.getContentsDir(), getOutputDirectory(), MacosCompiler.getDigests(this, true));
            // The macProvisionProfile extension variable overrides the configured profile; an
            // empty result means no profile.
            String provisioningProfilePath = mediaBuilder.getExtensionVariable("macProvisionProfile", getBundleSettings().getProvisioningProfile(true));
            if (!provisioningProfilePath.isEmpty()) {
                final File profileFile = LauncherFiles.resolveFile(provisioningProfilePath, getProjectConfig());
                if (!profileFile.isFile()) {
                    throw new BuildException("Provisioning Profile " + profileFile + " not found.");
                }
                // Mode 420 is octal 0644. The profile is stored as embedded.provisionprofile in
                // Contents and sealed in the V2 scope.
                builder.addEntry(new ArchiveEntry2(contentsPrefix + "embedded.provisionprofile", 420, profileFile));
                signer.addResource(profileFile, "embedded.provisionprofile", CodeSigner2.SignatureScope.V2);
            }
            // Only regular files and symlinks under Contents are sealed. Paths are made relative
            // by cutting contentsPrefix, so "X.app/Contents/Resources/a.txt" is recorded as
            // "Resources/a.txt".
            for (ArchiveEntry entry : builder.getEntries()) {
                if (entry instanceof ArchiveEntry2 sourceEntry) {
                    // Directory entries and entries without a source file have nothing to hash.
                    if (sourceEntry.getFile() == null || !sourceEntry.getFile().isFile()) {
                        continue;
                    }

                    if (entry.getName().startsWith(contentsPrefix + "Resources")) {
                        signer.addResource(sourceEntry.getFile(), sourceEntry.getName().substring(contentsPrefix.length()), CodeSigner2.SignatureScope.BOTH);
                    } else if (entry.getName().equals(contentsPrefix + "vmoptions.txt")) {
                        signer.addResource(sourceEntry.getFile(), "vmoptions.txt", CodeSigner2.SignatureScope.V2);
                    } else if (entry.getName().startsWith(bundlePaths.getLibraryPath())) {
                        signer.addResource(sourceEntry.getFile(), sourceEntry.getName().substring(contentsPrefix.length()), CodeSigner2.SignatureScope.V2);
                    }
                } else if (entry instanceof SymlinkArchiveEntry symlinkArchiveEntry && symlinkArchiveEntry.getName().startsWith(contentsPrefix)) {
                    signer.addSymlink(symlinkArchiveEntry.getName().substring(contentsPrefix.length()), symlinkArchiveEntry.getLinkTarget());
                }
            }
            // The addIDtoEntitlements property defaults to true only when the bundle settings are
            // enabled and a provisioning profile is set.
            File codeResources = bundlePaths.buildPackage(signingKey, signer, mediaBuilder.getBooleanProperty("addIDtoEntitlements", getBundleSettings().isEnabled() && !provisioningProfilePath.isEmpty()));
            digest = bundlePaths.getPackagePath();
            // The _CodeSignature directory (mode 493, octal 0755) and its CodeResources file
            // (0644) are added after the loop, so they are not among the sealed entries.
            builder.addEntry(new ArchiveEntry2(contentsPrefix + "_CodeSignature", 493, codeResources.getParentFile()));
            builder.addEntry(new ArchiveEntry2(contentsPrefix + "_CodeSignature/CodeResources", 420, codeResources));
        }

        // The superclass runs last, after the signature entries are in the archive.
        super.beforeWrite();
    }

    @Override
    protected void initLanguage() throws BuildException, IOException, InterruptedException {
        super.initLanguage();
        // Writes the launcherContext tree, filled during launcher compilation, into the archive
        // from its root, using '/' as the separator.
        FileTreeWriter.writeTree(getArchiveWriter(), launcherContext, "", true, getScript(), getContext(), '/', getOutputDirectory(), false);
    }

    private void writeServicePlists() throws IOException, InterruptedException {
        final ArchiveBuilder archiveBuilder = getArchiveWriter();
        for (LaunchdService service : getBundleSettings().getServiceManagementEntries()) {
            List<String> arguments = new ArrayList<>();
            String plistLocation;
            String extraPlistEntries = "";
            // Service executables are addressed relative to the bundle; for example "bin/tool"
            // becomes "Contents/Resources/app/bin/tool".
            String executablePath = "Contents/Resources/app/" + service.getExecutable(true);
            switch (service) {
                case LaunchdService.Daemon daemon -> {
                    plistLocation = bundlePaths.getLibraryPath() + "/LaunchDaemons/";
                    // A daemon gets the start-launchd argument only when its executable matches
                    // the full path of a compiled service-mode launcher.
                    if (getCompiledLaunchers().stream().anyMatch(l -> l.getExecutableSettings().getExecutableConfig().getExecutableMode() == ExecutableMode.SERVICE && Objects.equals(service.getExecutable(true), l.buildFullPath(true, this, false, true)))) {
                        arguments.add("start-launchd");
                    }
                }
                case LaunchdService.Agent agent -> {
                    // For an agent that points at a GUI launcher with no plain file at that path,
                    // the launcher is looked for as a nested .app. Its Info.plist entry supplies
                    // the executable path inside that bundle, and the agent is opened through the
                    // workspace, hidden when the agent asks for it.
                    if (getCompiledLaunchers().stream().anyMatch(l -> l.getExecutableSettings().getExecutableConfig().getExecutableMode() == ExecutableMode.GUI && Objects.equals(service.getExecutable(true), l.buildFullPath(true, this, false, true))) &&
                            archiveBuilder.findEntry(bundlePaths.getAppDirName() + "/" + executablePath) == null) {
                        ArchiveEntry entry = archiveBuilder.findEntry(bundlePaths.getAppDirName() + "/" + executablePath + ".app");
                        if (entry != null) {
                            entry = archiveBuilder.findEntry(entry.getName() + "/Contents/Info.plist");
                            executablePath += ".app" + MacLauncher.getMacBundleExecutablePath(entry instanceof ArchiveEntry2 ? ((ArchiveEntry2) entry).getFile() : null);
                            arguments.add(agent.isHide() ? "__i4j_workspace_open_hidden" : "__i4j_workspace_open");
                        }
                    }
                    plistLocation = bundlePaths.getLibraryPath() + "/LaunchAgents/";
                    arguments.addAll(CommandLineUtil.splitArguments(agent.getArguments(true)));
                    // Limits agents to the Aqua session type, which is the graphical login
                    // session.
                    extraPlistEntries = "    <key>LimitLoadToSessionType</key>\n" +
                            "    <string>Aqua</string>\n";
                }
            }

            // The plist is written to a temporary file in the output directory, and the archive
            // entry added below points to that file.
            File tmpFile = File.createTempFile("service", ".plist", getOutputDirectory());
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), StandardCharsets.UTF_8))) {
                pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                        "<plist version=\"1.0\">\n" +
                        "<dict>\n" +
                        "    <key>Label</key>\n" +
                        "    <string>" + PlistHelper.quoteCharacters(service.getIdentifier(true)) + "</string>\n" +
                        extraPlistEntries +
                        "    <key>BundleProgram</key>\n" +
                        "    <string>" + PlistHelper.quoteCharacters(executablePath) + "</string>");
                // ProgramArguments is written only when there are arguments. It then repeats the
                // executable path as its first element, ahead of the arguments.
                if (!arguments.isEmpty()) {
                    pw.println(
                            "    <key>ProgramArguments</key>\n" +
                                    "    <array>\n" +
                                    "        <string>" + PlistHelper.quoteCharacters(executablePath) + "</string>");
                    for (String argument : arguments) {
                        pw.println("        <string>" + PlistHelper.quoteCharacters(argument) + "</string>");
                    }
                    pw.println("    </array>");
                }
                pw.println(
                        "    <key>KeepAlive</key>\n" +
                                "    <false/>\n" +
                                "    <key>RunAtLoad</key>\n" +
                                "    <true/>\n" +
                                "</dict>\n" +
                                "</plist>");
            }

            // The library and plist directories are added as directory entries with executable
            // mode, ahead of the plist file, which is named after the service identifier.
            archiveBuilder.addEntry(new ArchiveEntry2(bundlePaths.getLibraryPath(), FileModeRule.executableMode, getOutputDirectory()));
            archiveBuilder.addEntry(new ArchiveEntry2(plistLocation, FileModeRule.executableMode, getOutputDirectory()));
            archiveBuilder.addEntry(new ArchiveEntry2(plistLocation + service.getIdentifier(true) + ".plist", FileModeRule.regularMode, tmpFile));
        }
    }

    @Override
    protected void compileLauncher(Launcher2 launcher, ProgressRange progressRange, List<String> customIntVariables, Map<String, String> customStringVariables) throws BuildException, InterruptedException, IOException {
        SigningKeyHolder signingKey = getContext().notarize(getBundleSettings(), getLogger());
        // Only the launcher whose id equals the bundle settings' launcher id becomes the bundle
        // executable; every other launcher takes the else branch.
        if (Objects.equals(getBundleSettings().getLauncherId(), launcher.getId())) {
            guiLauncher = launcher;
            bundlePaths = MacosCompiler.createAppBundle(getAppName(true), getAppName(false), launcher, this, launcherContext, true, ExecutableRole.LAUNCHER);
            if (getBundleSettings().isEnabled()) {
                // App Store icon checks run only when the bundle settings are enabled.
                checkAppStoreIcons();
            }
            addExcludedFile(bundlePaths.getExecutableFile());
        } else {
            // Other launchers are built as separate files with the notarization key, which may be
            // null.
            addExcludedFile(MacosCompiler.createLauncher(launcher, this, signingKey, customIntVariables, customStringVariables));
        }
    }

    private void checkAppStoreIcons() {
        File iconFile = bundlePaths.getIconFile();
        // The check is skipped when there is no icon file or it is not a regular file.
        if (iconFile == null || !iconFile.isFile()) {
            return;
        }
        try {
            List<IconReader.Icon> icons = IconReader.read(iconFile);
            // Warns unless the icon set holds both a non-retina and a retina 512-pixel icon. Read
            // errors are printed and do not fail the build.
            if (icons.stream().noneMatch(i -> i.size == 512 && !i.retina) ||
                    icons.stream().noneMatch(i -> i.size == 512 && i.retina)) {
                getLogger().warning("The App Store requires a 512x512 and a 512x512@x2 icon.", "macosAppStoreLargerIcon");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected List<String> getJreSearchPaths() {
        String jreBundle = "../jre.bundle/Contents/Home";
        return Arrays.asList(jreBundle, jreBundle + "/jre");
    }

    private String getAppName(boolean addExtension) {
        // A custom macOS executable name on the main launcher takes precedence. Otherwise the
        // project's short name is used with ':' replaced by a space and both kinds of slash by
        // '-', so "My:App/X" becomes "My App-X".
        if (guiLauncher.isUseCustomMacosExecutableName()) {
            return guiLauncher.getExecutableName(true, addExtension);
        }
        String applicationName = getContext().getProjectConfig().getTemplates().getShortName(true);
        return applicationName.replace(':', ' ').replace('\\', '-').replace('/', '-');
    }

    @Override
    protected CustomCodeBuilder.StartupEntry createPackageInfo() throws IOException, BuildException {
        MacosArchiveMedia bundle = getBundleSettings();
        String setupAppId = bundle.getSetupAppId();
        // Returns null unless the setup app is executed and a setup app id is set. It also returns
        // null when no matching application is found.
        if (!bundle.isExecuteSetupApp() || setupAppId.isEmpty()) {
            return null;
        }

        ApplicationConfig setupApp = findInstallerById(setupAppId, "Setup");
        if (setupApp == null) {
            return null;
        }

        return new CustomCodeBuilder.StartupEntry(setupApp, bundle.isSetupLaunchInNewProcess());
    }

    @Override
    protected ParamsFileBuilder createMediaBuilder() throws BuildException {
        return new MacParamsBuilder(this);
    }

    @Override
    protected ArchiveOptions.EntryFilter createJreFilter(ArchiveInputFilter additionalFilters) throws BuildException {
        ArchiveOptions.EntryFilter jreFilter = super.createJreFilter(additionalFilters);
        MediaBuilder builder = getContext();
        // When a notarization key is present, a packed jar in the JRE aborts the build; otherwise
        // the superclass filter is returned unchanged.
        if (builder.notarize(getBundleSettings(), getLogger()) != null) {
            return s -> {
                if (s.endsWith("jar.pack")) {
                    throw new BuildException("JRE for signed macOS single bundle archive cannot contain packed jars");
                }
                return jreFilter.check(s);
            };
        }
        return jreFilter;
    }

    @Override
    public boolean isExcludedFromBuild(Root root) {
        return super.isExcludedFromBuild(root) || isBundleRootDir(root);
    }

    private boolean isBundleRootDir(Root root) {
        // A root matches only when its location is exactly this installer variable. Such roots are
        // excluded from the build, and getExternalDir maps them to the bundle's app path prefix.
        return root.getLocation(true).equals("${installer:sys.macBundleRootDir}");
    }

    @Override
    protected String getJreDir() {
        // For an app named "Foo", this gives "Foo.app/Contents/Resources/jre.bundle/".
        return getContentsPath() + "Resources/jre.bundle/";
    }

    private String getContentsPath() {
        return getAppName(true) + ".app/Contents/";
    }

    @Override
    protected String getInstallBase() {
        // Ensures a single trailing slash, so a resources path "Foo.app/Contents/Resources/app"
        // becomes "Foo.app/Contents/Resources/app/".
        return bundlePaths.getAppResourcesPath() + (bundlePaths.getAppResourcesPath().endsWith("/") ? "" : "/");
    }

    @Override
    protected String getExternalDir(Root dir) {
        if (dir != null && isBundleRootDir(dir)) {
            return bundlePaths.getAppPathPrefix();
        }
        return super.getExternalDir(dir);
    }

    @Override
    public String getProductName() {
        return bundlePaths.getBundleIdentifier2();
    }

    @Override
    protected void compileLaunchers(ProgressRange progressRange, List<String> customIntVariables, Map<String, String> customStringVariables) throws BuildException, InterruptedException, IOException {
        // The helper is built after the regular launchers as a console launcher with no VM options
        // file. Its working directory is the parent of its .install4j executable directory, and it
        // runs SingleBundleUpdater with a 100 MB heap limit.
        super.compileLaunchers(progressRange, customIntVariables, customStringVariables);
        Launcher2 helper = new Launcher2(getProjectConfig());
        helper.setName("single_bundle_update_helper");
        helper.getVmOptionsFile().setMode(VmOptionsFileMode.NONE);
        LauncherConfigBase executable = helper.getExecutableSettings();
        ExecutableConfig appConfig = executable.getExecutableConfig();
        appConfig.setChangeWorkingDirectory(true);
        appConfig.setWorkingDirectory("..");
        appConfig.setExecutableDir(".install4j");
        appConfig.setExecutableMode(ExecutableMode.CONSOLE);
        appConfig.setName("singleBundleAutoUpdater");
        appConfig.setSingleInstance(false);

        JavaLauncherConfig javaLauncherConfig = executable.getJavaLauncherConfig();
        javaLauncherConfig.setMainClass(SingleBundleUpdater.class.getName());
        javaLauncherConfig.setVmParameters("-Xmx100m -Dapple.awt.UIElement=true");
        ExecutableHelper.applyExternalRoots(getProjectConfig(), executable);
        // The helper goes through compileLauncher like any other launcher and is then registered
        // as a custom launcher file.
        compileLauncher(helper, progressRange, customIntVariables, customStringVariables);
        addCustomLauncherFile(helper);
    }

    @Override
    protected void afterLaunchersCompiled() throws BuildException {
        if (guiLauncher == null) {
            throw new BuildException("no GUI launcher selected");
        }
    }

    public boolean shouldBundleApplicationLaunchers() {
        // The bundleApplicationLaunchers property decides this; it defaults to true only when the
        // bundle settings are not enabled.
        return getContext().getBooleanProperty("bundleApplicationLaunchers", !getBundleSettings().isEnabled());
    }

    @Override
    protected Launcher2 createApplicationLauncher(ApplicationConfig app) throws IOException {
        Launcher2 launcher = super.createApplicationLauncher(app);
        // When application launchers are not bundled, each one becomes a console launcher and its
        // icon is added under the app resources in launcherContext. Its VM parameters are prefixed
        // with the UI-element flag and a dock icon path relative to sys.appRootDir, followed by
        // any existing parameters.
        if (!shouldBundleApplicationLaunchers()) {
            LauncherConfigBase settings = launcher.getExecutableSettings();
            ExecutableConfig exeConfig = settings.getExecutableConfig();
            exeConfig.setExecutableMode(ExecutableMode.CONSOLE);
            FileTreeNode appResources = launcherContext.getOrCreateDirectory(bundlePaths.getAppResourcesPath());
            FileTreeNode icon = MacosCompiler.addBundleIcon(app, appResources, this);
            JavaLauncherConfig javaLauncherConfig = settings.getJavaLauncherConfig();
            StringBuilder sb = new StringBuilder("-Dapple.awt.UIElement=true ");
            // The icon path is cut to the part below appResources, so an icon at
            // "<resources>/.install4j/a.icns" gives
            // "-Xdock:icon=${launcher:sys.appRootDir}/.install4j/a.icns".
            sb.append("\"-Xdock:icon=${launcher:sys.appRootDir}").append(icon.getPath().substring(appResources.getPath().length())).append("\"");
            if (!javaLauncherConfig.getVmParameters(false).isEmpty()) {
                sb.append(' ').append(javaLauncherConfig.getVmParameters(false));
            }
            javaLauncherConfig.setVmParameters(sb.toString());
        }
        return launcher;
    }

    @Override
    public boolean isSingleBundle() {
        return true;
    }

    @Override
    public MacosMediaBase getUnexcludedComponents() {
        // Each of the configuration views below returns the same MacosArchiveMedia settings as
        // getBundleSettings.
        return getBundleSettings();
    }

    @Override
    public MacosCommonConfig getInstallerConfig() {
        return getBundleSettings();
    }

    @Override
    public AbstractMediaSet getArchiveConfig() {
        return getBundleSettings();
    }

    @Override
    public InstallerConfigBase getProject() {
        return getBundleSettings();
    }
}
