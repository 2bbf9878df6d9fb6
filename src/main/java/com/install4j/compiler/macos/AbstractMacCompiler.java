/*
 * Builds a macOS installer archive, choosing from the configured archive type among a
 * gzip-compressed tar writer, a pkg writer for App Store media, and a DMG writer, and installs an
 * entry processor that signs binaries as entries pass through. The base class's build steps call
 * back into the overrides here. initLanguage writes the top-level files, the macOS root and the
 * library files under a default-binary signing processor. writeJre swaps in the bundle helper's
 * processor while the JRE is written, then restores the content filter and finishes the bundle.
 * Several members share state: the excluded-file set read by the content filter, the signing flag
 * set in buildInstaller and read by isCompressed, and the team id kept in digest when a signer
 * exists.
 */
package com.install4j.compiler.macos;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.ProgressRange;
import com.install4j.ArchiveInputFilter;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveOptions;
import com.install4j.archive.diskimage.DiskImageSigner;
import com.install4j.archive.diskimage.compression.Compression;
import com.install4j.archive.diskimage.dmg.DmgBuilder;
import com.install4j.archive.pkg.PkgBuilder;
import com.install4j.archive.tar.TarArchive;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.codesign.AppleCertificateKind;
import com.install4j.codesign.CodeSigner2;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.launcher2.BuildException;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.compiler.MediaFileCallable;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaCompiler;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.build.LauncherGenerator;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.AbstractMediaSet;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.macos.ArchiveType;
import com.install4j.config.macos.MacosArchitecture;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.config.macos.MacosMediaBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMacCompiler extends MediaCompiler implements MacCompilerContext {
    /**
     * Path prefix handed to the bundle helper; the DMG compiler in this package passes an empty
     * prefix instead.
     */
    protected static final String JRE_BUNDLE_PREFIX = "jre.bundle/";

    /**
     * Guards the one-time copy of localized resources, so only the first GUI launcher seen by
     * prepareLauncher triggers it.
     */
    private boolean installerCopied = false;

    /**
     * Canonical files kept out of signing; filled by addExcludedFile and read each time
     * createContentFilter builds its excluded-file filter.
     */
    private final Set<File> excludedFiles = new HashSet<>();
    /**
     * Recomputed at the start of each buildInstaller call; while false, isCompressed returns false
     * whatever the media config says.
     */
    private boolean signingEnabled = true;
    /**
     * Team id of the signer used for the archive, set in createArchiveWriter and null when no
     * signer was created; getProductId returns it.
     */
    protected String digest;

    protected final MacBundleHelper bundleHelper = new MacBundleHelper(this, JRE_BUNDLE_PREFIX);

    public AbstractMacCompiler(MacosMediaBase mediaConfig, MediaBuilder mediaBuilder) {
        super(mediaConfig, mediaBuilder, '/');
    }

    public MacosMediaBase getUnexcludedComponents() {
        // getArchiveConfig, getProject and getInstallerConfig all return the config through this
        // cast.
        return (MacosMediaBase)super.getArchiveConfig();
    }

    @Override
    protected ArchiveBuilder createArchiveWriter(OutputStream outputStream, ProgressRange progressRange) throws IOException, BuildException {
        MacosMediaBase mediaConfig = getUnexcludedComponents();
        ArchiveBuilder archiveBuilder;
        // TGZ: a gzip stream over a buffered stream, wrapped in a tar writer.
        if (mediaConfig.getArchiveType() == ArchiveType.TGZ) {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(outputStream));

            archiveBuilder = new TarArchive(gzipOutputStream, progressRange, getContext(), getLogger(), isLargeTarFailureEnabled());
        } else {
            // APPSTORE media yields a pkg unless the context property "forceDmg" is true, in which
            // case it falls through to the DMG branch like every other type.
            if (mediaConfig.getArchiveType() == ArchiveType.APPSTORE && !getContext().getBooleanProperty("forceDmg", false)) {
                // The installer signing key may be null; the pkg is then built with a null signer
                // and digest is left unchanged.
                SigningKeyHolder signingKey = getContext().getNotarizer(AppleCertificateKind.THIRD_PARTY_MAC_DEVELOPER_INSTALLER, getLogger());
                try {
                    // Digest algorithm named by the extension variable "macPkgDigest", defaulting
                    // to the SHA2 name when the variable is unset.
                    DigestType digestType = DigestType.fromName(getContext().getExtensionVariable("macPkgDigest", DigestType.SHA2.getName()));
                    CodeSigner2 signer = null;
                    if (signingKey != null) {
                        signer = new CodeSigner2(signingKey, digestType, MacosCompiler.createTimestampService(getContext()), MacosCompiler.getTeamId(getContext()), getLogger());
                        digest = signer.getTeamId();
                    }
                    archiveBuilder = new PkgBuilder(new BufferedOutputStream(outputStream), getOutputDirectory(), getMediaFileName(), getProjectConfig().getTemplates().getApplicationId(true), getProductName(), MacOsBundleBuilder.getMinSystemVersion(getContext()), signer, digestType, progressRange, getContext(), getLogger());
                } catch (Pkcs11Exception e) {
                    throw new BuildException(e);
                }
            } else {
                // The signer is built from the notarize result and may be null, which keeps the
                // DMG unsigned.
                DiskImageSigner archiveSigner = MacosCompiler.createDmgSigner(getContext().notarize(mediaConfig, getLogger()), getMediaFileName(), this);
                // Compression level 0 selects no compression; any other level selects ZLIB.
                archiveBuilder = new DmgBuilder(new BufferedOutputStream(outputStream),
                        mediaConfig.getVolumeName(true), MacosCompiler.getVolumeId((MacCompilerContext)this), MacosCompiler.usePartitionMap(getContext()),
                        getCompressionLevel() == 0 ? Compression.NONE : Compression.ZLIB,
                        progressRange, getContext(), getLogger(), archiveSigner);
                // Cleared to null when no DMG signer exists, so getProductId reflects only this
                // archive.
                digest = archiveSigner == null ? null : archiveSigner.getTeamId();
            }
        }
        // All three writers get the same content filter, so every later entry passes through
        // binary signing unless a step swaps the processor.
        archiveBuilder.setEntryProcessor(createContentFilter());
        return archiveBuilder;
    }

    @Override
    public MediaFileCallable buildInstaller(File buildDir, Set<String> precompiledFiles, ProgressRange progressRange) throws BuildException, InterruptedException, IOException {
        // Set before delegating so that isCompressed reflects whether notarization is prepared in
        // this build's context.
        signingEnabled = MacosCompiler.isNotarizationPrepared(getContext());
        return super.buildInstaller(buildDir, precompiledFiles, progressRange);
    }

    @Override
    protected ArchiveBuilder.EntryProcessor createContentFilter() throws BuildException {
        // Built fresh on each call, so files added to excludedFiles before the call are honored;
        // include and exclude filters are evaluated relative to the install base.
        return MacosCompiler.signBinaries(this, MacosCompiler.createIncludedFileFilter(getContext(), getInstallBase()), MacosCompiler.createExcludedFileFilter(getContext(), getInstallBase(), excludedFiles));
    }

    protected ArchiveBuilder.EntryProcessor writeExternalFiles() throws BuildException, IOException {
        // Processor installed only while writeJre writes the JRE.
        return bundleHelper.createEntryProcessor();
    }

    private ArchiveBuilder.EntryProcessor getBundleSettings() throws BuildException {
        // Used only inside initLanguage for the macOS root and library files.
        return MacosCompiler.signDefaultBinaries(this);
    }

    protected void addExcludedFile(@NotNull File file) {
        // Canonicalizing makes two spellings of the same path collapse into one set entry and
        // match the filter.
        excludedFiles.add(FileUtil.getCanonicalFile(file));
    }

    @Override
    protected void prepareLauncher(Launcher2 launcher) throws IOException {
        // Only the first GUI launcher copies resources; later GUI launchers and non-GUI launchers
        // do nothing here.
        if (launcher.getExecutableSettings().getExecutableConfig().getMode() == ExecutableMode.GUI && !installerCopied) {
            installerCopied = true;
            MacOsBundleBuilder.copyLocalizedResources(getFileStore().getOrCreateDirectory(".install4j"), getProjectConfig().getTemplates().getLanguageSettings(), getContext().hasCustomActions(), getOutputDirectory());
        }
    }

    @Override
    protected void initLanguage() throws BuildException, IOException, InterruptedException {
        // The trailing false is passed where the DMG compiler passes true.
        MacosCompiler.addTopLevelFiles(getUnexcludedComponents().getTopLevelFiles(), this, getArchiveWriter(), getUnexcludedComponents().getArchiveType(), false);
        getArchiveWriter().setEntryProcessor(getBundleSettings());
        File macosRoot = MacosCompiler.getMacosRoot();
        // 0700 | 0111 gives 0711: the owner can read, write and execute, while group and others
        // can only execute.
        addFileEntry(macosRoot, 0700 | 0111);
        for (File file : MacosCompiler.getMacLibraryFiles()) {
            addFileEntry(file, 0644);
        }
        getArchiveWriter().setEntryProcessor(createContentFilter());
    }

    @Override
    protected ArchiveOptions.PostProcessor createPostProcessor() {
        return bundleHelper.createPostProcessor();
    }

    @Override
    protected void writeJre(ProgressRange progressRange) throws IOException, InterruptedException, BuildException {
        // The order matters: JRE entries go through the bundle helper's processor, the content
        // filter comes back for later entries, and the bundle is finished only after the JRE is
        // written.
        getArchiveWriter().setEntryProcessor(writeExternalFiles());
        super.writeJre(progressRange);
        getArchiveWriter().setEntryProcessor(createContentFilter());
        finishBundle();
    }

    protected void finishBundle() throws BuildException, InterruptedException, IOException {
        // Finishes the helper's bundle, using the JRE directory as its location.
        bundleHelper.finish(getArchiveWriter(), getJreDir());
    }

    @Override
    protected String getFallbackName() {
        // Joins the media file name, a dot and the archive type's own file extension.
        return getMediaFileName() + "." + getUnexcludedComponents().getArchiveType().getFileExtension();
    }

    @Override
    public String getTypeName() {
        return "macos";
    }

    @Override
    protected ArchiveOptions.EntryFilter createJreFilter(ArchiveInputFilter archiveInputFilter) throws BuildException {
        // Keeps the base JRE filter and lets the bundle helper wrap it.
        return bundleHelper.wrapJreFilter(super.createJreFilter(archiveInputFilter));
    }

    @Override
    protected void addBundleFile(File file) throws IOException, BuildException {
        bundleHelper.addFile(file);
    }

    @Override
    protected int getJreHeapSize() {
        return 416;
    }

    @Override
    protected void prepareLaunchers(List<Launcher2> launchers) throws IOException, BuildException {
        // Stores the launcher generator in the inherited customLauncherFiles field.
        customLauncherFiles = new LauncherGenerator(this, launchers);
    }

    @NotNull
    @Override
    public String getInstallerName() {
        return getBundleConfig().getBinaryName();
    }

    @Override
    public boolean isCompressed() {
        // True only when signing is enabled for this build and the media config reports support
        // for the current context.
        return signingEnabled && getUnexcludedComponents().isSupportedBy(getContext());
    }

    @Nullable
    @Override
    public String getProductId() {
        return digest;
    }

    @NotNull
    @Override
    public MacosArchitecture getBundleConfig() {
        // Resolved each call by MacosCompiler; getInstallerName takes its binary name.
        return MacosCompiler.getArchitecture(this);
    }

    @NotNull
    @Override
    public MediaSetCompiler getCompilerConfig() {
        return this;
    }

    @Override
    public AbstractMediaSet getArchiveConfig() {
        return getUnexcludedComponents();
    }

    @Override
    public InstallerConfigBase getProject() {
        return getUnexcludedComponents();
    }

    @Override
    public MacosCommonConfig getInstallerConfig() {
        return getUnexcludedComponents();
    }
}
