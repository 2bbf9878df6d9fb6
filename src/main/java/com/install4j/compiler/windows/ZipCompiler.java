/*
 * Builds a Windows ZIP archive: each launcher is compiled through
 * WindowsInstallerBuilder.buildLauncher, native libraries for the configured architecture are
 * added under .install4j/, and the sign callback from createContentFilter processes entries except
 * those of the JRE. Most hooks delegate to WindowsInstallerBuilder, passing the architecture of
 * the WindowsArchiveMedia from getArchiveMedia. Unlike MsixCompiler, it does not wrap
 * writeMediaFile and leaves the launchers' working-directory settings as configured.
 */
package com.install4j.compiler.windows;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.zip.ZipArchive;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaCompiler;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.compiler.params.WindowsParamsFileBuilder;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.AbstractMediaSet;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.launcher2.BuildException;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.runtime.beans.applications.ApplicationWithPath;
import com.install4j.runtime.installer.config.Bitness;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a Windows ZIP archive holding the launchers, native libraries and application files, with
 * no installer.
 */
public class ZipCompiler extends MediaCompiler {
    public ZipCompiler(InstallerConfigBase configBase, MediaBuilder context) {
        // Passes '/' as the character argument, the same value MsixCompiler uses; the backslash
        // from getPathSeparator is a separate setting.
        super(configBase, context, '/');
    }

    @Override
    protected ArchiveBuilder createArchiveWriter(OutputStream outputStream, ProgressRange progressRange) throws IOException, BuildException {
        // Unlike the MSIX writer, the ZIP writer takes the compression level in its constructor.
        ZipArchive zipArchive = new ZipArchive(outputStream, getCompressionLevel(), getContext(), getLogger(), progressRange);
        // The processor set here is removed by writeJre for the JRE entries and then replaced by a
        // fresh call to createContentFilter.
        zipArchive.setEntryProcessor(createContentFilter());
        return zipArchive;
    }

    @Override
    protected String getFallbackName() {
        // For a media file name of "app_1_0" the fallback is "app_1_0.zip".
        return getMediaFileName() + ".zip";
    }

    /**
     * The WindowsArchiveMedia supplies the media settings WindowsInstallerBuilder uses for the
     * launcher.
     */
    @Override
    protected void compileLauncher(Launcher2 launcher, ProgressRange progressRange, List<String> compilingInstallers, Map<String, String> identifiers) throws BuildException, InterruptedException, IOException {
        // Launchers are built with their settings unchanged; no working-directory default is
        // applied here.
        WindowsInstallerBuilder.buildLauncher(launcher, progressRange, this, getArchiveMedia(), compilingInstallers);
    }

    /**
     * Type name, bitness and installer name all derive from the same architecture value of the
     * media, so they change together.
     */
    @Override
    public String getTypeName() {
        return WindowsInstallerBuilder.getPlatformName(getArchiveMedia().getArchitecture());
    }

    @Override
    protected ParamsFileBuilder createMediaBuilder() throws BuildException {
        return new WindowsParamsFileBuilder(this);
    }

    @Override
    protected void initLanguage() throws IOException, InterruptedException {
        // Native library files for the target architecture go under ".install4j/" inside the
        // archive.
        for (WindowsInstallerBuilder.NamedFile file : WindowsInstallerBuilder.getLibraryFiles(getArchiveMedia().getArchitecture())) {
            // Each entry pairs the archive path from resolvePath with the library file returned by
            // getFile.
            getArchiveWriter().addEntry(new ArchiveEntry2(resolvePath(".install4j/" + file.getName()), file.getFile()));
        }
    }

    @Override
    public String getExecutableFileName(String baseName) {
        // For the base name "myapp" this returns "myapp.exe".
        return baseName + ".exe";
    }

    @Override
    protected Launcher2 createApplicationLauncher(ApplicationConfig application) throws IOException {
        Launcher2 launcher = super.createApplicationLauncher(application);
        // The launcher from the base class is adjusted in place for the application before being
        // returned.
        WindowsInstallerBuilder.configureCustomApplication(getContext(), application, launcher);
        return launcher;
    }

    @Override
    @NotNull
    protected ExecutableMode getExecutableMode(ApplicationWithPath applicationWithPath) {
        // The executable mode for each application follows the Windows rules in
        // WindowsInstallerBuilder.
        return WindowsInstallerBuilder.getWindowsExecutableType(applicationWithPath);
    }

    public WindowsArchiveMedia getArchiveMedia() {
        // The media config of this compiler must be a WindowsArchiveMedia, otherwise this cast
        // fails.
        return (WindowsArchiveMedia) (super.getArchiveConfig());
    }

    /**
     * getProject and getArchiveConfig both return this same WindowsArchiveMedia object.
     */
    @Override
    public InstallerConfigBase getProject() {
        return getArchiveMedia();
    }

    @Override
    protected Bitness getBitness() {
        return WindowsInstallerBuilder.getBitness(getArchiveMedia().getArchitecture());
    }

    @Override
    public String getPathSeparator() {
        // Backslash separates path elements, as on Windows.
        return "\\";
    }

    @Override
    public String getClassPathSeparator() {
        // Semicolon separates class path entries, as on Windows.
        return ";";
    }

    @NotNull
    @Override
    public String getInstallerName() {
        return getArchiveMedia().getArchitecture().getWindowsName();
    }

    /**
     * Both linking and incremental builds are turned off for ZIP media.
     */
    @Override
    public boolean isLinkingEnabled() {
        return false;
    }

    @Override
    public boolean isIncrementalBuild() {
        return false;
    }

    @Override
    protected String getAddOpensOption() {
        // Appends an opening of the AWT Windows package to the base options.
        return super.getAddOpensOption() + " --add-opens java.desktop/sun.awt.windows=ALL-UNNAMED";
    }

    @Override
    protected ArchiveBuilder.EntryProcessor createContentFilter() throws BuildException {
        // Called from createArchiveWriter and again from writeJre, so entries before and after the
        // JRE get a processor from the same source.
        return WindowsInstallerBuilder.createSignCallback(this);
    }

    @Override
    protected void writeJre(ProgressRange progressRange) throws IOException, InterruptedException, BuildException {
        // The JRE is written without the archive options. The options are recreated afterwards for
        // later entries.
        getArchiveWriter().setEntryProcessor(null);
        super.writeJre(progressRange);
        getArchiveWriter().setEntryProcessor(createContentFilter());
    }

    @Override
    public AbstractMediaSet getArchiveConfig() {
        return getArchiveMedia();
    }
}
