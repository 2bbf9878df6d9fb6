/*
 * Generates the Info.plist XML for a macOS launcher bundle from one launcher's Java settings, and
 * creates two helper files in the compiler output directory: a launcher property file and a copy
 * of a native stub. writePlist drives the output: top-level i4j keys first, then a JavaVM dict
 * holding the main class, VM options, version-specific options, arguments, JRE search sequence,
 * class path, and the optional module path and working directory. Paths are normalized to forward
 * slashes and colon separators, and relative entries get the app-root placeholder as a prefix.
 * Subclasses change the output through writeBaseDirEntries, writeExtraEntries, getInstallDirPrefix
 * and getTempDirectory.
 */
package com.install4j.compiler.macos;

import com.welneria.internal.io.ExtendedPrintWriter;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.CommandLineUtil;
import com.install4j.compiler.ConfigWriter;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.ModuleOptions;
import com.install4j.config.ConfigPaths;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.InstallerType;
import com.install4j.config.launcher.Launcher2;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.VersionSpec;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.b.b.classpath.FailOnErrorEntry;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.runtime.installer.platform.macos.PlistHelper;
import com.install4j.runtime.launcher.MacLauncher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractMacPlistBuilder {

    /**
     * Kept unexpanded in generated library, class and module paths; relative entries are prefixed
     * with it so they are not taken relative to the process directory.
     */
    protected static final String APP_ROOT_PLACEHOLDER = "${launcher:sys.appRootDir}";
    protected static final String APP_ROOT_PREFIX = APP_ROOT_PLACEHOLDER + "/";

    protected final MediaBuilder compiler;
    protected final Launcher2 config;
    protected final MacCompilerContext context;

    public AbstractMacPlistBuilder(Launcher2 config, MacCompilerContext context) {
        this.config = config;
        this.context = context;
        // The compiler is taken from the context, so a null context fails here rather than later.
        this.compiler = context.getContext();
    }

    @NotNull
    protected String getBundleIdentifier() {
        // A custom identifier counts only when the flag is set and the value is not blank;
        // otherwise a default is built, e.g. application id "ab12" and launcher id "7" give
        // "com.install4j.ab12.7".
        String bundleIdentifier;
        if (config.isCustomMacBundleIdentifier()) {
            bundleIdentifier = config.getMacBundleIdentifier(true);
        } else {
            bundleIdentifier = null;
        }
        if (bundleIdentifier == null || bundleIdentifier.trim().isEmpty()) {
            bundleIdentifier = "com.install4j." + compiler.getProjectConfig().getTemplates().getApplicationId(true) + "." + config.getId();
        }
        // Applied to custom and default identifiers alike, so "my app_x" becomes "my-app-x".
        String replaced = sanitizeName(bundleIdentifier);
        return replaced;
    }

    @NotNull
    public static String sanitizeName(@NotNull String s) {
        return s.replace('_', '-').replace(' ', '-');
    }

    protected File createLauncherConfigFile(FileTreeNode compilerFileStore) throws BuildException, IOException {
        // The temp file goes into the compiler output directory and is not deleted here; the
        // caller decides what happens to it.
        File launcherConfigFile = File.createTempFile("launcher", ".config", getTempDirectory());
        try (OutputStream os = Files.newOutputStream(launcherConfigFile.toPath())) {
            // The property map is built from the launcher, the project version, the context and
            // the file store, then written through try-with-resources so the stream is closed even
            // when storing fails.
            MacosPropertyMapBuilder resolver = new MacosPropertyMapBuilder(config, ConfigPaths.getInstance(), compiler.getProjectConfig().getTemplates().getVersion(true), context, compilerFileStore);
            compiler.storeProperties(resolver.toProperties(), os, "install4j launcher config");
        }
        return launcherConfigFile;
    }

    protected void writePlist(OutputStream outputStream, boolean isInstaller) throws BuildException {
        PrintWriter out = new ExtendedPrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

        Install4JApplicationConfig appConfig = compiler.getProjectConfig().getTemplates();

        // Passed only to writeBaseDirEntries; the base implementation there does not read it, so
        // it matters only to overrides.
        String executableName = ConfigWriter.configToString(config.getInfoPlistContent());

        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<!DOCTYPE plist SYSTEM \"file://localhost/System/Library/DTDs/PropertyList.dtd\">");
        out.println("<plist version=\"0.9\">");
        out.println("<dict>");

        JavaLauncherConfig jc = config.getExecutableSettings().getJavaConfig();

        String vmOptions = jc.getVmParameters(true);
        {
            writeBaseDirEntries(out, executableName, vmOptions);

            out.println("<key>i4j.appId</key>");
            String appId = appConfig.getApplicationId(true);
            // Add-on installers write the add-on's app id instead of the project's application id.
            if (compiler.getProjectConfig().getMedia().getInstallerType() == InstallerType.ADD_ON) {
                appId = compiler.getProjectConfig().getMedia().getAddOnAppId(true);
            }
            out.println("<string>" + appId + "</string>");

            out.println("<key>i4j.allowPassthrough</key>");
            // The boolean's string form yields the plist element "<true/>" or "<false/>".
            out.println("<" + jc.isAllowVMPassthroughParameters() + "/>");

            out.println("<key>i4j.minVersion</key>");
            out.println("<string>" + jc.getMinVersion(true) + "</string>");

            out.println("<key>i4j.maxVersion</key>");
            out.println("<string>" + jc.getMaxVersion(true) + "</string>");

            // The key is omitted entirely when beta VMs are not allowed, rather than written as
            // false.
            if (jc.isAllowBetaVM()) {
                out.println("<key>i4j.allowBeta</key>");
                out.println("<true/>");
            }

            out.println("<key>JavaVM</key>");
            out.println("<dict>");
            out.println("<key>MainClass</key>");
            out.println("<string>" + MacLauncher.class.getName() + "</string>");

            String arg = buildLibraryPath(jc);
            out.println("<key>VMOptionArray</key>");
            out.println("<array>");
            // Always the first VM option, so user options tokenized next come after it in the
            // array.
            out.println("<string>-Dfile.encoding=UTF-8</string>");
            final List<String> options = writeTokenEntries(out, vmOptions);
            // The check is an exact token match, so an SWT app whose options already hold
            // "-XstartOnFirstThread" does not get it twice.
            if (config.isSwtApp() && !options.contains("-XstartOnFirstThread")) {
                out.println("<string>-XstartOnFirstThread</string>");
            }
            if (arg != null) {
                out.println("<string>-Djava.library.path=" + PlistHelper.quoteCharacters(arg) + "</string>");
            }

            ModuleOptions.getAddOpensOption(jc).ifPresent(s -> {
                out.println("<string>--add-opens</string>");
                out.println("<string>" + s + "</string>");
            });

            ModuleOptions.getAddModulesOption(jc).ifPresent(s -> {
                out.println("<string>--add-modules</string>");
                out.println("<string>" + s + "</string>");
            });

            out.println("</array>");
            // Each spec becomes a description string followed by an array of its own option
            // tokens; with no specs the key is left out.
            List<VersionSpec> versionSpecificVMOptions = VersionSpec.parse(jc.getVmOptions());
            if (!versionSpecificVMOptions.isEmpty()) {
                out.println("<key>VersionSpecificVMOptions</key>");
                out.println("<array>");
                for (VersionSpec vmOption : versionSpecificVMOptions) {
                    out.println("<string>" + vmOption.describe() + "</string>");
                    out.println("<array>");
                    writeTokenEntries(out, vmOption.getSource());
                    out.println("</array>");
                }
                out.println("</array>");
            }

            out.println("<key>ArgumentArray</key>");
            out.println("<array>");
            // Arguments are trimmed, then split into tokens, each written as its own quoted
            // string.
            List<String> args = CommandLineUtil.splitArguments(jc.getArguments(true).trim());
            for (String s : args) {
                out.println("<string>" + PlistHelper.quoteCharacters(s) + "</string>");
            }
            out.println("</array>");

            ExecutableConfig ec = config.getExecutableSettings().getExecutableConfig();

            List<ConfigSection> searchSequence = jc.getJreSearchSequence().getEntries();

            // Each entry is a one-letter type code followed by its value
            out.println("<key>SearchSequence</key>");
            out.println("<array>");
            // Entry types other than the four handled here write nothing, and installation lookups
            // are written only for installers.
            for (ConfigSection configSection : searchSequence) {
                if (configSection instanceof JreSearchSequence.RegistryLookup) {
                    out.println("<string>Y</string>");
                } else if (configSection instanceof JreSearchSequence.InstallationsLookup) {
                    if (isInstaller) {
                        out.println("<string>I</string>");
                    }
                } else if (configSection instanceof JreSearchSequence.DirectoryLookup) {
                    JreSearchSequence.DirectoryLookup directoryLookup = (JreSearchSequence.DirectoryLookup) configSection;
                    // Verified directory lookups are skipped; only unverified ones become R
                    // entries.
                    if (!directoryLookup.getVerified()) {
                        String path = directoryLookup.getDirectory(true);
                        // Paths that are absolute or start with a variable marker are kept; others
                        // are resolved against the executable directory under the
                        // launcher-directory placeholder, e.g. executable dir "bin" and path "jre"
                        // give "${launcher:sys.launcherDirectory}/bin/jre".
                        if (!path.startsWith("/") && !path.startsWith("${") && !path.startsWith("%")) {
                            path = "${launcher:sys.launcherDirectory}/" + new File(ec.getExecutableDir(true), path).getPath();
                        }
                        // Backslashes from Windows-style paths, including those produced by File
                        // on Windows, are turned into forward slashes.
                        out.println("<string>R" + PlistHelper.quoteCharacters(path.replace('\\', '/')) + "</string>");
                    }
                } else if (configSection instanceof JreSearchSequence.EnvVarLookup) {
                    JreSearchSequence.EnvVarLookup envVarLookup = (JreSearchSequence.EnvVarLookup) configSection;
                    out.println("<string>E" + PlistHelper.quoteCharacters(envVarLookup.getName(true)) + "</string>");
                }
            }
            out.println("</array>");

            // Subclass hook: anything written here lands inside the JavaVM dict, after
            // SearchSequence and before ClassPath.
            writeExtraEntries(out);

            out.println("<key>ClassPath</key>");
            out.print("<string>");
            out.print(PlistHelper.quoteCharacters(buildClassPath(jc.getClassPath(), false)));
            out.println("</string>");

            // The module path is written only for modular launchers; buildClassPath then puts the
            // runtime jar there instead of on the class path.
            if (jc.isModular()) {
                out.println("<key>ModulePath</key>");
                out.print("<string>");
                out.print(PlistHelper.quoteCharacters(buildClassPath(jc.getModulePath(), true)));
                out.println("</string>");
            }

            if (ec.isChangeWorkingDirectory()) {
                out.println("<key>WorkingDirectory</key>");
                out.println("<string>" + PlistHelper.quoteCharacters(normalizePath(ec.getWorkingDirectory(true))) + "</string>");
            }

            out.println("</dict>");
        }
        out.println("</dict>");
        out.println("</plist>");
        out.close();
    }

    /**
     * Empty by default; overrides must write matched key/value elements to keep the dict valid.
     */
    protected void writeExtraEntries(PrintWriter out) {
    }

    /**
     * Writes the launcher's directory relative to the bundle with '/' as separator, plus whether
     * the context reports a single bundle, which defaults to false.
     */
    protected void writeBaseDirEntries(PrintWriter out, String executableName, String jvmOptions) throws BuildException {
        out.println("<key>i4j.baseDir</key>");
        out.println("<string>" + PlistHelper.quoteCharacters(config.getExecutableSettings().getExecutableConfig().getRelativeDirectory('/')) + "</string>");
        out.println("<key>i4j.inSingleBundle</key>");
        out.println(PlistHelper.getBooleanValue(context.isSingleBundle()));
    }

    /**
     * Returns the unquoted tokens so the caller can look for specific options such as
     * -XstartOnFirstThread.
     */
    private List<String> writeTokenEntries(PrintWriter out, String tokens) {
        List<String> options = CommandLineUtil.splitArguments(tokens);
        for (String option : options) {
            out.println("<string>" + PlistHelper.quoteCharacters(option) + "</string>");
        }
        return options;
    }

    /**
     * Joins native library directories with ':'; absolute entries stay as they are and relative
     * ones get the app-root prefix, e.g. "lib" and "/opt/x" give
     * "${launcher:sys.appRootDir}/lib:/opt/x". Returns null when there are no directories, so no
     * library path option is written.
     */
    private String buildLibraryPath(JavaLauncherConfig jc) {
        StringBuilder libPathBuilder = new StringBuilder();
        for (String entry : jc.getNativeLibraryDirectories().getDirectories(true)) {
            if (!libPathBuilder.isEmpty()) {
                libPathBuilder.append(":");
            }
            entry = entry.replace('\\', '/');
            if (entry.startsWith("/")) {
                libPathBuilder.append(PlistHelper.quoteCharacters(entry));
            } else {
                libPathBuilder.append(PlistHelper.quoteCharacters(APP_ROOT_PREFIX + entry));
            }

        }
        return libPathBuilder.isEmpty() ? null : libPathBuilder.toString();
    }

    private String buildClassPath(ClassPathList classpath, boolean modulepath) {
        StringBuilder builder = new StringBuilder();

        // The runtime jar goes on the module path if one is used, otherwise on the class path
        boolean isSplash = config.getExecutableSettings().getJavaConfig().isModular();
        // The runtime jar, when added, is always the first entry, so the separator logic below
        // puts ':' before every later entry.
        if (isSplash && modulepath || !isSplash && !modulepath) {
            builder.append(getInstallDirPrefix()).append("i4jruntime.jar");
        }

        FileTreeNode compilerFileStore = context.getCompilerConfig().getFileStore();
        for (ConfigSection configSection : classpath.getExpandedEntries(true)) {
            if (configSection instanceof ClassPathList.Archive) {
                ClassPathList.Archive classPath = (ClassPathList.Archive) configSection;
                // After normalization one resolved archive may hold several ':'-separated paths;
                // each is added on its own with its own prefix check.
                String file = normalizePath(classPath.resolveWildcard(compilerFileStore));
                StringTokenizer st = new StringTokenizer(file, ":");
                while (st.hasMoreTokens()) {
                    String archive = st.nextToken();
                    appendSeparator(builder).append(archive.startsWith("/") ? "" : APP_ROOT_PREFIX).append(archive);
                }
            } else if ((configSection instanceof ClassPathList.Directory) || (modulepath && configSection instanceof ClassPathList.ScanDirectory)) {
                FailOnErrorEntry classPath = (FailOnErrorEntry) configSection;
                String directory = normalizePath(classPath.resolveWildcard(compilerFileStore));
                if (!directory.endsWith("/")) {
                    directory += "/";
                }
                appendSeparator(builder).append(directory.startsWith("/") ? "" : APP_ROOT_PREFIX).append(directory);
            } else if (configSection instanceof ClassPathList.ScanDirectory) {
                ClassPathList.ScanDirectory classPath = (ClassPathList.ScanDirectory) configSection;
                String directory = normalizePath(classPath.resolveWildcard(compilerFileStore));
                if (!directory.endsWith("/")) {
                    directory += "/";
                }
                appendSeparator(builder).append(directory.startsWith("/") ? "" : APP_ROOT_PREFIX).append(directory).append("*");
            } else if (configSection instanceof ClassPathList.EnvVar) {
                ClassPathList.EnvVar envVar = (ClassPathList.EnvVar) configSection;
                // The variable is written as "$NAME" and is not resolved at build time.
                appendSeparator(builder).append("$").append(envVar.getName(true));
            }
        }
        return builder.toString();
    }

    /**
     * Default prefix for the runtime jar; subclasses may override it to point elsewhere.
     */
    protected String getInstallDirPrefix() {
        return APP_ROOT_PREFIX + ".install4j/";
    }

    /**
     * Adds ':' only when something was already appended, so the joined path never starts with a
     * separator; it returns the builder for chaining.
     */
    private static StringBuilder appendSeparator(StringBuilder builder) {
        if (!builder.isEmpty()) {
            builder.append(":");
        }
        return builder;
    }

    protected File createSignedStub(boolean isInstaller) throws IOException {
        File signedStubTemp = File.createTempFile("macho", "signed", getTempDirectory());
        String suffix = context.getBundleConfig().getFileSuffix();
        // The bundle config's suffix picks the stub variant, e.g. "JavaApplicationStub" plus the
        // suffix for launchers and "mac_installer" plus the suffix for installers.
        String executable = isInstaller ? "mac_installer" + suffix : "JavaApplicationStub" + suffix;
        FileUtil.copyFile(MacosCompiler.getMacosFile(executable), signedStubTemp);
        return signedStubTemp;
    }

    protected File getTempDirectory() {
        // Temp files go into the compiler output directory rather than the system temp directory.
        return context.getCompilerConfig().getOutputDirectory();
    }

    /**
     * For example, "lib\a.jar;lib\b.jar" becomes "lib/a.jar:lib/b.jar", which allows later
     * splitting on ':'.
     */
    protected static String normalizePath(String entry) {
        entry = entry.replace('\\', '/');
        entry = entry.replace(';', ':');
        return entry;
    }

}
