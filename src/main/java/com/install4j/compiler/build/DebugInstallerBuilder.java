/*
 * Builds a runnable debug copy of a media set in a directory. The directory comes from a system
 * property or, for debug builds, a fresh "debug_<name>" folder next to the media file. Into it go
 * the distribution tree and the content files. Installer and uninstaller launch scripts are then
 * filled in from templates with VM parameters and arguments, and marked executable to suit the
 * host and target platforms. The runtime jar and native libraries are copied last. Nothing is
 * written when no property is set and the build is not a debug build.
 */
package com.install4j.compiler.build;

import com.welneria.internal.io.FileUtil;
import com.install4j.Install4JApplication;
import com.install4j.api.Util;
import com.install4j.compiler.ContentFile;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.windows.WindowsInstallerBuilder;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;
import com.install4j.runtime.beans.applications.Application;
import com.install4j.runtime.installer.platform.unix.Execution;
import com.install4j.runtime.installer.platform.win32.Common;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DebugInstallerBuilder {
    /**
     * Second system property consulted for the copy target directory.
     */
    public static final String copyProperty = "install4j." + "copy";

    /**
     * Script base names; getScriptExtension adds ".bat" or ".sh", and the template with the same
     * file name is read from MediaBuilder's temp files.
     */
    private final static String debugInstallerName = "debug_" + "installer";
    private final static String debugUninstallerName = "debug_" + "uninstaller";

    /**
     * Placeholders in the script templates, paired by position with the two values from
     * buildLaunchParameters.
     */
    private final static Pattern vmParametersPattern = Pattern.compile("@VM_PARAMETERS@");
    private final static Pattern argumentsPattern = Pattern.compile("@ARGUMENTS@");

    /**
     * Mode provider for TreeCopier: entries named exactly "install4j" get "755"; null leaves the
     * copied file's mode as it is.
     */
    public final static Function<FileTreeNode, String> executableMode = file -> file.getName2().equals("install4j") ? "755" : null;
    
    /**
     * Example: for fileName "setup.exe" the derived directory is "debug_setup" under dir; only the
     * last extension is stripped, so "archive.tar.gz" gives "debug_archive.tar".
     */
    public static void createDebugInstaller(File dir, MediaSetCompiler compiler, final String fileName, List<ContentFile> files, FileTreeNode fileTree, String extraVMParameters) throws IOException {
        final Logger logger = compiler.getLogger();
        final MediaBuilder context = compiler.getContext();
        // The "install4j.cptemp" property wins over copyProperty when both are set.
        String copyDir = System.getProperty("install4j.cptemp");
        if (copyDir == null) {
            copyDir = System.getProperty(copyProperty);
        }
        // A directory is derived only when neither property is set and this is a debug build; its
        // existing contents are removed so files from a previous build don't remain.
        if (copyDir == null && context.getBuildOptions().isDebugBuild()) {
            String debugFileName = fileName;
            final int pIdx = fileName.lastIndexOf('.');
            if (pIdx > -1) {
                debugFileName = fileName.substring(0, pIdx);
            }
            final File debugInstallerDir = new File(dir, "debug_" + debugFileName).getCanonicalFile();
            copyDir = debugInstallerDir.getAbsolutePath();
            logger.verbose("Deleting files in existing debug directory " + ConsoleFormatter.heading(copyDir));
            FileUtil.deleteDirectory(debugInstallerDir);
            FileUtil.deleteDirectory(new File(debugInstallerDir, "user"));
        }
        if (copyDir != null) {
            final File copyDirFile = new File(copyDir);
            logger.info("");

            if (compiler.isCustomBuild() && !context.getProjectConfig().getTemplates().isPack200Compression()) {
                compiler.getLogger().warning("Pack 200 will not be applied to all files when building debug installers.", "pack200NotForDebugInstallers");
            }

            logger.info("Copying debug installer to " + ConsoleFormatter.heading(copyDirFile.getPath()));
            // The mkdirs result is ignored, so an existing directory is simply reused.
            copyDirFile.mkdirs();
                
            TreeCopier.copyTree(fileTree, copyDirFile, true, executableMode);
            // Each content file lands directly in the target directory under its own name,
            // whatever folder it came from.
            for (ContentFile contentFile : files) {
                File file = contentFile.getFile();
                FileUtil.copyFile(file, new File(copyDirFile, file.getName()));
            }

            // The order must match the array returned by buildLaunchParameters: VM parameters
            // first, then arguments.
            final Pattern[] patterns = {vmParametersPattern, argumentsPattern};
            final boolean isWindows = isWindowsTarget(compiler);            
            // Example: for a Windows target this writes "debug_installer.bat"; otherwise it writes
            // "debug_installer.sh". The executable flag is then adjusted for that target.
            makeExecutable(createFilteredFile(debugInstallerName + getScriptExtension(isWindows), copyDirFile, patterns, buildLaunchParameters(extraVMParameters, context.getProjectConfig(), ApplicationType.INSTALL)), isWindows);
            makeExecutable(createFilteredFile(debugUninstallerName + getScriptExtension(isWindows), copyDirFile, patterns, buildLaunchParameters(extraVMParameters, context.getProjectConfig(), ApplicationType.UNINSTALL)), isWindows);
            copyRuntimeLibraries(copyDirFile, compiler);

            logger.info(ConsoleFormatter.underline("Please see the debug launchers in that directory for more information."));
            logger.info("");
        }
    }

    /**
     * The runtime jar is always copied under the name "i4jruntime.jar". For a Windows target,
     * library index 0 is copied in three variants: the bare resource is saved with a ".32" suffix,
     * while the ".64" and ".arm64" files keep their names. A macOS target gets libraries 0 and 1
     * from the "macos/" resources. Other targets get only the jar.
     */
    public static void copyRuntimeLibraries(File dir, MediaSetCompiler compiler) throws IOException {
        FileUtil.copyFile(Install4JApplication.getInstance().getRuntimeJar(compiler.getContext().isModularRuntime()), new File(dir, "i4jruntime.jar"));
        boolean isWindows = isWindowsTarget(compiler);
        boolean isMac = isMacTarget(compiler);

        if (isWindows) {
            for (int i = 0; i < 1; i++) {
                copyResource(Common.getWinLibraryFilename(i), Common.getWinLibraryFilename(i) + ".32", dir);
                copyResource(Common.getWinLibraryFilename(i) + ".64", Common.getWinLibraryFilename(i) + ".64", dir);
                copyResource(Common.getWinLibraryFilename(i) + ".arm64", Common.getWinLibraryFilename(i) + ".arm64", dir);
            }
        } else if (isMac) {
            for (int j = 0; j < 2; j++) {
                copyResource("macos/" + Common.getMacLibraryFilename(j), Common.getMacLibraryFilename(j), dir);
            }
        }
    }

    public static boolean isMacTarget(MediaSetCompiler compiler) {
        return "macos".equals(compiler.getTypeName());
    }

    public static boolean isWindowsTarget(MediaSetCompiler compiler) {
        return WindowsInstallerBuilder.isWindowsPlatform(compiler.getTypeName());
    }

    private static String[] buildLaunchParameters(String extraVMParameters, ProjectConfig projectConfig, ApplicationType type) {
        Application application = (Application) projectConfig.getMedia().findApplicationByType(type).getOrInstantiateBean();
        // The extra parameters come first, followed by a space only when they are non-empty.
        // Example: "-Xmx512m" plus "-Dx=1" gives "-Xmx512m -Dx=1"; with an empty extra string,
        // only the application's parameters remain.
        String vmParameters = extraVMParameters + (extraVMParameters.isEmpty() ? "" : " ") + application.getVmParameters();
        String arguments = application.getArguments();
        
        vmParameters = escapeForShell(vmParameters, projectConfig);
        arguments = escapeForShell(arguments, projectConfig);
        
        return new String[] {
                vmParameters,
                arguments
        };
    }

    private static String escapeForShell(String str, ProjectConfig projectConfig) {
        // Resolves project variables first, then escapes backslashes and dollar signs with
        // Matcher.quoteReplacement, so the text reads literally when used as regular-expression
        // replacement text.
        return Matcher.quoteReplacement(projectConfig.getVariables().resolveValue(str));
    }

    /**
     * Four cases. On a Windows host, only a non-Windows target gets the executable flag. On
     * another host, a Windows target has the flag cleared, while a Unix target gets "chmod u+x";
     * an IOException from chmod is printed and the build goes on.
     */
    private static void makeExecutable(File executable, boolean isWindows) throws IOException {
        if (Util.isWindows()) {
            if (!isWindows) {
                FileUtil.setExecutable(executable);
            }
        } else {
            if (isWindows) {
                FileUtil.clearExecutable(executable);
            } else {
                try {
                    Execution.executeAndWait(new String[] {"chmod", "u+x", executable.getAbsolutePath()}, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getScriptExtension(boolean isWindows) {
        return isWindows ? ".bat" : ".sh";
    }

    /**
     * The temp file named resource is saved in targetDir as debugFileName, which lets a file be
     * renamed on copy.
     */
    private static void copyResource(String resource, String debugFileName, File targetDir) throws IOException {
        FileUtil.copyFile(MediaBuilder.getTempFile(resource), new File(targetDir, debugFileName));
    }

    /**
     * The template and the output share baseName; only the directory differs.
     */
    private static File createFilteredFile(String baseName, File targetDir, Pattern[] patterns, String[] replacements) throws IOException {        
        File template = MediaBuilder.getTempFile(baseName);
        File targetFile = new File(targetDir, baseName);
        FileUtil.copyFiltered(template, targetFile, patterns, replacements);
        return targetFile;
    }
}
