/*
 * Generates the POSIX shell script that starts a Java launcher, a service or a self-extracting
 * installer on Unix and macOS, and writes it to a temp file. createLauncher is the entry point: it
 * stores the executable settings in installerInfo, then writeLauncherBody emits, in order, the
 * header, the shell helper functions, path and working-directory setup, optional archive
 * extraction, the JVM search, the class path, the VM options and finally the java invocation. Most
 * writer methods read the shared configuration fields. Many emitted shell fragments read shell
 * variables that earlier fragments set (prg_dir, app_home, db_file, app_java_home, ver_major and
 * others), so the emission order matters. For installers, setArchiveOffset and setDataLength must
 * be called before createLauncher, because their values are written into the tail command and into
 * a system property.
 */
package com.install4j.compiler.unix;

import com.welneria.internal.io.ExtendedPrintWriter;
import com.welneria.internal.util.ArgumentParser;
import com.welneria.internal.util.StringUtil;
import com.install4j.ArchiveInputFilter;
import com.install4j.compiler.ConfigWriter;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.build.ModuleOptions;
import com.install4j.compiler.macos.MacCompilerContext;
import com.install4j.compiler.macos.MacosCompiler;
import com.install4j.config.ConfigPaths;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.Require64BitVmAware;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.config.variable.VariableKind;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.VersionSpec;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.b.b.classpath.FailOnErrorEntry;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.runtime.installer.helper.registry.InstallRegistry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Couples one launcher with its build context. The constructor fixes the derived flags, while
 * createLauncher sets installerInfo and searchPreviousJdk that the writer methods read.
 */
