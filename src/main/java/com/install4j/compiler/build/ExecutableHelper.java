/*
 * Static helpers that work out where a launcher executable and its related files sit during a
 * media build. applyExternalRoots overwrites a launcher's JRE search sequence and Java version
 * limits with the project template values. getExecutablePath builds a relative path with forward
 * slashes. When the launcher's fileset belongs to a root with an empty location, that path starts
 * with the prefix from getExternalRootPrefix. resolveExternalFile reuses the same prefix to find
 * or create the executable's directory node in the file tree. forEachIconFile passes the splash
 * bitmap and its scale variants to a callback under size-suffixed names.
 */
package com.install4j.compiler.build;

import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.distribution.Root;
import com.install4j.config.launcher.Launcher2;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class ExecutableHelper {

    public static void applyExternalRoots(ProjectConfig config, LauncherConfigBase launcherConfigBase) {
        Install4JApplicationConfig templates = config.getTemplates();

        JavaLauncherConfig javaLauncher = launcherConfigBase.getJavaConfig();

        List configEntries = javaLauncher.getJreSearchSequence().getEntries();
        List templateEntries = templates.getRuntimeSettings().getEntries();

        // If both calls return the same list object, clearing it first would leave it empty before
        // addAll, so the copy only runs for distinct lists.
        if (configEntries != templateEntries) {
            configEntries.clear();
            configEntries.addAll(templateEntries);
        }

        // The version limits and beta flag are overwritten unconditionally, whatever the launcher
        // held before.
        javaLauncher.setMinVersion(templates.getEffectiveMinJavaVersion());
        javaLauncher.setMaxVersion(templates.getEffectiveMaxJavaVersion());
        javaLauncher.setAllowBetaVM(templates.isAllowBetaVm());
    }

    /**
     * Example: prefix ".i4j_external_7/", directory "bin" and name "app" give
     * ".i4j_external_7/bin/app"; an external launcher gets the prefix plus its external file path
     * with backslashes turned into slashes.
     */
    public static String getExecutablePath(com.install4j.config.launcher.Launcher2 launcher2, MediaSetCompiler builder) throws IOException, BuildException {
        StringBuilder executablePath = new StringBuilder();

        executablePath.append(getExternalRootPrefix(launcher2, builder));

        if (launcher2.isExternal()) {
            executablePath.append(launcher2.getExternalFile(true).replace('\\', '/'));
        } else {
            ExecutableConfig config = launcher2.getExecutableSettings().getExecutableConfig();
            String executableDir = config.getExecutableDir(true);
            // A directory of "." or whitespace adds nothing, so the result never contains a
            // leading "./" segment.
            if (!executableDir.equals(".") && !executableDir.trim().isEmpty()) {
                executablePath.append(executableDir.replace('\\', '/')).append('/');
            }

            String executableName = config.getExecutableName(true);
            // Only an exactly empty name is rejected; a name of spaces passes this check.
            if (executableName.isEmpty()) {
                throw new BuildException("The name of an executable cannot be empty");
            }
            executablePath.append(executableName);
        }
        return executablePath.toString();
    }

    /**
     * Returns "" when builder is null, the launcher's fileset is blank, or no root matches;
     * otherwise the first matching root decides the prefix.
     */
    public static String getExternalRootPrefix(Launcher2 launcher2, MediaSetCompiler builder) {
        String prefix = "";
        if (builder != null && !launcher2.getFileset().trim().isEmpty()) {
            ProjectConfig config = (ProjectConfig) launcher2.getConfig();
            for (Root root : config.getFileSettings().getRoots()) {
                // A root matches when it has the launcher's fileset and an empty location.
                if (root.getFileset().equals(launcher2.getFileset()) && root.getLocation(false).isEmpty()) {
                    Root usedRoot = builder.getFileMapper().mapRoot(root);
                    if (usedRoot == null) {
                        throw new IllegalStateException("used root is null");
                    }
                    // The id comes from the root as mapped by the builder's file mapper, not from
                    // the configured root, e.g. a mapped id of 7 gives ".i4j_external_7/".
                    prefix = ".i4j_external_" + usedRoot.getId() + "/";
                    break;
                }

            }
        }
        return prefix;
    }

    public static FileTreeNode resolveExternalFile(Launcher2 launcher, MediaSetCompiler compiler, FileTreeNode fileStore) {
        ExecutableConfig config = launcher.getExecutableSettings().getExecutableConfig();
        // Unlike getExecutablePath, the executable directory is appended unfiltered, so "." or
        // backslashes reach getOrCreateDirectory as given; the returned node is that directory,
        // not the file store passed in.
        fileStore = fileStore.getOrCreateDirectory(getExternalRootPrefix(launcher, compiler) + config.getExecutableDir(true));
        return fileStore;
    }

    /**
     * Does nothing unless the splash screen is shown; otherwise the base bitmap is always reported
     * first under its cached name, followed by the variants that findVariants returns, keyed by
     * scale percent.
     */
    public static void forEachIconFile(Launcher2 launcher, boolean onlyDefaultSize, BiConsumer<String, File> callback) throws IOException {
        SplashScreenConfig splashScreenConfig = launcher.getExecutableSettings().getSplashScreenConfig();
        if (splashScreenConfig.isShow()) {
            File externalIconFile = LauncherFiles.resolveFile(splashScreenConfig.getBitmapFile(true), splashScreenConfig);
            String baseName = splashScreenConfig.getCachedBitmapName();

            callback.accept(baseName, externalIconFile);
            Map<Integer, File> variants = LauncherFiles.findVariants(externalIconFile);
            for (Map.Entry<Integer, File> entry : variants.entrySet()) {
                // With onlyDefaultSize set, only the 200 percent variant is reported after the
                // base file.
                if (!onlyDefaultSize || entry.getKey() == 200) {
                    callback.accept(addIconSizeSuffix(baseName, entry.getKey()), entry.getValue());
                }
            }
        }
    }

    private static String addIconSizeSuffix(String baseName, int scalePercent) {
        final String scaleSuffix;
        if (scalePercent % 100 == 0) {
            scaleSuffix = "@" + scalePercent / 100 + "x";
        } else {
            scaleSuffix = "@" + scalePercent + "pct";
        }
        return baseName.replaceFirst("\\.([^.]+)$", scaleSuffix + ".$1");
    }

}
