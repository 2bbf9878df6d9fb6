/*
 * Base compiler for Unix media. It generates launcher shell scripts and their vmoptions files into
 * the file store, using '/' as the path separator. initLanguage writes all launchers and, outside
 * dry runs, adds compiled launcher files to the archive and lets subclasses add symlinks for
 * deferred launchers. It then writes each CompilerExtras entry as a file. prepareLaunchers creates
 * customLauncherFiles, which subclasses read later.
 */
package com.install4j.compiler.unix;

import com.welneria.internal.util.ProgressRange;
import com.install4j.ArchiveInputFilter;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.ArchiveOptions;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher2.BuildException;
import com.install4j.compiler.BuildType;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaCompiler;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.FileModeRule;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.LauncherGenerator;
import com.install4j.compiler.build.VmOptionsWriter;
import com.install4j.compiler.macos.MacosCompiler;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.compiler.params.UnixCompilerStrategy;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class UnixCompiler extends MediaCompiler {
    private static final String PLATFORM = "unix";

    protected UnixCompiler(InstallerConfigBase installerConfig, MediaBuilder mediaBuilder) {
        super(installerConfig, mediaBuilder, '/');
    }

    @Override
    protected void compileLauncher(Launcher2 launcher, ProgressRange progressRange, List<String> list, Map<String, String> map) throws BuildException, InterruptedException {
        // Script generation always runs, but a dry run returns before anything is added to the
        // file store. An IOException becomes a BuildException that keeps only its message.
        try {
            getLogger().info("Generating launcher script file");
            String executablePath = ExecutableHelper.getExecutablePath(launcher, this);
            File launcherFile = new UnixLauncherWriter(launcher, this).createLauncher(getOutputDirectory());
            if (getContext().getBuildOptions().getBuildType() == BuildType.DRY_RUN) {
                getLogger().verbose(ConsoleFormatter.underline("Dry run only.") + " Executable is not copied to final destination.");
                return;
            }

            FileTreeNode fileTreeNode = getFileStore().addEntryPath(executablePath, launcherFile, null, true);
            fileTreeNode.setTree(new FileTreeNode.StringNodeInfo(launcher.getUnixMode()));
            // The options file sits next to the executable; for example, "bin/app" gives
            // "bin/app.vmoptions". Its name is added to the list only when the writer reports that
            // it wrote the file.
            String optionsFileName = fileTreeNode.getPath() + ".vmoptions";
            if (new VmOptionsWriter(this).writeOptionsFile(getFileStore(), launcher, optionsFileName, false))
                list.add(optionsFileName);
        } catch (IOException e) {
            throw new BuildException("Error creating script: " + e.getMessage());
        }
    }

    protected void appendLauncherProperties(Launcher2 launcher) throws IOException, BuildException, InterruptedException {
        var archiveBuilder = getArchiveWriter();
        String executablePath = ExecutableHelper.getExecutablePath(launcher, null);
        String targetPath = resolvePath(executablePath);
        // The launcher's mode string is read as octal; for example, "755" gives 493.
        archiveBuilder.addEntry(new ArchiveEntry2(targetPath, Integer.parseInt(launcher.getUnixMode(), 8), getLauncherFile(launcher)));
    }

    /**
     * Does nothing here; LinuxCompiler overrides it to add /usr/local/bin links.
     */
    protected void addSymlink(Launcher2 launcher) {

    }

    private void addLauncherFiles() throws IOException, BuildException, InterruptedException {
        // Compiled launchers get archive entries and deferred launchers get symlinks; launchers
        // without a launcher file are skipped in both loops.
        for (Launcher2 launcher : getCompiledLaunchers())
            if (getLauncherFile(launcher) != null) appendLauncherProperties(launcher);

        for (Launcher2 launcher : getDeferredLaunchers())
            if (getLauncherFile(launcher) != null) addSymlink(launcher);
    }

    @Override
    protected ArchiveOptions.EntryFilter createJreFilter(final ArchiveInputFilter inputFilter) throws BuildException {
        // The inherited JRE filter is wrapped by relativizeJreBundle from MacosCompiler.
        return MacosCompiler.relativizeJreBundle(super.createJreFilter(inputFilter), inputFilter);
    }

    @Override
    protected void initLanguage() throws BuildException, IOException, InterruptedException {
        writeAllLaunchers();

        // Dry runs skip the archive entries for launcher files, but extra files are still written.
        if (getContext().getBuildOptions().getBuildType() != BuildType.DRY_RUN)
            addLauncherFiles();

        for (CompilerExtras.Entry property : CompilerExtras.getEntries()) {
            addExtraFile(property.getName(), property.getContent());
        }
    }

    /**
     * Writes a text file into the installation's .install4j directory.
     */
    private void addExtraFile(String name, String content) throws IOException, InterruptedException {
        // The file goes into the output directory under the entry name and replaces any existing
        // file. Files.writeString encodes it as UTF-8 before it is added with the regular file
        // mode.
        File file = new File(getOutputDirectory(), name);
        Files.writeString(file.toPath(), content);
        addFileEntry(file, FileModeRule.regularMode);
    }

    @Override
    public String getTypeName() {
        return PLATFORM;
    }

    @Override
    protected ParamsFileBuilder createMediaBuilder() throws BuildException {
        return new UnixCompilerStrategy(this);
    }

    @Override
    protected void prepareLaunchers(List<Launcher2> list) throws IOException, BuildException {
        // Other code reads this generator through getCustomLauncherFiles, for example for the
        // desktop window class.
        customLauncherFiles = new LauncherGenerator(this, list);
    }

    @Override
    @NotNull
    public String getInstallerName() {
        // The installer name is the resolved media file name.
        return getArchiveConfig().getResolvedMediaFileName();
    }
}
