/*
 * Builds a macOS folder-archive media in which launchers are written as plain executables beside a
 * JRE bundle kept under the install base. initLanguage first adds each non-GUI launcher's file to
 * the archive with its Unix mode, then writes all launchers. finishBundle processes the JRE bundle
 * before the superclass finishes the bundle. Launchers are created through MacosCompiler with the
 * notarization signing key, and their files are then marked as excluded.
 */
package com.install4j.compiler.macos;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.params.BundleParamsBuilder;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.macos.MacosFolderArchiveMedia;
import com.install4j.launcher2.BuildException;
import com.install4j.dsl.annotations.ExecutableMode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MacosFolderArchiveCompiler extends AbstractMacCompiler {

    public MacosFolderArchiveCompiler(MacosFolderArchiveMedia installerMediaConfig, MediaBuilder builder) {
        super(installerMediaConfig, builder);
    }

    @Override
    protected void initLanguage() throws BuildException, IOException, InterruptedException {
        super.initLanguage();
        for (Launcher2 launcher : getCompiledLaunchers()) {
            if (launcher.getExecutableSettings().getExecutableConfig().getExecutableMode() != ExecutableMode.GUI) {
                File launcherFile = getLauncherFile(launcher);
                if (launcherFile != null) {
                    // The Unix mode string is parsed as octal, so "755" becomes 493. The entry
                    // path is the launcher's executable path resolved into the archive.
                    getArchiveWriter().addEntry(new ArchiveEntry2(resolvePath(ExecutableHelper.getExecutablePath(launcher, null)), Integer.parseInt(launcher.getUnixMode(), 8), launcherFile));
                }
            }
        }
        writeAllLaunchers();
    }

    @Override
    protected void finishBundle() throws BuildException, InterruptedException, IOException {
        // This runs before super.finishBundle and uses the same directory that getJreDir reports.
        JreBundleHelper.processJreBundle(getArchiveWriter(), getJreDir());
        super.finishBundle();
    }

    @Override
    protected String getJreDir() {
        return getInstallBase() + ".install4j/jre.bundle/";
    }

    @Override
    protected void compileLauncher(Launcher2 launcher, ProgressRange progressRange, List<String> customIntVariables, Map<String, String> customStringVariables) throws BuildException, InterruptedException, IOException {
        File launcherFileForBundle = MacosCompiler.createLauncher(launcher, this, getContext().notarize(getUnexcludedComponents(), getLogger()),
                customIntVariables, customStringVariables);
        addExcludedFile(launcherFileForBundle);
    }

    @Override
    protected List<String> getJreSearchPaths() {
        // These are relative search paths for the JRE: its Contents/Home directory first, then a
        // nested jre directory under it.
        String jreBundle = ".install4j/jre.bundle/Contents/Home";
        return Arrays.asList(jreBundle, jreBundle + "/jre");
    }

    @Override
    protected ParamsFileBuilder createMediaBuilder() throws BuildException {
        return new BundleParamsBuilder(this);
    }

    @Override
    public String getProductName() {
        // The product name is the sanitized application id prefixed with "com.install4j.".
        return "com.install4j." + AbstractMacPlistBuilder.sanitizeName(getProjectConfig().getTemplates().getApplicationId(true));
    }
}