public class UnixLauncherWriter {
    /**
     * Matches a version such as 1.8.0_202 (groups 1, 8, 0, 202) or 17.0.2 (groups 17, 0, 2 and
     * none). Only the major group is required, and callers use find(), so the version may sit
     * inside a longer text.
     */
    private final static Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:_(\\d+))?");
    /**
     * The shell variable tested before any other JVM location in search_jre. The -J-jvm= and -jvm=
     * arguments and -jvm= lines in vmoptions files also write into it.
     */
    private static final String JAVA_HOME_OVERRIDE_VAR = "INSTALL4J_JAVA_HOME_OVERRIDE";
    /**
     * Used to detect whether a service's custom script content already carries an init info block,
     * so that writeHeader does not emit a second one.
     */
    private static final String INIT_INFO_MARKER = "### BEGIN INIT INFO";
    /**
     * Java options whose value is the following argument. When that value is quoted,
     * writeVmParamsForSpec keeps the flag and its value as separate quoted shell words instead of
     * merging them into the unquoted parameter string.
     */
    private final static Set<String> CLASSPATH_FLAGS =
            new HashSet<>(
            Arrays.asList("-cp",
            "-classpath",
            "--class-path",
            "-p",
            "--module-path",
            "--add-modules",
            "--upgrade-module-path",
            "--limit-modules",
            "--add-exports",
            "--add-opens",
            "--add-reads",
            "--patch-module"));

    /**
     * Opens a shell if that holds only on a first run, when the first argument is neither restart
     * marker. writeBundledJreSection uses it so the bundled JRE is unpacked only once.
     */
    private static final String RESTART_GUARD = "if [ ! \"__i4j_lang_restart\" = \"$1\" ] && [ ! \"__i4j_auth_restart\" = \"$1\" ]; then";
    /**
     * When true, test_jvm rejects any JVM whose cached or probed 64-bit flag is 0, and the
     * missing-JVM message says 64-bit.
     */
    private final boolean require64BitVm;
    /**
     * When true, the script first searches for a JVM with full AWT, detected by is_headless_only,
     * and only then accepts a headless one.
     */
    private final boolean preferFullAwt;

    private MediaSetCompiler compilerContext;
    private MediaBuilder launcherSettings;
    private InstallerConfigBase mediaType;

    private Launcher2 installable;
    private LauncherConfigBase installerInfo;
    /**
     * Number of trailing bytes of the installer file that hold the gzip tar archive. It goes
     * straight into tail -c, so installers need it set before createLauncher.
     */
    private long archiveOffset;
    /**
     * Written only into the exe4j.totalDataLength system property of installer commands.
     */
    private long dataLength;
    /**
     * Number of vmov_N slots for vmoptions lines that contain whitespace. A file with more such
     * lines loses the extra ones, and zero disables the slots.
     */
    private final int spaceVmOptionCount;
    /**
     * Number of vmo_include_N slots that record -include-options lines while one vmoptions file is
     * read. Further includes in the same file are not stored.
     */
    private final int includeVmOptionCount;
    /**
     * Controls whether read_jvm_from_vmoptions is emitted and called to take the JVM override from
     * -jvm= lines.
     */
    private final boolean readJvmFromVmoptions;
    /**
     * True only for installers whose JRE search sequence contains an installations lookup. Set in
     * createLauncher, it gates both the search function and the previousJdk system property.
     */
    private boolean searchPreviousJdk;


    /**
     * Reads every build-time switch once. Extension properties can override the defaults: 5 space
     * slots, 3 include slots, and reading the JVM from vmoptions turned on. Keys suffixed with the
     * displayed id override, per launcher, the project-wide 64-bit requirement and the full-AWT
     * default, which is true for GUI and installer modes.
     */
    public UnixLauncherWriter(Launcher2 installable, MediaSetCompiler compilerContext) {
        this.installable = installable;
        this.compilerContext = compilerContext;
        mediaType = compilerContext.getProject();
        launcherSettings = compilerContext.getContext();
        spaceVmOptionCount = launcherSettings.getIntProperty("unixSpaceVmOptions", 5);
        includeVmOptionCount = launcherSettings.getIntProperty("unixIncludeVmOptions", 3);
        readJvmFromVmoptions = launcherSettings.getBooleanProperty("unixReadJvmFromVmoptions", true);
        boolean require64Bit = false;
        InstallerConfigBase mt = compilerContext.getProject();
        if (mt instanceof Require64BitVmAware) {
            require64Bit = ((Require64BitVmAware) mt).isRequire64BitVm();
        }
        // The key is unixRequire64BitVm followed by the launcher's displayed id. The project's
        // Require64BitVmAware setting only provides the default.
        require64BitVm = launcherSettings.getBooleanProperty("unixRequire64BitVm." + installable.getDisplayedId(), require64Bit);
        boolean preferFullAwtConfigured = installable.getExecutableSettings().getExecutableConfig().getMode() == ExecutableMode.GUI || installable.getExecutableSettings().getExecutableConfig().getMode() == ExecutableMode.INSTALLER;
        this.preferFullAwt = launcherSettings.getBooleanProperty("unixPreferFullAwt." + installable.getDisplayedId(), preferFullAwtConfigured);
    }

    /**
     * Must be the first call: installerInfo stays null until the next line, and nearly every
     * writer method dereferences it. The method returns a new .sh temp file inside tmpDir that
     * holds the complete script.
     */
    public File createLauncher(File tmpDir) throws BuildException, IOException {
        installerInfo = installable.getExecutableSettings();
        // Non-installers never search previous installations. anyMatch stops at the first
        // installations lookup entry.
        searchPreviousJdk = isInstaller() && installerInfo.getJavaConfig().getJreSearchSequence().getEntries().stream().anyMatch(s->s instanceof JreSearchSequence.InstallationsLookup);
        File tmp = File.createTempFile("launcher", ".sh", tmpDir);
        writeLauncherFile(tmp);
        return tmp;
    }

    private void writeLauncherFile(File tmpLauncherFile) throws IOException, BuildException {
        // Only the file stream is managed by try-with-resources. The writers that wrap it are
        // never closed, so the explicit flush below is what moves the buffered text into the
        // stream before it closes.
        try (FileOutputStream fos = new FileOutputStream(tmpLauncherFile)){
            // The unixCharset extension variable selects the script encoding; without it the
            // platform default charset is used. An unknown charset name makes OutputStreamWriter
            // throw UnsupportedEncodingException, which is an IOException.
            String charset = launcherSettings.getExtensionVariable("unixCharset", null);
            OutputStreamWriter out;
            if (charset != null) {
                out = new OutputStreamWriter(fos, charset);
            } else {
                out = new OutputStreamWriter(fos);
            }
            BufferedWriter writer = new BufferedWriter(out);
            ExtendedPrintWriter pw = new ExtendedPrintWriter(writer);
            writeLauncherBody(pw);
            pw.flush();
        }
    }

    /**
     * The emission order follows the shell's execution order. sh needs each function defined
     * before it is called, and later fragments read prg_dir, app_home, db_file and app_java_home,
     * which earlier fragments set.
     */
    private void writeLauncherBody(PrintWriter writer) throws BuildException, IOException {
        writeHeader(writer);

        writeFillVersionFunction(writer);
        writeHeadlessCheckFunction(writer);
        writeReadDbEntryFunction(writer);
        writeCreateDbEntryFunction(writer);
        writeTestJvmFunction(writer);
        if (searchPreviousJdk) {
            writePreviousJdkSearch(writer);
        }

        writeAddClassPathFunctions(writer);
        writeShellFunctions(writer);
        writeUnpackFunctions(writer);
        writeSearchJreFunction(writer);

        // Symlink resolution must come before writeCdToAppDir, which derives prg_dir from the
        // resolved prg.
        writePathsSetup(writer);
        writeCdToAppDir(writer);

        // Scripts that can be restarted handle the markers. A language restart returns to the
        // original directory. An authorization restart changes to the directory in $2, takes the
        // JVM from $3 and sets run_in_background so the run command ends with &. Only a fresh
        // start changes to the working directory and, for installers, extracts the archive.
        // __i4j_extract_and_exit leaves right after extraction.
        if (isBackgroundLaunch()) {
            writer.println("run_in_background=false");
            writer.println("if [ \"__i4j_lang_restart\" = \"$1\" ]; then");
            writer.println("  cd \"$old_pwd\"");
            writer.println("elif [ \"__i4j_auth_restart\" = \"$1\" ]; then");
            writer.println("  cd \"$2\"");
            writer.println("  INSTALL4J_JAVA_HOME_OVERRIDE=\"$3\"");
            writer.println("  run_in_background=true");
            writer.println("else");
            writeCdToWorkingDir(writer);
            if (isInstaller()) {
                writeSelfExtraction(writer);

            }
            writer.println("fi");
            writer.println("if [ \"__i4j_extract_and_exit\" = \"$1\" ]; then");
            writer.println("  cd \"$old_pwd\"");
            writer.println("  exit 0");
            writer.println("fi");
        } else {
            writeCdToWorkingDir(writer);
        }

        // The JVM search runs after extraction because installers look for jre.tar.gz and jre
        // inside the extraction directory, which is then the current directory.
        writeJvmLocate(writer);

        if (isInstaller()) {
            writePackedFiles(writer);
        }

        writeClassPath(writer);
        // Installers read vmoptions files only when the build context asks for it; every other
        // mode always reads them.
        if (!(installerInfo.getExecutableConfig().getMode() == ExecutableMode.INSTALLER) ||
                launcherSettings.isInstallerReadVmOptions()) {
            writeVmOptionsFile(writer);
        }
        // For Mac compiler contexts, the returned -Djava.library.path option (for example
        // -Djava.library.path=$app_home/lib:) is quoted and appended to jvmOptions.
        // buildJavaCommand places it after the VM parameters.
        String libraryPath = writeLibraryPath(writer);
        String jvmOptions = writeJvmVersionChecks(writer);
        if (!libraryPath.isEmpty() && compilerContext instanceof MacCompilerContext) {
            jvmOptions += " \"" + libraryPath + "\"";
        }

        // -J options from the command line are appended after the vmoptions content, so they come
        // later on the java command line.
        writeVmParamsFromPrefix(writer);

        // Launchers that skip validation make every classes.jsa file below $app_home/jre writable
        // and delete it. The current directory is saved before the find and restored after it.
        if (installable.isSkipValidation()) {
            writer.println();
            writer.println("ui_last_wd=\"$PWD\"");
            writer.println("cd \"$app_home\"");
            writer.println("if [ -d jre ]; then");
            writer.println("  jsa_files=$(find jre -name classes.jsa)");
            writer.println("  for jsa_file in $jsa_files");
            writer.println("  do");
            writer.println("    chmod +w $jsa_file");
            writer.println("    rm $jsa_file");
            writer.println("  done");
            writer.println("fi");
            writer.println("cd \"$ui_last_wd\"");
        }

        // The custom script content is placed after all setup and right before the run commands,
        // so it sees, and can change, variables such as INSTALL4J_ADD_VM_PARAMS and
        // INSTALL4J_JAVA_PREFIX.
        ConfigWriter.writeConfig(writer, installable.getCustomScriptContent());
        writeServiceCases(writer, jvmOptions);
    }

    /**
     * Installer mode drives many branches: self-extraction, relative class path entries,
     * temp-directory cleanup in writeExit, and running java without exec.
     */
    private boolean isInstaller() {
        return installerInfo.getExecutableConfig().getMode() == ExecutableMode.INSTALLER;
    }

    /**
     * Emits shell code that adds VM parameters depending on the version of the chosen JVM, and
     * returns extra quoted java arguments. Wildcard specs compare against jvm_version_string,
     * built from ver_major to ver_patch. Because fill_version_numbers turns empty parts into 0,
     * Java 17.0.2 gives 17.0.2_0 and 1.8.0_292 gives 1.8.0_292. The method returns an empty string
     * when there are no specs or no quoted parts, otherwise something like ' "$quoted_specific_0"
     * "$quoted_specific_1"'.
     */
    @NotNull
    private String writeJvmVersionChecks(PrintWriter writer) throws BuildException {
        String jvmOptions = "";
        List<VersionSpec> versionSpecs = VersionSpec.parse(installable.getExecutableSettings().getJavaConfig().getVmOptions());
        if (!versionSpecs.isEmpty()) {
            // An installer that unpacked its bundled JRE sets app_java_home without calling
            // test_jvm, so ver_* may be unset. writeVersionVariables fills them from the bundle
            // name.
            if (isInstaller()) {
                writeVersionVariables(writer);
            }
            // All version-dependent code is skipped while the JVM version is unknown.
            writer.println("if [ ! \"$ver_major\" = \"\" ]; then");
            if (versionSpecs.stream().anyMatch(v->v.getType()== VersionSpec.VersionType.WILDCARD)) {
                writer.println("  jvm_version_string=$ver_major");
                writer.println("  if [ ! \"$ver_minor\" = \"\" ]; then");
                writer.println("    jvm_version_string=${jvm_version_string}.$ver_minor");
                writer.println("    if [ ! \"$ver_micro\" = \"\" ]; then");
                writer.println("      jvm_version_string=${jvm_version_string}.$ver_micro");
                writer.println("      if [ ! \"$ver_patch\" = \"\" ]; then");
                writer.println("        jvm_version_string=${jvm_version_string}_$ver_patch");
                writer.println("      fi");
                writer.println("    fi");
                writer.println("  fi");
            }
            // Specific specs compare major numbers. used_major_version maps the old 1.x scheme to
            // its minor number, so 1.8 counts as 8.
            if (versionSpecs.stream().anyMatch(v -> VersionSpec.VersionType.isSpecific(v.getType()))) {
                writer.println("  used_major_version=$ver_major");
                writer.println("  if [ \"$ver_major\" = \"1\" ]; then");
                writer.println("    used_major_version=$ver_minor");
                writer.println("  fi");

                int specificParam = 0;
                int baseIndent = 2;
                int specCount = versionSpecs.size();
                // With several specs, only the first that matches may add parameters. Each spec
                // sets specific_options_found, and every spec after the first is wrapped in a test
                // of that flag. Example with an EQUAL 8 spec and a MIN 11 spec on Java 17: the
                // first test fails, the flag stays false, and the second spec applies.
                boolean useFound = specCount > 1;
                if (useFound) {
                    writer.println("  specific_options_found=false");
                }
                for (int i = 0; i < specCount; i++) {
                    if (i > 0) {
                        baseIndent = 4;
                        writer.println("  if [ \"$specific_options_found\" = \"false\" ]; then");
                    }
                    VersionSpec versionSpec = versionSpecs.get(i);
                    // ALL has no condition, so it applies whenever no earlier spec has matched.
                    if (versionSpec.getType() == VersionSpec.VersionType.ALL) {
                        specificParam = writeVmParamsForSpec(writer, baseIndent, useFound, specificParam, versionSpec);
                    } else if (versionSpec.getType() == VersionSpec.VersionType.WILDCARD) {
                        writeIndentedLine(writer, baseIndent, "case $jvm_version_string in");
                        writeIndentedLine(writer, baseIndent + 2, versionSpec.getPattern() + ")");

                        specificParam = writeVmParamsForSpec(writer, baseIndent + 4, useFound, specificParam, versionSpec);

                        writeIndentedLine(writer, baseIndent + 4, ";;");
                        writeIndentedLine(writer, baseIndent, "esac");
                    } else if (versionSpec.getType() == VersionSpec.VersionType.EQUAL) {
                        writeIndentedLine(writer, baseIndent, "if [ $used_major_version -eq " + versionSpec.getMaxMajor() + " ]; then");
                        specificParam = writeVmParamsForSpec(writer, baseIndent + 2, useFound, specificParam, versionSpec);
                        writeIndentedLine(writer, baseIndent, "fi");
                    } else if (versionSpec.getType() == VersionSpec.VersionType.RANGE) {
                        writeIndentedLine(writer, baseIndent, "if [ $used_major_version -ge " + versionSpec.getMinMajor() + " ] && [ $used_major_version -le " + versionSpec.getMaxMajor() + " ]; then");
                        specificParam = writeVmParamsForSpec(writer, baseIndent + 2, useFound, specificParam, versionSpec);
                        writeIndentedLine(writer, baseIndent, "fi");
                    } else if (versionSpec.getType() == VersionSpec.VersionType.MIN) {
                        writeIndentedLine(writer, baseIndent, "if [ $used_major_version -ge " + versionSpec.getMinMajor() + " ]; then");
                        specificParam = writeVmParamsForSpec(writer, baseIndent + 2, useFound, specificParam, versionSpec);
                        writeIndentedLine(writer, baseIndent, "fi");
                    } else if (versionSpec.getType() == VersionSpec.VersionType.MAX) {
                        writeIndentedLine(writer, baseIndent, "if [ $used_major_version -le " + versionSpec.getMaxMajor() + " ]; then");
                        specificParam = writeVmParamsForSpec(writer, baseIndent + 2, useFound, specificParam, versionSpec);
                        writeIndentedLine(writer, baseIndent, "fi");
                    }
                    if (i > 0) {
                        writer.println("  fi");
                    }
                }
                writer.println("fi");

                // Every slot used by any spec gets a default after the checks. A spec that did not
                // match leaves its slots empty, and -Di4jv=0 then stands in that position so java
                // receives a system property instead of an empty argument.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < specificParam; i++) {
                    sb.append(" \"$quoted_specific_").append(i).append('"');
                    writer.println("if [ \"$quoted_specific_" + i + "\" = \"\" ]; then");
                    writer.println("  quoted_specific_" + i + "=\"-Di4jv=0\"");
                    writer.println("fi");
                }
                jvmOptions = sb.toString();
            } else {
                writer.println("  case $jvm_version_string in");
                for (VersionSpec versionSpec : versionSpecs) {
                    writer.println("    " + versionSpec.getPattern() + ")");
                    writer.println("      INSTALL4J_ADD_VM_PARAMS=\"$INSTALL4J_ADD_VM_PARAMS " + expandVariables(versionSpec.getSource()) + "\"");
                    writer.println("      ;;");
                }
                writer.println("  esac");
                writer.println("fi");
            }
            writer.println();
        }
        return jvmOptions;
    }

    /**
     * Derives ver_* from the first version-like match in the bundled JRE's name, with missing
     * parts written as 0; a match of 11.0.2 writes 11, 0, 2 and 0. Nothing is written when there
     * is no bundle or no match. The emitted code keeps values that are already set.
     */
    private void writeVersionVariables(PrintWriter writer) {
        ArchiveInputFilter foundJre = this.compilerContext.getJreBundle();
        if (foundJre == null) {
            return;
        }

        String jreName = foundJre.getJreName();
        Matcher matcher = VERSION_PATTERN.matcher(jreName);
        if (!matcher.find()) {
            return;
        }

        writer.println("if [ \"$ver_major\" = \"\" ]; then");
        writer.println("  ver_major=" + matcher.group(1));
        writer.println("  ver_minor=" + groupOrZero(matcher, 2));
        writer.println("  ver_micro=" + groupOrZero(matcher, 3));
        writer.println("  ver_patch=" + groupOrZero(matcher, 4));
        writer.println("fi");
    }

    /**
     * Turns an optional group that did not take part in the match into "0".
     */
    private static String groupOrZero(Matcher matcher, int index) {
        String group = matcher.group(index);
        return group == null ? "0" : group;
    }

    /**
     * Emits one spec's parameters and returns the highest number of quoted slots used so far.
     * Without any quoted part, the expanded source is appended as is. Otherwise each quoted part,
     * and each class or module flag directly followed by one, gets its own quoted_specific_N
     * starting at 0; the rest is joined with spaces. Example: -Xmx1g -cp "a b" puts -Xmx1g into
     * INSTALL4J_ADD_VM_PARAMS, -cp into slot 0 and the quoted value into slot 1, returning
     * max(previous, 2).
     */
    private int writeVmParamsForSpec(PrintWriter writer, int indent, boolean specificOptionsFound, int specificParam, VersionSpec versionSpec) {
        // Records that a spec matched so later specs are skipped. The assignment is written only
        // when there are several specs.
        if (specificOptionsFound) {
            writeIndentedLine(writer, indent, "specific_options_found=true");
        }

        String additionalVmParams = expandVariables(versionSpec.getSource());
        List<ArgumentParser.Argument> split = ArgumentParser.split(additionalVmParams);
        int quotedIndex = 0;
        boolean quoteNecessary = split.stream().anyMatch(ArgumentParser.Argument::isQuoted);
        if (quoteNecessary) {
            // quoted options and the options that take them as values go into separate quoted_specific_N variables
            StringBuilder unquoted = new StringBuilder();
            for (int k = 0; k < split.size(); k++) {
                ArgumentParser.Argument part = split.get(k);
                String partValue = part.getValue();
                // Empty parts are dropped and take no slot.
                if (partValue.isEmpty()) {
                    continue;
                }

                // A flag goes into a slot only when a next part exists and is quoted. This keeps
                // the flag and its value adjacent and in order on the java command line.
                if (!part.isQuoted() && (!CLASSPATH_FLAGS.contains(partValue) || k + 1 >= split.size() || !split.get(k + 1).isQuoted())) {
                    if (!unquoted.isEmpty()) {
                        unquoted.append(' ');
                    }
                    unquoted.append(partValue);
                } else {
                    writeIndentedLine(writer, indent, "quoted_specific_" + quotedIndex + "=\"" + partValue + "\"");
                    quotedIndex++;
                }
            }
            if (!unquoted.isEmpty()) {
                writeIndentedLine(writer, indent, "INSTALL4J_ADD_VM_PARAMS=\"$INSTALL4J_ADD_VM_PARAMS " + unquoted + "\"");
            }
        } else {
            writeIndentedLine(writer, indent, "INSTALL4J_ADD_VM_PARAMS=\"$INSTALL4J_ADD_VM_PARAMS " + additionalVmParams + "\"");
        }
        // All specs reuse the same slot names, so the caller only needs the maximum count to
        // reference them and give them defaults.
        return Math.max(specificParam, quotedIndex);
    }

    /**
     * Each -J-prefixed argument other than -J-jvm=... contributes the text after -J; for example,
     * -J-Xmx2g adds -Xmx2g. This is emitted only when VM passthrough parameters are allowed.
     */
    private void writeVmParamsFromPrefix(PrintWriter pw) {
        if (installable.getExecutableSettings().getJavaConfig().isAllowVMPassthroughParameters()) {
            pw.println("for param in $@; do\n" +
                    "  param_without_prefix=\"${param#-J}\"\n" +
                    "  if [ \"$param_without_prefix\" != \"$param\" ] && [ \"$param_without_prefix\" = \"${param_without_prefix#-jvm=}\" ]; then\n" +
                    "    INSTALL4J_ADD_VM_PARAMS=\"$INSTALL4J_ADD_VM_PARAMS $param_without_prefix\"\n" +
                    "  fi\n" +
                    "done\n");
        }
    }

    /**
     * Sets INSTALL4J_JAVA_HOME_OVERRIDE from the arguments. No loop breaks, so the last matching
     * argument wins, and -jvm= arguments are applied after -J-jvm= ones. The vmoptions files are
     * read only when no argument set the override, and there too the last -jvm= line read wins.
     */
    private void writeJavaHomeOverrides(PrintWriter pw) throws BuildException {
        if (installable.getExecutableSettings().getJavaConfig().isAllowVMPassthroughParameters()) {
            pw.println("for param in $@; do\n" +
                    "  param_without_prefix=\"${param#-J-jvm=}\"\n" +
                    "  if [ \"$param_without_prefix\" != \"$param\" ]; then\n" +
                    "    INSTALL4J_JAVA_HOME_OVERRIDE=\"$param_without_prefix\"\n" +
                    "  fi\n" +
                    "done\n");
        }
        // The plain -jvm= argument is accepted only when the custom launcher files allow a JVM
        // parameter for this launcher.
        if (compilerContext.getCustomLauncherFiles().isJvmParameterAllowed(installable)) {
            pw.println("for param in $@; do\n" +
                    "  param_without_prefix=\"${param#-jvm=}\"\n" +
                    "  if [ \"$param_without_prefix\" != \"$param\" ]; then\n" +
                    "    INSTALL4J_JAVA_HOME_OVERRIDE=\"$param_without_prefix\"\n" +
                    "  fi\n" +
                    "done\n");
        }
        if (readJvmFromVmoptions) {
            pw.println("if [ \"$INSTALL4J_JAVA_HOME_OVERRIDE\" = \"\" ]; then");
            writeVmOptionsReader(pw, "  read_jvm_from_vmoptions");
            pw.println("fi");
        }
    }

    /**
     * vmoptions_val collects the options that contain no whitespace. It is reset here, and after
     * the launcher's own vmoptions file and every configured include file have been read, it is
     * appended to INSTALL4J_ADD_VM_PARAMS.
     */
    private void writeVmOptionsFile(PrintWriter pw) throws BuildException {
        pw.println();
        pw.println("vmoptions_val=\"\"");
        writeVmOptionsReader(pw, "read_vmoptions");
        pw.println("INSTALL4J_ADD_VM_PARAMS=\"$INSTALL4J_ADD_VM_PARAMS $vmoptions_val\"");
        pw.println();
    }

    /**
     * Emits calls of the given reader function: first for <progname>.vmoptions beside the script,
     * then for each -include-options entry of the configured VM parameters. Relative entries are
     * resolved against prg_dir, so -include-options conf/x.vmoptions yields a call with
     * "$prg_dir/conf/x.vmoptions".
     */
    private void writeVmOptionsReader(PrintWriter pw, String functionName) throws BuildException {
        pw.println(functionName + " \"$prg_dir/$progname.vmoptions\"");
        for (String includeOption : readIncludeOptions()) {
            if (includeOption.startsWith("-include-options ")) {
                String includeFile = includeOption.substring("-include-options ".length());
                pw.print(functionName + " \"");
                if (isRelativePath(includeFile)) {
                    pw.print("$prg_dir/");
                }
                pw.println(includeFile + "\"");
            }
        }
    }

    /**
     * Paths that start with a shell variable or a slash are used without a prefix. Everything
     * else, an empty string included, counts as relative.
     */
    private static boolean isRelativePath(String path) {
        return !path.startsWith("$") && !path.startsWith("/");
    }

    /**
     * Tokenizes the configured VM parameters and merges each -include-options with the token after
     * it; [-Xmx1g, -include-options, a.vmoptions] becomes [-Xmx1g, -include-options a.vmoptions].
     * All other tokens are kept, so callers filter the list. A trailing -include-options without a
     * value makes lines.get throw IndexOutOfBoundsException, which is reported as a
     * BuildException.
     */
    private List<String> readIncludeOptions() throws BuildException {
        try {
            List<String> lines = new ArrayList<>();
            StringUtil.tokenize(lines, installable.getExecutableSettings().getJavaConfig().getVmParameters(true));
            List<String> newLines = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line.equals("-include-options")) {
                    newLines.add("-include-options " + lines.get(i + 1));
                    i++;
                } else {
                    newLines.add(line);
                }
            }
            return newLines;
        } catch (IndexOutOfBoundsException e) {
            throw new BuildException("include-options has no value");
        }
    }

    private void writeShellFunctions(PrintWriter writer) {
        // expand_all_vars returns its argument unchanged if it contains a ${scheme:name} reference
        // or any character outside letters, digits and a few path characters. Only other strings
        // reach eval, with globbing turned off by set -f, so $HOME/opts expands while text with
        // quotes, parentheses, semicolons or backticks is printed as is.
        writer.println("expand_all_vars() {\n" +
                "  case $1 in\n" +
                "    *\\${*:*\\}*)\n" +
                "      printf '%s' \"$1\"\n" +
                "      return 0\n" +
                "      ;;\n" +
                "    *[!A-Za-z0-9_\\/\\.\\:\\ \\$\\{\\}\\~\\-]*)\n" +
                "      printf '%s' \"$1\"\n" +
                "      return 0\n" +
                "      ;;\n" +
                "  esac\n" +
                "  set -f\n" +
                "  eval \"printf '%s' \\\"$1\\\"\"\n" +
                "  set +f\n" +
                "}\n");
        writeExpandInstallVars(writer);

        // This body is shared by both readers. It expands the file name, falls back to a path
        // relative to prg_dir, and reads the file line by line on descriptor 8. Comment lines
        // starting with # are skipped, and launcher variables are expanded. -include-options lines
        // are stored in the first free vmo_include_N slot.
        BiConsumer<String, Runnable> readVmOptionsWriter = (String funcName, Runnable writeParams) -> {
            writer.println(funcName + "() {");
            writer.println("  vmoptions_file=$(expand_all_vars \"$1\")");
            writer.println("  if [ ! -r \"$vmoptions_file\" ]; then");
            writer.println("    vmoptions_file=\"$prg_dir/$vmoptions_file\"");
            writer.println("  fi");

            writer.println("  if [ -r \"$vmoptions_file\" ] && [ -f \"$vmoptions_file\" ]; then");
            writer.println("    exec 8< \"$vmoptions_file\"");
            writer.println("    while read cur_option<&8; do");
            // Strips leading whitespace: the inner expansion isolates the leading run of blanks,
            // tabs and CRs, and the outer one removes exactly that prefix.
            writer.println("      cur_option=\"${cur_option#\"${cur_option%%[! \t\r]*}\"}\"");

            writer.println("      if [ \"${cur_option#\\#}\" = \"${cur_option}\" ]; then ");
            writer.println("        cur_option=$(expand_install4j_vars \"$cur_option\")");
            writer.println("        vmo_include=${cur_option#-include-options }");
            if (includeVmOptionCount > 0) {
                writer.println("        if [ \"$vmo_include\" != \"$cur_option\" ]; then");
                writer.println("            if [ \"$vmo_include_1\" = \"\" ]; then");
                writer.println("              vmo_include_1=\"$vmo_include\"");
                for (int i = 2; i <= includeVmOptionCount; i++) {
                    writer.println("            elif [ \"$vmo_include_" + i + "\" = \"\" ]; then");
                    writer.println("              vmo_include_" + i + "=\"$vmo_include\"");
                }
                writer.println("            fi");
                writer.println("        fi");
            }

            // The reader-specific handling of one non-comment line goes here.
            writeParams.run();

            writer.println("      fi");
            writer.println("    done");
            writer.println("    exec 8<&-");
            // The stored includes are read only after exec 8<&-, because the nested call reopens
            // descriptor 8 for the included file. Each slot is unset before its call, so nested
            // files can reuse the slots.
            for (int i = 1; i <= includeVmOptionCount; i++) {
                writer.println("    if [ ! \"$vmo_include_" + i + "\" = \"\" ]; then");
                writer.println("      vmo_include=\"$vmo_include_" + i + "\"");
                writer.println("      unset vmo_include_" + i);
                writer.println("      " + funcName + " \"$vmo_include\"");
                writer.println("    fi");
            }
            writer.println("  fi");
            writer.println("}");
            writer.println();
        };
        // -classpath rebuilds the class path from i4j_classpath followed by the value,
        // -classpath/a appends the value and -classpath/p prepends it. Other lines that are
        // neither includes nor -jvm= are VM options. Without whitespace they go into
        // vmoptions_val; with whitespace they go into the first free vmov_N slot, so that -Dname=a
        // b later stays one java argument.
        readVmOptionsWriter.accept("read_vmoptions", () -> {
            writer.println("        vmo_classpath=\"${cur_option#-classpath }\"");
            writer.println("        vmo_classpath_a=\"${cur_option#-classpath/a }\"");
            writer.println("        vmo_classpath_p=\"${cur_option#-classpath/p }\"");
            writer.println("        if [ \"$vmo_classpath\" != \"$cur_option\" ]; then");
            writer.println("          local_classpath=\"$i4j_classpath:$vmo_classpath\"");
            writer.println("        elif [ \"$vmo_classpath_a\" != \"$cur_option\" ]; then");
            writer.println("          local_classpath=\"${local_classpath}:${vmo_classpath_a}\"");
            writer.println("        elif [ \"$vmo_classpath_p\" != \"$cur_option\" ]; then");
            writer.println("          local_classpath=\"${vmo_classpath_p}:${local_classpath}\"");
            writer.println("        elif [ \"$vmo_include\" = \"$cur_option\" ] && [ \"${cur_option#-jvm=}\" = \"$cur_option\" ]; then");
            // True when the option contains no blank, tab or CR.
            writer.println("          if [ \"${cur_option#*[ \t\r]}\" = \"$cur_option\" ]; then");
            writer.println("            vmoptions_val=\"$vmoptions_val $cur_option\"");
            if (spaceVmOptionCount > 0) {
                writer.println("          else");
                writer.println("            if [ \"$vmov_1\" = \"\" ]; then");
                writer.println("              vmov_1=\"$cur_option\"");
                for (int i = 2; i <= spaceVmOptionCount; i++) {
                    writer.println("            elif [ \"$vmov_" + i + "\" = \"\" ]; then");
                    writer.println("              vmov_" + i + "=\"$cur_option\"");
                }
                writer.println("            fi");
            }
            writer.println("          fi");
            writer.println("        fi");
        });

        if (readJvmFromVmoptions) {
            // read_jvm_from_vmoptions only picks up -jvm= lines and writes each value into
            // INSTALL4J_JAVA_HOME_OVERRIDE, so a later line overwrites an earlier one.
            readVmOptionsWriter.accept("read_jvm_from_vmoptions", () -> {
                writer.println("        vmo_jvm=\"${cur_option#-jvm=}\"");
                writer.println("        if [ \"$vmo_jvm\" != \"$cur_option\" ]; then");
                writer.println("            INSTALL4J_JAVA_HOME_OVERRIDE=\"$vmo_jvm\"");
                writer.println("        fi");
            });
        }
    }

    /**
     * Emits expand_install4j_vars, which replaces launcher-runtime variable references with shell
     * expressions, one occurrence per loop pass, until no case pattern matches. The forms with a
     * trailing slash come first, so a launcher-directory reference followed by /lib becomes
     * $prg_dir/lib and not $prg_dir//lib. expandVariables applies the same mapping at build time.
     */
    private void writeExpandInstallVars(PrintWriter writer) {
        writer.println("expand_install4j_vars() {");
        writer.println("  remaining=$1");
        writer.println("  while :; do");
        writer.println("    case $remaining in");
        writeVarReplaceCase(writer, installVarRef("sys.launcherDirectory") + "/", "$prg_dir/");
        writeVarReplaceCase(writer, installVarRef("sys.launcherDirectory"), "$prg_dir/");
        writeVarReplaceCase(writer, installVarRef("sys.jvmHome") + "/", "$app_java_home/");
        writeVarReplaceCase(writer, installVarRef("sys.jvmHome"), "$app_java_home/");
        writeVarReplaceCase(writer, installVarRef("sys.pathlistSeparator"), ":");
        writeVarReplaceCase(writer, installVarRef("sys.tempDir"), "/tmp");
        writeVarReplaceCase(writer, installVarRef("sys.userHome"), "$HOME");
        // sys.launcherTempDirectory maps to the extraction directory, which only installers
        // create.
        if (isInstaller()) {
            writeVarReplaceCase(writer, installVarRef("sys.launcherTempDirectory"), "$sfx_dir_name");
        }
        writer.println("      *)");
        writer.println("        break");
        writer.println("        ;;");
        writer.println("    esac");
        writer.println("  done");
        writer.println("  printf '%s' \"$remaining\"");
        writer.println("}");
        writer.println();
    }

    /**
     * command -v prints the command's path or nothing. Its stderr is discarded, so a missing
     * command only leaves the variable empty.
     */
    private void writeCommandLookup(PrintWriter writer, int indent, String varName, String commandName) {
        writeIndentedLine(writer, indent, varName + "=$(command -v " + commandName + " 2> /dev/null)");
    }

    /**
     * Creates <progname>.<pid>.dir under INSTALL4J_TEMP when that is a directory, otherwise in the
     * current working directory, with /tmp as the fallback, and unpacks the archive appended to
     * the script there. Without INSTALL4J_TEMP, __i4j_extract_and_exit uses the fixed name
     * <progname>.test instead. The extraction directory stays the current directory, which the
     * later class path and JRE code rely on.
     */
    private void writeSelfExtraction(PrintWriter writer) {
        // gunzip is checked first, since the appended archive is gzip-compressed and every later
        // step needs it.
        writeCommandLookup(writer, 0, "gunzip_path", "gunzip");
        writer.println("if [ \"$gunzip_path\" = \"\" ]; then");
        writer.println("  echo \"Could not find gunzip in path. Aborting.\"");
        writer.println("  exit 1");
        writer.println("fi");
        writer.println("");
        writer.println("  if [ -d \"$INSTALL4J_TEMP\" ]; then");
        writer.println("     sfx_dir_name=\"$INSTALL4J_TEMP/${progname}.$$.dir\"");
        writer.println("  elif [ \"__i4j_extract_and_exit\" = \"$1\" ]; then");
        writer.println("     sfx_dir_name=\"${progname}.test\"");
        writer.println("  else");
        writer.println("     sfx_dir_name=\"${progname}.$$.dir\"");
        writer.println("  fi");
        writer.println("mkdir \"$sfx_dir_name\" > /dev/null 2>&1");
        writer.println("if [ ! -d \"$sfx_dir_name\" ]; then");
        writer.println("  sfx_dir_name=\"/tmp/${progname}.$$.dir\"");
        writer.println("  mkdir \"$sfx_dir_name\"");
        writer.println("  if [ ! -d \"$sfx_dir_name\" ]; then");
        writer.println("    echo \"Could not create dir $sfx_dir_name. Aborting.\"");
        writer.println("    exit 1");
        writer.println("  fi");
        writer.println("fi");
        writer.println("cd \"$sfx_dir_name\"");
        // The exit status of cd is checked, then sfx_dir_name is made absolute from $PWD.
        // Comparing it with old_pwd catches a cd that did not move; otherwise the cleanup in
        // writeExit would delete the user's directory.
        writer.println("if [ \"$?\" -ne \"0\" ]; then");
        writer.println("    echo \"The temporary directory could not created due to a malfunction of the cd command. Is the CDPATH variable set without a dot?\"");
        writer.println("    exit 1");
        writer.println("fi");
        writer.println("sfx_dir_name=\"$PWD\"");
        writer.println("if [ \"$old_pwd\" = \"$sfx_dir_name\" ]; then");
        writer.println("    echo \"The temporary directory could not created due to a malfunction of basic shell commands.\"");
        writer.println("    exit 1");
        writer.println("fi");
        // If the script is hung up, interrupted, quit or terminated, the trap returns to the
        // original directory and removes the extraction directory.
        writer.println("trap 'cd \"$old_pwd\"; rm -R -f \"$sfx_dir_name\"; exit 1' HUP INT QUIT TERM");

        // tail copies the last archiveOffset bytes of the script file itself; with 123456, the
        // last 123456 bytes become sfx_archive.tar.gz. If the -c N form fails, the -Nc form is
        // tried next.
        writer.println("tail -c " + archiveOffset + " \"$prg_dir/${progname}\" > sfx_archive.tar.gz 2> /dev/null");
        writer.println("if [ \"$?\" -ne \"0\" ]; then");
        writer.println("  tail -" + archiveOffset + "c \"$prg_dir/${progname}\" > sfx_archive.tar.gz 2> /dev/null");
        writer.println("  if [ \"$?\" -ne \"0\" ]; then");
        writer.println("    echo \"tail didn't work. This could be caused by exhausted disk space. Aborting.\"");
        writeExitWithCode(writer, 4, 1);
        writer.println("  fi");
        writer.println("fi");
        // gunzip replaces sfx_archive.tar.gz with sfx_archive.tar. A failure means the trailing
        // bytes are not a valid gzip stream, which is reported as a corrupted installer.
        writer.println("gunzip sfx_archive.tar.gz");
        writer.println("if [ \"$?\" -ne \"0\" ]; then");
        writer.println("  echo \"\"");
        writer.println("  echo \"The installer file seems to be corrupted.\"");
        writer.println("  echo \"If you downloaded that file please try it again. If you\"");
        writer.println("  echo \"transfer that file with ftp please make sure that you are\"");
        writer.println("  echo \"using binary mode.\"");
        writeExitWithCode(writer, 2, 1);
        writer.println("fi");
        writer.println("tar xf sfx_archive.tar  > /dev/null 2>&1");
        writer.println("if [ \"$?\" -ne \"0\" ]; then");
        writer.println("  echo \"Could not untar archive. Aborting.\"");
        writeExitWithCode(writer, 2, 1);
        writer.println("fi");
        writer.println();
    }

    /**
     * Finishes the script. Each empty vmov_N slot gets -Di4jv=0 so it still expands to one
     * non-empty java argument, and has_space_options records whether any slot held a real option;
     * that flag selects the command variant. Services dispatch on $1, other modes run the launch
     * command directly. The final exit with return_code is reached only when java did not replace
     * the shell via exec.
     */
    private void writeServiceCases(PrintWriter writer, String jvmOptions) throws BuildException, IOException {
        writer.println("has_space_options=false");
        for (int i = 1; i <= spaceVmOptionCount; i++) {
            writer.println("if [ \"$vmov_" + i + "\" = \"\" ]; then");
            writer.println("  vmov_" + i + "=\"-Di4jv=0\"");
            writer.println("else");
            writer.println("  has_space_options=true");
            writer.println("fi");
        }

        if (isInstaller()) {
            // The banner is not repeated on language or authorization restarts.
            writer.println("if [ ! \"__i4j_lang_restart\" = \"$1\" ] && [ ! \"__i4j_auth_restart\" = \"$1\" ]; then");
            writer.println("  echo \"Starting Installer ...\"");
            writer.println("fi");
        }

        compilerContext.getCustomLauncherFiles().generateWrapperClass(installable);
        writer.println();
        writer.println("return_code=0");

        // restart runs the stop command without exec so the shell continues on to start. start
        // always puts java in the background with nohup, and the other actions use exec.
        if (installerInfo.getExecutableConfig().getMode() == ExecutableMode.SERVICE) {

            String serviceDisplayName = installerInfo.getExecutableConfig().getExecutableName(true);

            writer.println("case \"$1\" in");
            writer.println("    start)");
            writer.println("        echo \"Starting " + serviceDisplayName + "\"");
            writer.println();
            writeRunCommand(writer, "start", jvmOptions, true);
            writer.println();
            writer.println("    ;;");
            writer.println("    start-launchd)");
            writer.println("        echo \"Starting " + serviceDisplayName + "\"");
            writer.println();
            writeRunCommand(writer, "start-launchd", jvmOptions, true);
            writer.println();
            writer.println("    ;;");
            writer.println("    stop)");
            writer.println("        echo \"Shutting down " + serviceDisplayName + "\"");
            writer.println();
            writeRunCommand(writer, "stop", jvmOptions, true);
            writer.println();
            writer.println("    ;;");
            writer.println("    restart|force-reload)");
            writer.println("        echo \"Shutting down " + serviceDisplayName + "\"");
            writer.println();
            writeRunCommand(writer, "stop", jvmOptions, false);
            writer.println();
            writer.println("        echo \"Restarting " + serviceDisplayName + "\"");
            writer.println();
            writeRunCommand(writer, "start", jvmOptions, true);
            writer.println();
            writer.println("    ;;");
            writer.println("    status)");
            writer.println();
            writeRunCommand(writer, "status", jvmOptions, true);
            writer.println();
            writer.println("    ;;");
            writer.println("    run)");
            writer.println();
            writeRunCommand(writer, "run", jvmOptions, true);
            writer.println();
            writer.println("    ;;");
            writer.println("    run-redirect)");
            writer.println();
            writeRunCommand(writer, "run-redirect", jvmOptions, true);
            writer.println();
            writer.println("    ;;");
            writer.println("    *)");
            // Any unknown or missing action prints the usage line and exits with 1.
            writer.println("        echo \"Usage: $0 {start|stop|run|run-redirect|status|restart|force-reload}\"");
            writer.println("        exit 1");
            writer.println("    ;;");

            writer.println("esac");
        } else {
            if (isInstaller()) {
                // The installer's umask defaults to 0022. An extension value that is empty or
                // false leaves out the umask line.
                String umask = launcherSettings.getExtensionVariable("installerUmask", "0022");
                if (!umask.isEmpty() && !umask.equals("false")) {
                    writer.println("umask " + umask);
                }
            }
            // Regular launchers exec java and replace the shell. Installers run java as a child
            // process so that writeExit can remove the extraction directory afterwards.
            writeRunCommand(writer, "launch", jvmOptions, !isInstaller());
        }

        writer.println();
        writeExit(writer, 0, "$return_code");
    }

    private void writeExitWithCode(PrintWriter writer, int indent, int returnCode) {
        writeExit(writer, indent, String.valueOf(returnCode));
    }

    /**
     * Installers store the code, return to old_pwd and delete the extraction directory unless
     * INSTALL4J_KEEP_TEMP is yes, then exit with the stored code; writeExitWithCode(pw, 2, 83)
     * ends with exit $returnCode holding 83. Other modes exit directly with the given code.
     */
    private void writeExit(PrintWriter writer, int indent, String returnCode) {
        if (isInstaller()) {
            writeIndentedLine(writer, indent, "returnCode=" + returnCode);
            returnCode = "$returnCode";
            writeIndentedLine(writer, indent, "cd \"$old_pwd\"");
            writeIndentedLine(writer, indent, "if [ ! \"$INSTALL4J_KEEP_TEMP\" = \"yes\" ]; then");
            writeIndentedLine(writer, indent, "  rm -R -f \"$sfx_dir_name\"");
            writeIndentedLine(writer, indent, "fi");
        }
        writeIndentedLine(writer, indent, "exit " + returnCode);
    }

    /**
     * Writes the shebang (from an extension variable, default #!/bin/sh), chkconfig and init
     * headers for services, commented override hints, an empty INSTALL4J_JAVA_PREFIX and an
     * optional Solaris 10 shell switch. If configured, it also unsets the three Java option
     * environment variables so they do not reach the launched JVM.
     */
    private void writeHeader(PrintWriter writer) throws BuildException {
        writer.println(launcherSettings.getExtensionVariable(isInstaller() ? "installerShebang" : "launcherShebang", "#!/bin/sh"));
        if (installerInfo.getExecutableConfig().getMode() == ExecutableMode.SERVICE && !ConfigWriter.configToString(installable.getCustomScriptContent()).contains(INIT_INFO_MARKER)) {
            String serviceDisplayName = installable.getExecutableSettings().getExecutableConfig().getExecutableName(true);
            writer.println("# chkconfig:         2345 75 15\n" +
                    "# description:       " + serviceDisplayName + "\n" +
                    INIT_INFO_MARKER + "\n" +
                    "# Provides:          " + serviceDisplayName + "\n" +
                    "# Required-Start:    $local_fs $network $remote_fs $syslog $time\n" +
                    "# Required-Stop:     $local_fs $network $remote_fs $syslog $time\n" +
                    "# Default-Start:     2 3 4 5\n" +
                    "# Default-Stop:      0 1 6\n" +
                    "# Short-Description: " + installable.getName(true) + "\n" +
                    "### END INIT INFO");
        }
        writer.println();
        writer.println("# Uncomment the following line to override the JVM search sequence");
        writer.println("# " + JAVA_HOME_OVERRIDE_VAR + "=");
        writer.println("# Uncomment the following line to add additional VM parameters");
        writer.println("# INSTALL4J_ADD_VM_PARAMS=");
        writer.println();

        writer.println();
        writer.println("INSTALL4J_JAVA_PREFIX=\"\"");

        // On Solaris 10 the script re-executes itself under /usr/xpg4/bin/sh, or failing that
        // /bin/ksh. The exported __I4J_XPG4_SH marker keeps the re-executed script from doing so
        // again, and ${1+"$@"} passes the arguments on unchanged.
        if (launcherSettings.getBooleanProperty("solaris10Compatible", false)) {
            writer.println("is_solaris10=false\n" +
                    "if [ -r /etc/release ]; then\n" +
                    "    while IFS= read line; do\n" +
                    "        case $line in\n" +
                    "            *\"Solaris 10\"*|*\"SunOS 5.10\"*)\n" +
                    "                is_solaris10=true\n" +
                    "                break\n" +
                    "                ;;\n" +
                    "        esac\n" +
                    "    done < /etc/release\n" +
                    "fi\n" +
                    "\n" +
                    "if [ \"$is_solaris10\" = true ]; then\n" +
                    "    if [ -z \"$__I4J_XPG4_SH\" ]; then\n" +
                    "        if [ -x /usr/xpg4/bin/sh ]; then\n" +
                    "            __I4J_XPG4_SH=1; export __I4J_XPG4_SH\n" +
                    "            exec /usr/xpg4/bin/sh \"$0\" ${1+\"$@\"}\n" +
                    "        elif [ -x /bin/ksh ]; then\n" +
                    "            __I4J_XPG4_SH=1; export __I4J_XPG4_SH\n" +
                    "            exec /bin/ksh \"$0\" ${1+\"$@\"}\n" +
                    "        fi\n" +
                    "    fi\n" +
                    "fi\n");
        }

        boolean ignoreJavaOptions = launcherSettings.shouldIgnoreJavaOptions(installable);
        if (ignoreJavaOptions) {
            writer.println("unset _JAVA_OPTIONS");
            writer.println("unset JAVA_TOOL_OPTIONS");
            writer.println("unset JDK_JAVA_OPTIONS");
        }
        writer.println();
    }

    /**
     * Turns empty version parts into 0, so the numeric comparisons in test_jvm never see an empty
     * operand.
     */
    private void writeFillVersionFunction(PrintWriter pw) {
        pw.println("" +
                "fill_version_numbers() {\n" +
                "  ver_major=\"${ver_major:-0}\"\n" +
                "  ver_minor=\"${ver_minor:-0}\"\n" +
                "  ver_micro=\"${ver_micro:-0}\"\n" +
                "  ver_patch=\"${ver_patch:-0}\"\n" +
                "}\n");
    }

    /**
     * Looks up test_dir in the JVM cache file. It returns 0 only for a JRE_INFO line whose stored
     * date equals the java executable's current modification date and whose 64-bit flag is set, so
     * a replaced java binary forces a new probe. create_db_entry writes JRE_VERSION first, so
     * ver_* are already restored when the loop breaks. It returns 1 when INSTALL4J_NO_DB is set,
     * the file is missing or java_exc is not executable. read without -r turns escaped spaces back
     * into one field.
     */
    private void writeReadDbEntryFunction(PrintWriter pw) {
        pw.println("" +
                "read_db_entry() {\n" +
                "  if [ -n \"$INSTALL4J_NO_DB\" ]; then\n" +
                "    return 1\n" +
                "  fi\n" +
                "  if [ ! -f \"$db_file\" ]; then\n" +
                "    return 1\n" +
                "  fi\n" +
                "  if [ ! -x \"$java_exc\" ]; then\n" +
                "    return 1\n" +
                "  fi\n" +
                "  found=1\n" +
                "  exec 7< $db_file\n" +
                "  while read r_type r_dir r_ver_major r_ver_minor r_ver_micro r_ver_patch r_ver_vendor<&7; do\n" +
                "    if [ \"$r_type\" = \"JRE_VERSION\" ]; then\n" +
                "      if [ \"$r_dir\" = \"$test_dir\" ]; then\n" +
                "        ver_major=\"$r_ver_major\"\n" +
                "        ver_minor=\"$r_ver_minor\"\n" +
                "        ver_micro=\"$r_ver_micro\"\n" +
                "        ver_patch=\"$r_ver_patch\"\n" +
                "        fill_version_numbers\n" +
                "      fi\n" +
                "    elif [ \"$r_type\" = \"JRE_INFO\" ]; then\n" +
                "      if [ \"$r_dir\" = \"$test_dir\" ]; then\n" +
                "        is_64bit=$r_ver_micro\n" +
                "        if [ \"$r_ver_minor\" = \"$modification_date\" ] && [ \"$is_64bit\" != \"\" ]; then\n" +
                "          found=0\n" +
                "          break\n" +
                "        fi\n" +
                "      fi\n" +
                "    fi\n" +
                "    r_ver_micro=\"\"\n" +
                "  done\n" +
                "  exec 7<&-\n" +
                "\n" +
                "  return $found\n" +
                "}\n");

    }

    /**
     * Returns 0 (headless only) unless libsplashscreen.so exists. For Java 1.x the file is looked
     * for in the architecture subdirectories of lib and jre/lib, for later versions directly in
     * lib. This function is emitted only when full AWT is preferred.
     */
    private void writeHeadlessCheckFunction(PrintWriter pw) {
        if (preferFullAwt) {
            pw.println("" +
                    "is_headless_only() {\n" +
                    "  if [ \"$ver_major\" = \"1\" ]; then\n" +
                    "    if [ -f \"$test_dir/lib/amd64/libsplashscreen.so\" ] || [ -f \"$test_dir/jre/lib/amd64/libsplashscreen.so\" ] || [ -f \"$test_dir/lib/i386/libsplashscreen.so\" ] || [ -f \"$test_dir/jre/lib/i386/libsplashscreen.so\" ]; then\n" +
                    "      return 1\n" +
                    "    elif [ -f \"$test_dir/lib/aarch64/libsplashscreen.so\" ] || [ -f \"$test_dir/jre/lib/aarch64/libsplashscreen.so\" ] || [ -f \"$test_dir/lib/aarch32/libsplashscreen.so\" ]  || [ -f \"$test_dir/jre/lib/aarch32/libsplashscreen.so\" ]; then\n" +
                    "      return 1\n" +
                    "    elif [ -f \"$test_dir/lib/ppc64le/libsplashscreen.so\" ] || [ -f \"$test_dir/jre/lib/ppc64le/libsplashscreen.so\" ] || [ -f \"$test_dir/lib/ppc64/libsplashscreen.so\" ] || [ -f \"$test_dir/jre/lib/ppc64/libsplashscreen.so\" ]; then\n" +
                    "      return 1\n" +
                    "    fi\n" +
                    "  elif [ -f \"$test_dir/lib/libsplashscreen.so\" ]; then\n" +
                    "    return 1\n" +
                    "  fi\n" +
                    "  return 0\n" +
                    "}\n");
        }
    }

    /**
     * Runs java -version, with $1 as an extra option such as -client, and parses the first quoted
     * string. "17.0.2" gives 17, 0 and 2, with patch 0 after fill_version_numbers; "1.8.0_292"
     * gives 1, 8, 0 and 292. gcj output is not parsed. tested_jvm=true tells callers a real probe
     * ran. Unless INSTALL4J_NO_DB is set, old lines for test_dir are dropped and tab-separated
     * JRE_VERSION and JRE_INFO lines are appended, with spaces escaped and the file made
     * group-writable.
     */
    private void writeCreateDbEntryFunction(PrintWriter pw) {
        pw.println("" +
                "create_db_entry() {\n" +
                "  tested_jvm=true\n" +
                "  version_output=$(\"$bin_dir/java\" $1 -version 2>&1)\n" +
                "  is_gcj=0; [ \"${version_output#*gcj}\" != \"$version_output\" ] && is_gcj=1\n" +
                "  is_64bit=0; [ \"${version_output#*64-Bit}\" != \"$version_output\" ] || [ \"${version_output#*amd64}\" != \"$version_output\" ] && is_64bit=1\n" +
                "\n" +
                "  if [ \"$is_gcj\" = 0 ]; then\n" +
                "    java_version=\"${version_output#*\\\"}\"\n" +
                "    if [ \"$java_version\" != \"$version_output\" ]; then\n" +
                "      java_version=\"${java_version%%\\\"*}\"\n" +
                "    else\n" +
                "      java_version=\"\"\n" +
                "    fi\n" +
                "    ver_major=\"${java_version%%.*}\"\n" +
                "    ver_major=\"${ver_major%%[![:digit:]]*}\"\n" +
                "\n" +
                "    ver_rest=\"${java_version#*.}\"\n" +
                "    if [ \"$ver_rest\" != \"$java_version\" ]; then\n" +
                "      ver_minor=\"${ver_rest%%.*}\"\n" +
                "      ver_minor=\"${ver_minor%%[![:digit:]]*}\"\n" +
                "    else\n" +
                "      ver_minor=\"\"\n" +
                "    fi\n" +
                "\n" +
                "    ver_rest2=\"${ver_rest#*.}\"\n" +
                "    if [ \"$ver_rest2\" != \"$ver_rest\" ]; then\n" +
                "      ver_micro=\"${ver_rest2%%[._]*}\"\n" +
                "      ver_micro=\"${ver_micro%%[![:digit:]]*}\"\n" +
                "      tail=\"${ver_rest2#\"$ver_micro\"}\"\n" +
                "      if [ \"$tail\" != \"$ver_rest2\" ]; then\n" +
                "        ver_patch=\"${tail#[_.]}\"\n" +
                "        ver_patch=\"${ver_patch%%[![:digit:]]*}\"\n" +
                "      else\n" +
                "        ver_patch=\"\"\n" +
                "      fi\n" +
                "    else\n" +
                "      ver_micro=\"\"\n" +
                "      ver_patch=\"\"\n" +
                "    fi\n" +
                "  fi\n" +
                "  fill_version_numbers\n" +
                "  if [ -n \"$INSTALL4J_NO_DB\" ]; then\n" +
                "    return\n" +
                "  fi\n" +
                "\n" +
                "  db_new_file=${db_file}_new\n" +
                "  if [ -f \"$db_file\" ]; then\n" +
                "    : > \"$db_new_file\"\n" +
                "    while IFS= read -r line; do\n" +
                "      set -- $line\n" +
                "      if [ \"$2\" != \"$test_dir\" ]; then\n" +
                "        printf '%s\\n' \"$line\" >> \"$db_new_file\"\n" +
                "      fi\n" +
                "    done < \"$db_file\"\n" +
                "\n" +
                "    cp \"$db_new_file\" \"$db_file\"\n" +
                "    rm \"$db_new_file\" 2>/dev/null\n" +
                "  fi\n" +
                "\n" +
                "  dir_unescaped=\"$test_dir\"\n" +
                "  dir_escaped=\"\"\n" +
                "  while [ \"$dir_unescaped\" ]; do\n" +
                "    case $dir_unescaped in\n" +
                "      *\" \"*)\n" +
                "        dir_escaped=\"$dir_escaped${dir_unescaped%%\" \"*}\\ \"\n" +
                "        dir_unescaped=\"${dir_unescaped#*\" \"}\"\n" +
                "        ;;\n" +
                "      *)\n" +
                "        dir_escaped=\"$dir_escaped$dir_unescaped\"\n" +
                "        break\n" +
                "        ;;\n" +
                "    esac\n" +
                "  done\n" +
                "  echo \"JRE_VERSION\t$dir_escaped\t$ver_major\t$ver_minor\t$ver_micro\t$ver_patch\" >> $db_file\n" +
                "  echo \"JRE_INFO\t$dir_escaped\t1\t$modification_date\t$is_64bit\" >> $db_file\n" +
                "  chmod g+w $db_file\n" +
                "}\n");

    }

    /**
     * Tests one candidate directory and sets app_java_home only if it passes. tested_jvm stays na
     * when there is no executable bin/java, becomes false before the cache lookup and true if
     * create_db_entry ran, so callers can tell a cached rejection from a fresh one. Each rejection
     * returns early: 64-bit requirement, full-AWT requirement, then minimum and maximum version.
     * For macOS media a bundle is first mapped to Contents/Home/jre or Contents/Home.
     */
    private void writeTestJvmFunction(PrintWriter pw) {
        pw.println("check_date_output() {");
        // Comparing the value with itself using -eq fails for anything that is not an integer, and
        // the error is discarded, so only a numeric timestamp is accepted.
        pw.println("  if [ -n \"$date_output\" -a $date_output -eq $date_output 2> /dev/null ]; then");
        pw.println("    modification_date=$date_output");
        pw.println("  fi");
        pw.println("}");
        pw.println();
        pw.println("test_jvm() {");
        pw.println("  tested_jvm=na");
        pw.println("  test_dir=$1");
        if (hasMacBundle()) {
            pw.println("  if [ -d \"$test_dir/Contents/Home/jre\" ] ; then");
            pw.println("    test_dir=\"$test_dir/Contents/Home/jre\"");
            pw.println("  elif [ -d \"$test_dir/Contents/Home\" ]; then");
            pw.println("    test_dir=\"$test_dir/Contents/Home\"");
            pw.println("  fi");
        }

        pw.println("  bin_dir=\"$test_dir/bin\"");
        pw.println("  java_exc=\"$bin_dir/java\"");
        pw.println("  if [ -z \"$test_dir\" ] || [ ! -d \"$bin_dir\" ] || [ ! -f \"$java_exc\" ] || [ ! -x \"$java_exc\" ]; then");
        pw.println("    return");
        pw.println("  fi");
        pw.println();
        // The modification date is tried with date -r, then stat -f %m, then stat -c %Y, stopping
        // at the first numeric result. If all of them fail, it stays 0, and 0 is what gets cached
        // and compared.
        pw.println("  modification_date=0");
        pw.println("  date_output=$(date -r \"$java_exc\" \"+%s\" 2>/dev/null)");
        pw.println("  if [ $? -eq 0 ]; then");
        pw.println("    check_date_output");
        pw.println("  fi");
        pw.println("  if [ $modification_date -eq 0 ]; then");
        writeCommandLookup(pw, 4, "stat_path", "stat");
        pw.println("    if [ -f \"$stat_path\" ]; then");
        pw.println("      date_output=$(stat -f \"%m\" \"$java_exc\" 2>/dev/null)");
        pw.println("      if [ $? -eq 0 ]; then");
        pw.println("        check_date_output");
        pw.println("      fi");
        pw.println("      if [ $modification_date -eq 0 ]; then");
        pw.println("        date_output=$(stat -c \"%Y\" \"$java_exc\" 2>/dev/null)");
        pw.println("        if [ $? -eq 0 ]; then");
        pw.println("          check_date_output");
        pw.println("        fi");
        pw.println("      fi");
        pw.println("    fi");
        pw.println("  fi");
        pw.println();
        pw.println("  tested_jvm=false");
        // The cache is tried first. On a miss, create_db_entry probes java, passing on the
        // optional extra option from $2.
        pw.println("  read_db_entry || create_db_entry $2");
        pw.println();
        // The 64-bit rejection comes after the probe, so a 32-bit JVM is still recorded in the
        // cache.
        if (require64BitVm) {
            pw.println("  if [ \"$is_64bit\" = \"0\" ]; then");
            pw.println("    return;");
            pw.println("  fi");
        }
        if (preferFullAwt) {
            // full_awt_required is set by search_jre, which makes every test_jvm call in this
            // script.
            pw.println("  if [ $full_awt_required = \"true\" ] && is_headless_only; then");
            pw.println("    return;");
            pw.println("  fi");
        }

        final JavaLauncherConfig launcherConfig = installerInfo.getJavaConfig();
        writeVersionCheck(pw, launcherConfig.getMinVersion(true), "-lt");
        writeVersionCheck(pw, launcherConfig.getMaxVersion(true), "-gt");

        // Reached only when every check passed. This assignment is what makes the guarded search
        // steps that follow do nothing.
        pw.println("  app_java_home=$test_dir");
        pw.println("}");
        pw.println();
    }

    /**
     * Reads a file named after the encoded application id under the XDG data home (default
     * ~/.local/share), one installation directory per line. It tests each directory's jre
     * subdirectory and stops at the first usable one, setting is_previous_jdk, which
     * buildJavaCommand passes to Java. Nothing happens when INSTALL4J_NO_DB is set or the file is
     * missing.
     */
    private void writePreviousJdkSearch(PrintWriter pw) {
        pw.print("is_previous_jdk=false\n" +
                "\n" +
                "search_for_previous_jdk() {\n" +
                "  if [ -n \"$INSTALL4J_NO_DB\" ]; then\n" +
                "    return\n" +
                "  fi\n" +
                "  data_home=\"$XDG_DATA_HOME\"\n" +
                "  if [ \"$data_home\" = \"\" ]; then\n" +
                "    data_home=\"$HOME/.local/share\"\n" +
                "  fi\n");
        pw.println("  previous_file=\"$data_home/install4j/apps/"+ InstallRegistry.getFileEncodedApplicationId(launcherSettings.getProjectConfig().getTemplates().getApplicationId(true)) +"\"");
        pw.print("  if [ ! -f \"$previous_file\" ]; then\n" +
                "    return\n" +
                "  fi\n" +
                "  exec 6< $previous_file\n" +
                "  while read previous_installation<&6; do\n" +
                "    test_jvm \"$previous_installation/jre\"\n" +
                "    if [ -n \"$app_java_home\" ]; then\n" +
                "        is_previous_jdk=true\n" +
                "        break\n" +
                "      fi\n" +
                "  done\n" +
                "  exec 6<&-\n" +
                "}\n");

    }

    /**
     * Emits search_jre, which tries candidates in a fixed order, each guarded so it runs only
     * while app_java_home is empty: INSTALL4J_JAVA_HOME_OVERRIDE, pref_jre.cfg, the configured
     * search sequence, INSTALL4J_JAVA_HOME, then inst_jre.cfg. full_awt_required is false while
     * the override is tested, so an explicitly chosen JVM is not rejected as headless; afterwards
     * it takes the value of $1.
     */
    private void writeSearchJreFunction(PrintWriter pw) {
        pw.println("search_jre() {");

        if (preferFullAwt) {
            pw.println("  full_awt_required=false");
        }

        // One lookup object serves both environment tests. writeEnvVarTest prints right away, so
        // renaming the object later does not change the first test.
        final JreSearchSequence.EnvVarLookup javaHomeOverride = new JreSearchSequence.EnvVarLookup(launcherSettings.getProjectConfig());
        javaHomeOverride.setName(JAVA_HOME_OVERRIDE_VAR);
        writeEnvVarTest(javaHomeOverride, pw);

        if (preferFullAwt) {
            pw.println("  full_awt_required=$1");
        }

        writeJvmFileSearch("pref_jre.cfg", pw);
        // Entries run in configured order, and entry types not listed here emit nothing. An
        // installations lookup emits code only when searchPreviousJdk is set, which needs
        // installer mode.
        for (ConfigSection jreSearchParameter : installerInfo.getJavaConfig().getJreSearchSequence().getEntries()) {
            if (jreSearchParameter instanceof JreSearchSequence.DirectoryLookup) {
                writeJvmPathTest((JreSearchSequence.DirectoryLookup) jreSearchParameter, pw);
            } else if (jreSearchParameter instanceof JreSearchSequence.RegistryLookup) {
                // A registry lookup maps to the java on the PATH plus the list of common install
                // locations.
                writeCommonLocations(pw);
            } else if (jreSearchParameter instanceof JreSearchSequence.InstallationsLookup) {
                if (searchPreviousJdk) {
                    openIfBlock(pw);
                    pw.println("  search_for_previous_jdk");
                    closeIfBlock(pw);
                }
            } else if (jreSearchParameter instanceof JreSearchSequence.EnvVarLookup) {
                writeEnvVarTest((JreSearchSequence.EnvVarLookup) jreSearchParameter, pw);
            }
        }
        javaHomeOverride.setName("INSTALL4J_JAVA_HOME");
        writeEnvVarTest(javaHomeOverride, pw);

        writeJvmFileSearch("inst_jre.cfg", pw);
        pw.println("}");
        pw.println();
    }

    /**
     * Chooses the JVM cache file: $XDG_CACHE_HOME (default ~/.cache), a fixed subdirectory and
     * jre_version, or a per-user file in /tmp when that directory is not writable. If a directory
     * sits at that name, or a file that cannot be both read and written, .2 is appended to the
     * name.
     */
    private void writeDbLocation(PrintWriter pw) {
        pw.println("cache_home=\"$XDG_CACHE_HOME\"");
        pw.println("if [ \"$cache_home\" = \"\" ]; then");
        pw.println("  cache_home=\"$HOME/.cache\"");
        pw.println("fi");
        pw.println("db_home=\"$cache_home/install4j\"");
        pw.println("mkdir -p \"$db_home\" > /dev/null 2>&1");
        pw.println("db_file=\"$db_home/jre_version\"");
        pw.println("if [ ! -w \"$db_home\" ]; then");
        pw.println("  db_home=/tmp");
        pw.println("  db_file=\"$db_home/install4j_jre_version_$USER\"");
        pw.println("fi");
        pw.println("if [ -d \"$db_file\" ] || ([ -f \"$db_file\" ] && [ ! -r \"$db_file\" ]) || ([ -f \"$db_file\" ] && [ ! -w \"$db_file\" ]); then");
        pw.println("  db_file=\"${db_file}.2\"");
        pw.println("fi");
    }

    /**
     * Emits an early return for an unknown version, then nested comparisons from major down to
     * patch. Example: a minimum of 1.8.0_45 with -lt rejects a major below 1; with major 1, a
     * minor below 8; with 1.8, a micro below 0; with 1.8.0, a patch below 45. An empty or
     * non-matching version string emits only the unknown-version guard.
     */
    private void writeVersionCheck(PrintWriter pw, String version, String comparison) {
        pw.println("  if [ \"$ver_major\" = \"\" ]; then");
        pw.println("    return;");
        pw.println("  fi");

        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.find()) {
            return;
        }

        writeVersionRange(pw, new String[][]{
                {"ver_major", matcher.group(1)},
                {"ver_minor", matcher.group(2)},
                {"ver_micro", matcher.group(3)},
                {"ver_patch", matcher.group(4)}
        }, 0, comparison);

        pw.println();
    }

    /**
     * Recursive. At each position it returns when the variable compares true with comp, and it
     * descends only when the part is equal and a next part was given. A missing part ends the
     * recursion, so a maximum of 11 rejects only majors above 11 and accepts any 11.x. Each level
     * adds two spaces of indentation.
     */
    private void writeVersionRange(PrintWriter pw, String[][] vars, int position, String comp) {
        String varName = vars[position][0];
        String value = vars[position][1];
        if (value == null) {
            return;
        }

        StringBuilder ws = new StringBuilder();
        ws.repeat("  ", position + 1);
        String ws_str = ws.toString();

        pw.print(ws_str + "if [ \"$");
        pw.print(varName);
        pw.print("\" ");
        pw.print(comp);
        pw.print(" \"");
        pw.print(value);
        pw.println("\" ]; then");
        pw.println(ws_str + "  return;");

        if (position < vars.length - 1 && vars[position + 1][1] != null) {
            pw.print(ws_str + "elif [ \"$");
            pw.print(varName);
            pw.print("\" -eq \"");
            pw.print(value);
            pw.println("\" ]; then");
            writeVersionRange(pw, vars, position + 1, comp);
        }
        pw.println(ws_str + "fi");
    }

    private void writeAddClassPathFunctions(PrintWriter pw) {
        pw.println("add_class_path() {");
        pw.println("  if [ -n \"$1\" ] && [ \"${1%\\**}\" = \"$1\" ]; then");
        pw.println("    local_classpath=\"$local_classpath${local_classpath:+:}${1}${2}\"");
        pw.println("  fi");
        pw.println("}");
        pw.println();

        // Modular launchers get an identical function that builds local_modulepath.
        if (installerInfo.getJavaConfig().isModular()) {
            pw.println("add_module_path() {");
            pw.println("  if [ -n \"$1\" ] && [ \"${1%\\**}\" = \"$1\" ]; then");
            pw.println("    local_modulepath=\"$local_modulepath${local_modulepath:+:}${1}${2}\"");
            pw.println("  fi");
            pw.println("}");
            pw.println();
        }
    }

    private void writePathsSetup(PrintWriter writer) {
        // GNU tar reads extra options from TAR_OPTIONS; --no-same-owner leaves extracted files
        // owned by the user running the installer.
        if (isInstaller()) {
            writer.println("TAR_OPTIONS=\"--no-same-owner\"");
            writer.println("export TAR_OPTIONS");
            writer.println();
        }
        // Resolves the script's own symlink chain. It changes physically into the directory that
        // $0 names, then, while prg is a symlink, takes the target from the ls -ld output after
        // '-> '. A target containing a slash replaces prg, and a bare name is joined to prg's
        // directory. Resolution stops when ls fails or shows no arrow.
        writer.println(
                "old_pwd=\"$PWD\"\n" +
                        "progname=\"${0##*/}\"\n" +
                        "linkdir=\"${0%/*}\"; [ \"$linkdir\" = \"$0\" ] && linkdir=.\n" +
                        "\n" +
                        "cd -P \"$linkdir\" || exit 1\n" +
                        "prg=\"$progname\"\n" +
                        "while [ -h \"$prg\" ]; do\n" +
                        "  lsout=$(ls -ld -- \"$prg\" 2>/dev/null || ls -ld \"$prg\") || break\n" +
                        "  case $lsout in\n" +
                        "    *\"-> \"*) link=\"${lsout#*\"-> \"}\" ;;\n" +
                        "    *) break ;;\n" +
                        "  esac\n" +
                        "  case $link in\n" +
                        "    *'/'*) prg=\"$link\" ;;\n" +
                        "    *)\n" +
                        "      dir=\"${prg%/*}\"; [ \"$dir\" = \"$prg\" ] && dir=.\n" +
                        "      prg=\"$dir/$link\"\n" +
                        "      ;;\n" +
                        "  esac\n" +
                        "done\n");
        writer.println();
    }

    /**
     * Derives prg_dir as the absolute directory of the resolved script, and progname. app_home is
     * the configured relative directory taken from prg_dir and made absolute with $PWD.
     * bundled_jre_home is app_home/jre, or for macOS media the first existing Contents/Home/jre or
     * Contents/Home inside the jre.bundle below app_home.
     */
    private void writeCdToAppDir(PrintWriter pw) {
        ExecutableConfig executableInfo = installerInfo.getExecutableConfig();
        pw.println("" +
                "prg_dir=\"${prg%/*}\"; [ \"$prg_dir\" = \"$prg\" ] && prg_dir=.\n" +
                "progname=\"${prg##*/}\"\n" +
                "cd \"$prg_dir\"\n" +
                "prg_dir=\"$PWD\"\n" +
                "app_home=\n");
        pw.println("cd \"$prg_dir\"");
        pw.println("prg_dir=\"$PWD\"");
        pw.print("app_home=");
        // The relative value is resolved by the cd on the next line, which runs from prg_dir.
        pw.println(toUnixSeparators(executableInfo.getRelativeDirectory('/')));
        pw.println("cd \"$app_home\"");
        pw.println("app_home=\"$PWD\"");

        if (hasMacBundle()) {
            pw.println("if [ -d \"$app_home/.install4j/jre.bundle/Contents/Home/jre\" ] ; then");
            pw.println("  bundled_jre_home=\"$app_home/.install4j/jre.bundle/Contents/Home/jre\"");
            pw.println("elif [ -d \"$app_home/.install4j/jre.bundle/Contents/Home\" ]; then");
            pw.println("  bundled_jre_home=\"$app_home/.install4j/jre.bundle/Contents/Home\"");

            pw.println("else");
            pw.println("  bundled_jre_home=\"$app_home/jre\"");
            pw.println("fi");
        } else {
            pw.println("bundled_jre_home=\"$app_home/jre\"");
            pw.println();
        }
    }

    /**
     * With a configured working directory, the script changes there after variable expansion,
     * taking relative paths from prg_dir. Otherwise it returns to the directory the user started
     * it from.
     */
    private void writeCdToWorkingDir(PrintWriter pw) {
        ExecutableConfig executableInfo = installerInfo.getExecutableConfig();
        if (executableInfo.isChangeWorkingDirectory()) {
            String workingDir = expandVariables(toUnixSeparators(executableInfo.getWorkingDirectory(true)));
            pw.print("cd \"");
            if (isRelativePath(workingDir)) {
                pw.print("$prg_dir/");
            }
            pw.println(workingDir + "\"");
        } else {
            pw.println("cd \"$old_pwd\"");
        }
        pw.println();
    }

    /**
     * Installers empty the cache first, so every JVM is probed afresh. Other launchers use cached
     * results first and, if nothing qualifies, empty the cache and search again with fresh probes.
     * When no JVM is found, the script prints a custom message (launcher-specific key first, then
     * the global one) or the default message, and exits with 83.
     */
    private void writeJvmLocate(PrintWriter pw) throws BuildException {
        writeDbLocation(pw);
        if (isInstaller()) {
            writeRemoveDbFile(pw);
        }

        writeJavaHomeOverrides(pw);

        writeBundledJreSection(pw);
        writeSearchJreCall(pw, 0);

        if (!(installerInfo.getExecutableConfig().getMode() == ExecutableMode.INSTALLER)) {
            pw.println("if [ -z \"$app_java_home\" ]; then");
            writeRemoveDbFile(pw);
            writeSearchJreCall(pw, 2);
            pw.println("fi");
        }

        pw.println("if [ -z \"$app_java_home\" ]; then");

        String jvmMessage = launcherSettings.getExtensionVariable("unixJvmMessage." + installable.getDisplayedId(), launcherSettings.getExtensionVariable("unixJvmMessage", null));
        if (jvmMessage != null) {
            writeMessageLines(pw, jvmMessage);
        } else {
            writeNoJvmMessage(pw);
            // Example: a minimum of 1.8 and a maximum of 11 print "The version of the JVM must be
            // at least 1.8 and at most 11." Equal bounds such as 17 print "must be 17."
            pw.print("  echo The version of the JVM must be");
            final JavaLauncherConfig launcherConfig = installerInfo.getJavaConfig();
            String minVersion = launcherConfig.getMinVersion(true).trim();
            String maxVersion = launcherConfig.getMaxVersion(true).trim();
            if (!minVersion.isEmpty() && minVersion.equals(maxVersion)) {
                pw.print(" ");
                pw.print(minVersion);
            } else {
                if (!minVersion.isEmpty()) {
                    pw.print(" at least ");
                    pw.print(minVersion);
                    if (!maxVersion.isEmpty()) {
                        pw.print(" and");
                    }
                }
                if (!maxVersion.isEmpty()) {
                    pw.print(" at most ");
                    pw.print(maxVersion);
                }
            }
            pw.println(".");
            pw.println("  echo Please define INSTALL4J_JAVA_HOME to point to a suitable JVM.");
            if (isInstaller()) {
                writeMessageLines(pw, launcherSettings.getExtensionVariable("unixInstallerJvmMessage", null));
            }
        }
        writeExitWithCode(pw, 2, 83);
        pw.println("fi");
        pw.println();
    }

    /**
     * Each line of the message becomes its own echo with the text in double quotes. A null message
     * writes nothing.
     */
    private static void writeMessageLines(PrintWriter pw, String message) {
        if (message != null) {
            String[] split = message.split("\n");
            for (String line : split) {
                pw.println("  echo \"" + line + "\"");
            }
        }
    }

    /**
     * With full AWT preferred, the first pass requires it. A second pass, run only when the first
     * found nothing, also accepts headless JVMs.
     */
    private void writeSearchJreCall(PrintWriter pw, int indent) {
        if (preferFullAwt) {
            writeIndentedLine(pw, indent, "search_jre true");
            writeIndentedLine(pw, indent, "if [ -z \"$app_java_home\" ]; then");
            writeIndentedLine(pw, indent, "  search_jre false");
            writeIndentedLine(pw, indent, "fi");
        } else {
            writeIndentedLine(pw, indent, "search_jre");
        }
    }

    private void writeNoJvmMessage(PrintWriter pw) {
        pw.println("  echo \"No suitable" + (require64BitVm ? " 64-bit " : " ") + "Java Virtual Machine could be found on your system.\"");
    }

    /**
     * Truncates the cache file instead of deleting it, and only if it is writable. Running ':' in
     * a separate sh keeps a failing redirection from ending the script, since a redirection error
     * on a special built-in may stop a non-interactive shell.
     */
    private void writeRemoveDbFile(PrintWriter pw) {
        pw.println("if [ -w \"$db_file\" ]; then");
        pw.println("  /bin/sh -c ': > \"$1\"' sh \"$db_file\" 2> /dev/null");
        pw.println("fi");
    }

    /**
     * On a first run, installers copy jre.tar.gz from the launcher's directory into the extraction
     * directory unless one is already there, unpack it, and set app_java_home directly, so the
     * guarded search steps are skipped. unpack200 is then run on the bundled JRE in every mode. On
     * a restart, an installer reuses an already unpacked jre directory.
     */
    private void writeBundledJreSection(PrintWriter pw) {
        pw.println(RESTART_GUARD);
        if (isInstaller()) {
            pw.println();
            pw.println("if [ -f \"$prg_dir/jre.tar.gz\" ] && [ ! -f jre.tar.gz ] ; then");
            pw.println("  cp \"$prg_dir/jre.tar.gz\" .");
            pw.println("fi");
            pw.println();
            writeUnpackJre(pw);
        }

        writeUnpack200Calls(pw);

        if (isInstaller()) {
            pw.println("else");
            pw.println("  if [ -d jre ]; then");
            pw.println("    app_java_home=\"$PWD\"");
            pw.println("    app_java_home=$app_java_home/jre");
            pw.println("  fi");
        }
        pw.println("fi");
    }

    /**
     * Reads the first line of the given file in the dot directory under app_home as a JVM home. If
     * that JVM was rejected from a cached result (tested_jvm false), the cache is emptied and the
     * directory is probed again.
     */
    private void writeJvmFileSearch(String file, PrintWriter pw) {
        openIfBlock(pw);
        String pathName = "\"$app_home/.install4j/" + file + "\"";
        pw.println("if [ -f " + pathName + " ]; then");
        pw.println("    read file_jvm_home < " + pathName);
        pw.println("    test_jvm \"$file_jvm_home\"");
        pw.println("    if [ -z \"$app_java_home\" ] && [ $tested_jvm = \"false\" ]; then");
        writeRemoveDbFile(pw);
        pw.println("        test_jvm \"$file_jvm_home\"");
        pw.println("    fi");
        pw.println("fi");
        closeIfBlock(pw);
    }

    /**
     * With INSTALL4J_DISABLE_BUNDLED_JRE=true the archive is deleted, and the normal search picks
     * the JVM. Otherwise it is unpacked into ./jre, which becomes both app_java_home and
     * bundled_jre_home.
     */
    private static void writeUnpackJre(PrintWriter pw) {
        pw.println();
        pw.println("if [ -f jre.tar.gz ]; then");
        pw.println("  if [ \"$INSTALL4J_DISABLE_BUNDLED_JRE\" = \"true\" ]; then");
        pw.println("    rm jre.tar.gz");
        pw.println("  else");
        pw.println("    echo \"Unpacking JRE ...\"");
        pw.println("    gunzip jre.tar.gz");
        pw.println("    mkdir jre");
        pw.println("    cd jre");
        pw.println("    tar xf ../jre.tar");
        pw.println("    app_java_home=\"$PWD\"");
        pw.println("    bundled_jre_home=\"$app_java_home\"");
        pw.println("    cd ..");
        pw.println("  fi");
        pw.println("fi");
        pw.println();
    }

    /**
     * run_unpack200 does nothing for a directory without lib, so calling it for both the bundle
     * root and its jre subdirectory covers either layout.
     */
    private void writeUnpack200Calls(PrintWriter pw) {
        pw.println("run_unpack200 \"$bundled_jre_home\"");
        pw.println("run_unpack200 \"$bundled_jre_home/jre\"");
    }

    /**
     * unpack_file strips the five characters of .pack to get the jar name and runs unpack200 from
     * the bin directory below the current directory, which run_unpack200 has set to the JRE home.
     * A glob with no match stays literal, and the -f test skips it. A failing unpack200 ends the
     * script with code 1.
     */
    private void writeUnpackFunctions(PrintWriter pw) {
        pw.println();
        pw.println("unpack_file() {");
        pw.println("  if [ -f \"$1\" ]; then");
        pw.println("    jar_file=\"${1%?????}\"");
        pw.println("    bin/unpack200 -r \"$1\" \"$jar_file\" > /dev/null 2>&1");
        pw.println();
        pw.println("    if [ $? -ne 0 ]; then");
        pw.println("      echo \"Error unpacking jar files. The architecture or bitness (32/64)\"");
        pw.println("      echo \"of the bundled JVM might not match your machine.\"");
        if (!(installerInfo.getExecutableConfig().getMode() == ExecutableMode.INSTALLER)) {
            pw.println("      echo \"You might also need administrative privileges for this operation.\"");
        }
        writeExitWithCode(pw, 6, 1);
        pw.println("    else");
        pw.println("      chmod a+r \"$jar_file\"");
        pw.println("    fi");
        pw.println("  fi");
        pw.println("}");
        pw.println();
        pw.println("run_unpack200() {");
        pw.println("  if [ -d \"$1/lib\" ]; then");
        pw.println("    old_pwd200=\"$PWD\"");
        pw.println("    cd \"$1\"");
        pw.println("    for pack_file in lib/*.jar.pack");
        pw.println("    do");
        pw.println("      unpack_file $pack_file");
        pw.println("    done");
        pw.println("    for pack_file in lib/ext/*.jar.pack");
        pw.println("    do");
        pw.println("      unpack_file $pack_file");
        pw.println("    done");
        pw.println("    cd \"$old_pwd200\"");
        pw.println("  fi");
        pw.println("}");
        pw.println();
    }

    /**
     * A directory containing ':' produces no test. Relative directories, those that are empty or
     * do not start with /, ~ or $, are tested under app_home. Verified lookups add -client when
     * the bundled JRE's file name contains client_only, and a cached rejection is followed by a
     * fresh probe with an emptied cache. Other directories are tested as given.
     */
    private void writeJvmPathTest(JreSearchSequence.DirectoryLookup lookup, PrintWriter pw) {
        String jvmDir = lookup.resolveWildcard(compilerContext.getFileStore());
        if (jvmDir.indexOf(':') > -1) {
            return;
        }
        openIfBlock(pw);
        jvmDir = toUnixSeparators(jvmDir);
        if (jvmDir.isEmpty() || (jvmDir.charAt(0) != '/' && jvmDir.charAt(0) != '~' && jvmDir.charAt(0) != '$')) {

            String addClientOption = "";
            ArchiveInputFilter foundJre = compilerContext.getJreBundle();
            if (lookup.getVerified() && foundJre != null && foundJre.getFile().getName().contains("client_only")) {
                addClientOption = "-client";
            }

            pw.println("  test_jvm \"$app_home/" + jvmDir + "\" " + addClientOption);
            pw.println("  if [ -z \"$app_java_home\" ] && [ $tested_jvm = \"false\" ]; then");
            writeRemoveDbFile(pw);
            pw.println("    test_jvm \"$app_home/" + jvmDir + "\"");
            pw.println("  fi");
        } else {
            pw.println("  test_jvm \"" + jvmDir + "\"");
        }
        closeIfBlock(pw);
    }

    /**
     * The location list is expanded at run time, because the unquoted $common_jvm_locations in the
     * for loop is split and globbed. Each candidate is tested only while app_java_home is still
     * empty. Nothing is emitted when the project excludes public JREs.
     */
    private void writeCommonLocations(PrintWriter pw) {
        writePathJavaSearch(pw);


        if (!launcherSettings.isNoPublicJres()) {
            openIfBlock(pw);
            pw.print("  common_jvm_locations=\"");
            pw.print(" /usr/bin/java* /usr/bin/jdk* /usr/bin/jre* /usr/bin/j2*re* /usr/bin/j2sdk*");
            pw.print(" /usr/java* /usr/java*/jre /usr/jdk* /usr/jre* /usr/j2*re* /usr/j2sdk*");
            pw.print(" /usr/java/j2*re* /usr/java/j2sdk* /opt/java*");
            pw.print(" /usr/java/jdk* /usr/java/jre* /usr/lib/java/jre");
            pw.print(" /usr/local/java* /usr/local/jdk* /usr/local/jre* /usr/local/j2*re* /usr/local/j2sdk*");
            pw.print(" /usr/jdk/java* /usr/jdk/jdk* /usr/jdk/jre* /usr/jdk/j2*re* /usr/jdk/j2sdk*");
            pw.print(" /usr/lib/jvm/* /usr/lib/java* /usr/lib/jdk* /usr/lib/jre* /usr/lib/j2*re* /usr/lib/j2sdk*");
            pw.print(" /System/Library/Frameworks/JavaVM.framework/Versions/1.?/Home");
            pw.print(" /Library/Internet\\ Plug-Ins/JavaAppletPlugin.plugin/Contents/Home /Library/Java/JavaVirtualMachines/*.jdk/Contents/Home/jre");
            pw.println(" /Library/Java/JavaVirtualMachines/*.jre/Contents/Home /Library/Java/JavaVirtualMachines/*.jdk/Contents/Home\"");
            pw.println("  for current_location in $common_jvm_locations");
            pw.println("  do");
            openIfBlock(pw);
            pw.println("  test_jvm \"$current_location\"");
            closeIfBlock(pw);
            pw.println("  done");
            closeIfBlock(pw);
        }
    }

    /**
     * Finds java with command -v, follows its symlink chain the same way the script resolves
     * itself, and tests the parent of the final bin directory; a /usr/bin/java linking to
     * /usr/lib/jvm/x/bin/java gives /usr/lib/jvm/x. The previous directory is restored afterwards.
     * The step is skipped when INSTALL4J_NO_PATH is true, when usePathJava is false or when public
     * JREs are excluded.
     */
    private void writePathJavaSearch(PrintWriter pw) {
        if (launcherSettings.getBooleanProperty("usePathJava", true)) {
            if (!launcherSettings.isNoPublicJres()) {
                openIfBlock(pw);
                pw.println("  if [ \"$INSTALL4J_NO_PATH\" != \"true\" ]; then");

                writeCommandLookup(pw, 4, "prg_jvm", "java");
                pw.print("    if [ -n \"$prg_jvm\" ] && [ -f \"$prg_jvm\" ]; then\n" +
                        "      old_pwd_jvm=\"$PWD\"\n" +
                        "      path_java_bin=\"${prg_jvm%/*}\"; [ \"$path_java_bin\" = \"$prg_jvm\" ] && path_java_bin=.\n" +
                        "      cd -P \"$path_java_bin\" || exit 1\n" +
                        "      prg_jvm=java\n" +
                        "\n" +
                        "      while [ -h \"$prg_jvm\" ]; do\n" +
                        "        lsout=$(ls -ld -- \"$prg_jvm\" 2>/dev/null || ls -ld \"$prg_jvm\") || break\n" +
                        "        case $lsout in\n" +
                        "          *\"-> \"*) link=\"${lsout#*\"-> \"}\" ;;\n" +
                        "          *) break ;;\n" +
                        "        esac\n" +
                        "\n" +
                        "        case $link in\n" +
                        "          */*) prg_jvm=\"$link\" ;;\n" +
                        "          *)\n" +
                        "            resolved_dir=\"${prg_jvm%/*}\"; [ \"$resolved_dir\" = \"$prg_jvm\" ] && resolved_dir=.\n" +
                        "            prg_jvm=$resolved_dir/$link\n" +
                        "            ;;\n" +
                        "        esac\n" +
                        "      done\n" +
                        "\n" +
                        "      path_java_bin=\"${prg_jvm%/*}\"; [ \"$path_java_bin\" = \"$prg_jvm\" ] && path_java_bin=.\n" +
                        "      cd -P \"$path_java_bin\" || { cd \"$old_pwd_jvm\"; exit 1; }\n" +
                        "      cd -P .. || { cd \"$old_pwd_jvm\"; exit 1; }\n" +
                        "\n" +
                        "      path_java_home=\"$PWD\"\n" +
                        "      cd \"$old_pwd_jvm\"\n" +
                        "      test_jvm \"$path_java_home\"\n" +
                        "    fi\n");
                pw.println("  fi");
                closeIfBlock(pw);
                pw.println();
            }
        }
    }

    /**
     * Tests the directory held by the named environment variable. An unset variable makes test_jvm
     * return at once, because test_dir is empty.
     */
    private void writeEnvVarTest(JreSearchSequence.EnvVarLookup javaHomeOverride, PrintWriter pw) {
        openIfBlock(pw);
        final String envVarName = "$" + javaHomeOverride.getName(true);
        pw.println("  test_jvm \"" + envVarName + "\"");
        closeIfBlock(pw);
    }

    private String toUnixSeparators(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Every search step is wrapped in this guard, so the first JVM that passes test_jvm ends the
     * search.
     */
    private void openIfBlock(PrintWriter pw) {
        pw.println("if [ -z \"$app_java_home\" ]; then");
    }

    private void closeIfBlock(PrintWriter pw) {
        pw.println("fi");
        pw.println();
    }

    /**
     * Installers use paths relative to the extraction directory, which is the current directory at
     * run time. Launchers use absolute paths under app_home. A modular launcher puts the runtime
     * jar and the configured module path entries on the module path, and the project jar on the
     * class path.
     */
    private void writeClassPath(PrintWriter pw) throws IOException, BuildException {
        String projectJar = compilerContext.getCustomLauncherFiles().getLauncherJarName(installable);
        if (isInstaller()) {
            pw.println("local_classpath=\"\"");
            // i4j_classpath is kept separately because a -classpath line in a vmoptions file
            // rebuilds local_classpath from it.
            pw.println("i4j_classpath=\"i4jruntime.jar:" + projectJar + "\"");
            pw.println("add_class_path \"$i4j_classpath\"");
        } else {
            pw.println("local_classpath=\"\"");
            String runtimeJar = "$app_home/.install4j/i4jruntime.jar";
            String projectJarPath = "$app_home/.install4j/" + projectJar;
            if (this.installerInfo.getJavaConfig().isModular()) {
                pw.println("i4j_classpath=\"" + projectJarPath + "\"");
                pw.println("add_class_path \"$i4j_classpath\"");
                pw.println("local_modulepath=\"\"");
                pw.println("add_module_path \"" + runtimeJar + "\"");
                writeClassPathEntries(pw, installerInfo.getJavaConfig().getModulePath(), "add_module_path", true);
            } else {
                pw.println("i4j_classpath=\"" + runtimeJar + ":" + projectJarPath + "\"");
                pw.println("add_class_path \"$i4j_classpath\"");
            }
            writeClassPathEntries(pw, installerInfo.getJavaConfig().getClassPath(), "add_class_path", false);
        }
    }

    private void writeClassPathEntries(PrintWriter pw, ClassPathList classPathList, String addPathFunc, boolean onlyFiles) {
        for (ConfigSection classPathEntry : classPathList.getExpandedEntries(true)) {
            if (classPathEntry instanceof ClassPathList.Archive) {
                writeJarEntries((ClassPathList.Archive) classPathEntry, addPathFunc, pw);
            } else if (classPathEntry instanceof ClassPathList.Directory) {
                writeFileEntry((ClassPathList.Directory) classPathEntry, addPathFunc, pw);
            } else if (classPathEntry instanceof ClassPathList.EnvVar) {
                writeEnvEntry((ClassPathList.EnvVar) classPathEntry, addPathFunc, pw);
            } else if (classPathEntry instanceof ClassPathList.ScanDirectory) {
                if (onlyFiles) {
                    writeFileEntry((FailOnErrorEntry) classPathEntry, addPathFunc, pw);
                } else {
                    writeDirEntry((ClassPathList.ScanDirectory) classPathEntry, addPathFunc, pw);
                }
            }
        }
    }

    /**
     * One archive entry may resolve to several paths separated by ; or :, and each is written on
     * its own. Backslashes become slashes.
     */
    private void writeJarEntries(ClassPathList.Archive archiveClassPathEntry, String addClassPathFuncName, PrintWriter writer) {
        String jarPat = archiveClassPathEntry.resolveWildcard(compilerContext.getFileStore()).replace(';', ':').replace('\\', '/');
        StringTokenizer st = new StringTokenizer(jarPat, ":");
        while (st.hasMoreTokens()) {
            String path = st.nextToken();
            writeArchiveEntry(path, archiveClassPathEntry.isFailOnError(), addClassPathFuncName, writer);
        }
    }

    /**
     * Paths that do not start with ${ are made relative to app_home. With failOnError, the script
     * exits with code 1 when the archive is not readable.
     */
    private void writeArchiveEntry(String archivePath, boolean failOnError, String addClassPathFuncName, PrintWriter pw) {
        final String path;
        if (!archivePath.startsWith("${")) {
            path = "$app_home/" + archivePath;
        } else {
            path = archivePath;
        }
        if (failOnError) {
            pw.println();
            pw.print("if [ ! -r \"");
            pw.print(path);
            pw.println("\" ]; then");
            pw.print("  echo The archive ");
            pw.print(path);
            pw.println(" does not exist.");
            writeExitWithCode(pw, 2, 1);
            pw.println("fi");
        }
        pw.print(addClassPathFuncName + " \"");
        pw.print(path);
        pw.println("\"");
    }

    /**
     * Same prefix rule as for archives. With failOnError, a missing directory ends the script with
     * code 1.
     */
    private void writeFileEntry(FailOnErrorEntry entry, String addClassPathFuncName, PrintWriter pw) {
        String absDirectory = toUnixSeparators(entry.resolveWildcard(compilerContext.getFileStore()));
        if (!absDirectory.startsWith("${")) {
            absDirectory = "$app_home/" + absDirectory;
        }
        if (entry.isFailOnError()) {
            writeDirectoryCheck(pw, absDirectory);
        }
        pw.print(addClassPathFuncName + " \"");
        pw.print(absDirectory);
        pw.println("\"");
    }

    /**
     * With failOnError, an unset or empty variable ends the script with code 1. Otherwise the
     * variable's value is added only when it is not empty.
     */
    private void writeEnvEntry(ClassPathList.EnvVar classPathEntry, String addClassPathFuncName, PrintWriter pw) {
        final String varName = classPathEntry.getName(true);
        if (classPathEntry.isFailOnError()) {
            pw.println();
            pw.print("if [ ! \"$");
            pw.print(varName);
            pw.println("\" ]; then");
            pw.print("  echo The environment variable \\$");
            pw.print(varName);
            pw.println(" is not defined.");
            writeExitWithCode(pw, 2, 1);
            pw.println("fi");
        }
        pw.print("if [ -n \"$");
        pw.print(classPathEntry.getName(true));
        pw.println("\" ]; then");
        pw.print("  " + addClassPathFuncName + " \"$");
        pw.print(classPathEntry.getName(true));
        pw.println("\"");
        pw.println("fi");
    }

    private void writeDirEntry(ClassPathList.ScanDirectory classPathEntry, String addClassPathFuncName, PrintWriter pw) {
        String absDirectory = toUnixSeparators(classPathEntry.resolveWildcard(compilerContext.getFileStore()));
        if (!absDirectory.startsWith("${")) {
            absDirectory = "$app_home/" + absDirectory;
        }
        if (classPathEntry.isFailOnError()) {
            writeDirectoryCheck(pw, absDirectory);
        }
        pw.println(addClassPathFuncName + " \"" + absDirectory + "\" \"/*\"");
    }

    private void writeDirectoryCheck(PrintWriter pw, String absDirectory) {
        pw.println();
        pw.print("if [ ! -d \"");
        pw.print(absDirectory);
        pw.println("\" ]; then");
        pw.print("  echo The directory ");
        pw.print(absDirectory);
        pw.println(" does not exist.");
        writeExitWithCode(pw, 2, 1);
        pw.println("fi");
    }

    /**
     * Builds a colon-terminated list with relative entries prefixed by $app_home/; lib/native and
     * /opt/x give $app_home/lib/native:/opt/x:. The list is prepended to and exported in the
     * native library variables of several Unix flavours. Returns -Djava.library.path= followed by
     * the list, or an empty string when no directories are configured.
     */
    @NotNull
    private String writeLibraryPath(PrintWriter pw) {
        List<String> paths = this.installerInfo.getJavaConfig().getNativeLibraryDirectories().getDirectories(true);
        if (!paths.isEmpty()) {
            StringBuilder pathStr = new StringBuilder();
            for (String path : paths) {
                final String separator = ":";
                // A configured entry may itself hold ;-separated paths, which become colons.
                // Variables are expanded first, so a reference starting with $ counts as absolute.
                path = expandVariables(path).replace(';', separator.charAt(0)).replace('\\', '/');
                if (isRelativePath(path)) {
                    pathStr.append("$app_home").append('/');
                }
                pathStr.append(path).append(separator);
            }
            pw.println();
            pw.println("LD_LIBRARY_PATH=\"" + pathStr + "$LD_LIBRARY_PATH\"");
            pw.println("DYLD_LIBRARY_PATH=\"" + pathStr + "$DYLD_LIBRARY_PATH\"");
            pw.println("SHLIB_PATH=\"" + pathStr + "$SHLIB_PATH\"");
            pw.println("LIBPATH=\"" + pathStr + "$LIBPATH\"");
            pw.println("LD_LIBRARYN32_PATH=\"" + pathStr + "$LD_LIBRARYN32_PATH\"");
            pw.println("LD_LIBRARYN64_PATH=\"" + pathStr + "$LD_LIBRARYN64_PATH\"");
            pw.println("export LD_LIBRARY_PATH");
            pw.println("export DYLD_LIBRARY_PATH");
            pw.println("export SHLIB_PATH");
            pw.println("export LIBPATH");
            pw.println("export LD_LIBRARYN32_PATH");
            pw.println("export LD_LIBRARYN64_PATH");
            pw.println();
            if (!pathStr.isEmpty()) {
                return "-Djava.library.path=" + pathStr;
            }
        }
        return "";
    }

    /**
     * stop and status run one variant without the vmov slots. Other actions branch on
     * run_in_background when the script can be restarted, and on has_space_options in every case.
     * An extension variable for the action, with the launcher-specific key checked first, can add
     * one shell line after the java call.
     */
    private void writeRunCommand(PrintWriter pw, String action, String jvmOptions, boolean useExec) throws BuildException {
        if (action.equals("stop") || action.equals("status")) {
            writeRunVariant(pw, 0, action, jvmOptions, useExec, true, false);
        } else {
            if (isBackgroundLaunch()) {
                pw.println("if [ \"$run_in_background\" = \"true\" ]; then");
                writeRunWithSpaceCheck(pw, 2, action, jvmOptions, useExec, true);
                pw.println("else");
                writeRunWithSpaceCheck(pw, 2, action, jvmOptions, useExec, false);
                pw.println("fi");
            } else {
                writeRunWithSpaceCheck(pw, 0, action, jvmOptions, useExec, false);
            }
        }
        final String postJavaCmd = launcherSettings.getExtensionVariable("unixScriptPostJava-" + installable.getDisplayedId() + "-" + action, launcherSettings.getExtensionVariable("unixScriptPostJava-" + action, ""));
        if (!postJavaCmd.isEmpty()) {
            pw.println(postJavaCmd);
        }
        pw.println();
    }

    private void writeRunWithSpaceCheck(PrintWriter pw, int indent, String action, String jvmOptions, boolean useExec, boolean inBackground) throws BuildException {
        writeIndentedLine(pw, indent, "if [ \"$has_space_options\" = \"true\" ]; then");
        writeRunVariant(pw, indent, action, jvmOptions, useExec, true, inBackground);
        writeIndentedLine(pw, indent, "else");
        writeRunVariant(pw, indent, action, jvmOptions, useExec, false, inBackground);
        writeIndentedLine(pw, indent, "fi");
    }

    /**
     * INSTALL4J_JAVA_PREFIX, empty unless the script sets it, is placed in front of java. start
     * always detaches with nohup and discards output. With exec the shell is replaced, so
     * return_code is set only when java runs as a child or exec itself fails.
     */
    private void writeRunVariant(PrintWriter pw, int indent, String action, String jvmOptions, boolean useExec, boolean writingOptions, boolean inBackground) throws BuildException {
        String command = buildJavaCommand(action, jvmOptions, writingOptions);
        String suffix = inBackground ? " &" : "";
        if (action.equals("start")) {
            // Unlicensed builds echo an evaluation notice before each daemon start.
            if (!ConfigPaths.getInstance().getSettings().isLicensed()) {
                writeIndentedLine(pw, indent, "echo \"This daemon was created with an evaluation version of install4j.\"");
            }
            writeIndentedLine(pw, indent, "$INSTALL4J_JAVA_PREFIX nohup " + command + " > /dev/null 2>&1 &");
        } else if (!useExec) {
            writeIndentedLine(pw, indent, "$INSTALL4J_JAVA_PREFIX " + command + suffix);
        } else {
            writeIndentedLine(pw, indent, "$INSTALL4J_JAVA_PREFIX exec " + command + suffix);
        }
        writeIndentedLine(pw, indent, "return_code=$?");
    }

    /**
     * Unpacks pack200 archives in the extraction directory with the chosen JVM's unpack200. A
     * pattern that matched nothing still contains '*' and is skipped.
     */
    private void writePackedFiles(PrintWriter pw) {
        pw.println("" +
                "packed_files=\"*.jar.pack user/*.jar.pack user/*.zip.pack\"\n" +
                "for packed_file in $packed_files\n" +
                "do\n" +
                "  if [ \"$packed_file\" = \"${packed_file%\\**}\" ]; then\n" +
                "    $app_java_home/bin/unpack200 -q -r \"$packed_file\" \"${packed_file%?????}\" > /dev/null 2>&1\n" +
                "  fi\n" +
                "done\n");
    }

    /**
     * Builds one java command line in this order: java path, -client or the preferred VM, splash,
     * installer properties, previous-JDK flag, java.ext.dirs, configured VM parameters filtered by
     * action, vmov slots when writingOptions, INSTALL4J_ADD_VM_PARAMS and jvmOptions, class and
     * module paths, module options, wrapper class, service action, arguments and "$@". A plain
     * launch looks like "$app_java_home/bin/java" "-Xmx1g" $INSTALL4J_ADD_VM_PARAMS -classpath
     * "$local_classpath" <wrapper> "$@".
     */
    private String buildJavaCommand(String action, String jvmOptions, boolean writingOptions) throws BuildException {
        JavaLauncherConfig appInfo = this.installerInfo.getJavaConfig();
        StringBuffer sb = new StringBuffer();
        sb.append("\"$app_java_home/bin/java\"");
        boolean addClientOption = false;
        ArchiveInputFilter foundJre = this.compilerContext.getJreBundle();
        boolean supportsPack200 = false;
        if (foundJre != null) {
            supportsPack200 = !foundJre.isModularRuntime();
            if (foundJre.getFile().getName().contains("client_only")) {
                sb.append(" -client");
                addClientOption = true;
            }
        }
        // -client from a client_only bundle takes precedence over the preferred VM option.
        if (!addClientOption && !appInfo.getPreferredVM().trim().isEmpty()) {
            sb.append(" -").append(appInfo.getPreferredVM().trim());
        }


        SplashScreenConfig splashInfo = this.installerInfo.getSplashScreenConfig();
        if (MacosCompiler.shouldSkipSplashBundle(compilerContext, installable)) {
            sb.append(" \"-splash:$app_home/.install4j/").append(new File(splashInfo.getBitmapFile(true)).getName()).append("\"");
        }

        if (isInstaller()) {
            // Installers pass the script path, the data length and the user's original directory
            // as system properties.
            sb.append(" -Dexe4j.moduleName=\"$prg_dir/$progname\"");
            sb.append(" -Dexe4j.totalDataLength=").append(dataLength);
            sb.append(" -Dinstall4j.cwd=\"$old_pwd\"");
        }

        if (searchPreviousJdk) {
            sb.append(" -Di4j.previousJdk=\"$is_previous_jdk\"");
        }

        // java.ext.dirs is added only for bundles that are not modular runtimes, and only for
        // installers or launchers that skip validation.
        if (supportsPack200) {
            if (installerInfo.getExecutableConfig().getMode() == ExecutableMode.INSTALLER || installable.isSkipValidation()) {
                sb.append(" -Djava.ext.dirs=\"$app_java_home/lib/ext:$app_java_home/jre/lib/ext\"");
            }
        }
        List<String> includeOptions = readIncludeOptions();

        // stop keeps only the daemon and pid-dir properties, and status only the pid-dir one; both
        // leave out the vmoptions content unless unixStatusReadVmOptions is true. Every other
        // action keeps all configured parameters except the include entries, which the shell reads
        // as files instead, and always adds the vmoptions content.
        boolean allowVmOptions = launcherSettings.getBooleanProperty("unixStatusReadVmOptions", false);
        Predicate<String> filter;
        if (action.equals("stop")) {
            filter = (s) -> s.startsWith("-Dinstall4j.daemon") || s.startsWith("-Dinstall4j.pidDir");
        }  else if (action.equals("status")) {
            filter = (s) -> s.startsWith("-Dinstall4j.pidDir");
        } else {
            filter = (s) -> !s.startsWith("-include-options ");
            allowVmOptions = true;
        }
        // Each parameter that is kept becomes one double-quoted word after variable expansion.
        includeOptions.stream().filter(filter).forEach(include -> sb.append(" \"").append(expandVariables(include)).append("\""));

        if (allowVmOptions) {
            if (writingOptions) {
                for (int i = 1; i <= spaceVmOptionCount; i++) {
                    sb.append(" \"$vmov_").append(i).append("\"");
                }
            }
            sb.append(" $INSTALL4J_ADD_VM_PARAMS");
            sb.append(jvmOptions);
        }

        sb.append(" -classpath \"$local_classpath\" ");
        if (appInfo.isModular()) {
            sb.append("-p \"$local_modulepath\" ");
            // --add-opens is added unless the unixAddOpens property turns it off; the
            // launcher-specific key takes precedence over the global one.
            if (launcherSettings.getBooleanProperty("unixAddOpens." + installable.getDisplayedId(), launcherSettings.getBooleanProperty("unixAddOpens", true))) {
                ModuleOptions.getAddOpensOption(appInfo).ifPresent(v -> sb.append("--add-opens").append(" ").append(v).append(" "));
            }
            ModuleOptions.getAddModulesOption(appInfo).ifPresent(v -> sb.append("--add-modules").append(" ").append(v).append(" "));
        }
        sb.append(this.compilerContext.getCustomLauncherFiles().getWrapperClassName(installable));
        if (installable.getExecutableSettings().getExecutableConfig().getMode() == ExecutableMode.SERVICE) {
            sb.append(" ");
            // start-launchd is passed to the wrapper as start.
            sb.append(action.equals("start-launchd") ? "start" : action);
        }
        if (!action.equals("stop") && !action.equals("status")) {
            sb.append(" ");
            sb.append(expandVariables(appInfo.getArguments(true)).trim());
        }
        if (action.equals("launch")) {
            sb.append(" \"$@\"");
        }
        return sb.toString();
    }

    /**
     * These launchers can receive the restart markers, so they get the restart handling and the
     * background run variants.
     */
    private boolean isBackgroundLaunch() {
        return isInstaller() || installable.isSkipValidation() || installable.isOverwriteExisting();
    }

    /**
     * The build-time counterpart of expand_install4j_vars: it replaces launcher-runtime references
     * with shell expressions, trailing-slash forms first. Installer-runtime references get a
     * backslash before the dollar sign, so inside a double-quoted shell string the shell leaves
     * them as literal ${...} text.
     */
    private String expandVariables(String input) {
        String expanded = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(input,
                                installVarRef("sys.launcherDirectory") + "/", "$prg_dir/"),
                        installVarRef("sys.jvmHome") + "/", "$app_java_home/"),
                        installVarRef("sys.launcherDirectory"), "$prg_dir/"),
                        installVarRef("sys.jvmHome"), "$app_java_home/"),
                        installVarRef("sys.pathlistSeparator"), ":"),
                        installVarRef("sys.tempDir"), "/tmp"),
                installVarRef("sys.userHome"), "$HOME");
        if (isInstaller()) {
            expanded = StringUtil.replace(expanded, installVarRef("sys.launcherTempDirectory"), "$sfx_dir_name");
        }
        return StringUtil.replace(expanded, "${" + VariableKind.INSTALLER_RUNTIME.getScheme() + ":", "\\${" + VariableKind.INSTALLER_RUNTIME.getScheme() + ":");
    }

    /**
     * Builds a reference of the form ${<scheme>:sys.userHome} using the launcher-runtime scheme.
     */
    private String installVarRef(String varName) {
        return "${" + VariableKind.LAUNCHER_RUNTIME.getScheme() + ":" + varName + "}";
    }

    /**
     * Emits one case branch that replaces the first occurrence of the reference:
     * ${remaining%%ref*} keeps the text before it and ${remaining#*ref} keeps the text after it. $
     * and } are escaped so the pattern matches the reference literally. The replacement is
     * unquoted, so $prg_dir or $HOME expands when the branch runs.
     */
    private static void writeVarReplaceCase(PrintWriter writer, String variable, String replacement) {
        String escapedVariable = variable.replace("$", "\\$").replace("}", "\\}");
        writer.println("      *" + escapedVariable + "*)");
        writer.println("        remaining=${remaining%%" + escapedVariable + "*}" + replacement + "${remaining#*" + escapedVariable + "}");
        writer.println("        ;;");
    }

    /**
     * Must be called before createLauncher. The value is written into the installer's tail
     * command.
     */
    public void setArchiveOffset(long archiveOffset) {
        this.archiveOffset = archiveOffset;
    }

    /**
     * Must be called before createLauncher. The value is written into the installer's java
     * command.
     */
    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    /**
     * For macOS media, JVMs may be bundle directories, so test_jvm and the app directory setup
     * look inside Contents/Home.
     */
    private boolean hasMacBundle() {
        return this.mediaType instanceof MacosCommonConfig;
    }

    private static void writeIndentedLine(PrintWriter pw, int indent, String text) {
        for (int i = 0; i < indent; i++) {
            pw.print(" ");
        }
        pw.println(text);
    }

}
