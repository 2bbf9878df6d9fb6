/*
 * Builds a Windows MSIX package on top of the MediaCompiler pipeline. It supplies an MsixArchive
 * whose entries pass through a signing callback, compiles launchers with the package root as
 * fallback working directory, and in beforeWrite adds a code integrity catalog through
 * CatalogWriter. The callable from writeMediaFile runs the base build, then signs the finished
 * package, then writes the optional App Installer file and web link JSON. resolvePublisherId feeds
 * the catalog, the App Installer file and the web link package family name, choosing the Store
 * publisher ID for Store builds or the signing certificate subject otherwise; Store builds are
 * also validated and left unsigned.
 */
package com.install4j.compiler.windows;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.formats.MsixArchive;
import com.install4j.security.CertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.codesigning.AppxSigner;
import com.install4j.compiler.BuildType;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaFileCallable;
import com.install4j.compiler.MediaCompiler;
import com.install4j.compiler.build.SigningPlatform;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.compiler.params.WindowsParamsFileBuilder;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.AbstractMediaSet;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.launcher2.LauncherUrlHandler;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.launcher2.BuildException;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.msix.AppInstallerManifest;
import com.install4j.msix.CatalogWriter;
import com.install4j.msix.DistinguishedNameFormatter;
import com.install4j.msix.MsixManifestHelper;
import com.install4j.msix.NameHasher;
import com.install4j.msix.SignatureBuilder;
import com.install4j.runtime.beans.applications.ApplicationWithPath;
import com.install4j.runtime.installer.config.Bitness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public class MsixCompiler extends MediaCompiler {

    /**
     * Publisher distinguished name used when no Windows signing key is configured.
     */
    private static final String UNSIGNED_PUBLISHER_ID = "CN=Unsigned, OID.2.25.311729368913984317654407730594956997722=1";

    public MsixCompiler(InstallerConfigBase configBase, MediaBuilder context) {
        super(configBase, context, '/');
    }

    public MsixMedia getMsixConfig() {
        // Calls super explicitly because this class overrides getArchiveConfig to return
        // getMsixConfig, so an unqualified call would recurse without end; the cast assumes the
        // configured media is an MsixMedia.
        return (MsixMedia) (super.getArchiveConfig());
    }

    @Override
    protected String getFallbackName() {
        // For a media file name of MyApp this yields MyApp.msix.
        return getMediaFileName() + ".msix";
    }

    /**
     * The files sit at the root of the package, where the paths of the manifest point; Windows
     * chooses the installation directory.
     */
    @Override
    protected String getInstallBase() {
        return "";
    }

    @Override
    protected MediaFileCallable writeMediaFile(ProgressRange progressRange, List<String> launcherFiles, File outputDir, Set<String> excludedLaunchers, Map<String, String> skippedLaunchers) throws BuildException, IOException, InterruptedException {
        MediaFileCallable writeMediaFile = super.writeMediaFile(progressRange, launcherFiles, outputDir, excludedLaunchers, skippedLaunchers);
        // The returned callable does the work only when invoked: the base callable writes the
        // package, signing is then applied to that file, and the App Installer and web link files
        // follow; signPackage returning early for Store builds or a missing key does not stop
        // them.
        return () -> {
            File packageFile = writeMediaFile.call();
            signPackage(packageFile);
            writeAppInstallerFile(packageFile, outputDir);
            writeWebLinkFile(outputDir);
            return packageFile;
        };
    }

    /**
     * Writes {@code windows-app-web-link.json} to the output directory when a web link
     * association is configured. Skipped for dry runs and test installers.
     */
    private void writeWebLinkFile(File outputDir) throws BuildException, IOException {
        BuildType buildType = getContext().getBuildOptions().getBuildType();
        if (buildType == BuildType.DRY_RUN || buildType == BuildType.TEST_INSTALLER) {
            return;
        }
        // Only URL handler associations whose extension classifies as a web link count; a
        // BuildException while classifying one counts as no match instead of failing the build.
        boolean hasUrlAssociation = getMsixConfig().getAssociations().stream().anyMatch(association -> {
            try {
                return (association instanceof LauncherUrlHandler urlHandler) && (MsixManifestHelper.classifyAssociation(urlHandler.getExtension(true)) instanceof MsixManifestHelper.AssociationKind.WebLink);
            } catch (BuildException e) {
                return false;
            }
        });
        if (!hasUrlAssociation) {
            return;
        }
        // The package family name is the package name passed through NameHasher.suffixWithHash
        // with the resolved publisher, so it follows the same publisher choice as the catalog and
        // the App Installer file.
        String packageFamilyName = NameHasher.suffixWithHash(MsixManifestHelper.getPackageName(getMsixConfig(), getContext().getProjectConfig().getTemplates()), resolvePublisherId());
        // Produces a two-space indented object whose paths array holds a single wildcard entry.
        String json = new JSONObject()
                .put("packageFamilyName", packageFamilyName)
                .put("paths", new JSONArray().put("*"))
                .toString(2);
        File webLinkFile = new File(outputDir, "windows-app-web-link.json");
        Files.writeString(webLinkFile.toPath(), json, StandardCharsets.UTF_8);
        // The file is only written locally; the log tells the user where it must be served from.
        getLogger().info("Deploy " + webLinkFile.getName() + " to /.well-known/" + webLinkFile.getName() + " on your server.");
    }

    /**
     * Writes an App Installer file next to the package when an App Installer URL is
     * configured. The file is named after the last path segment of that URL.
     * Skipped for dry runs and test installers.
     */
    private void writeAppInstallerFile(File packageFile, File outputDir) throws BuildException {
        String msixHostedUrl = getMsixConfig().getAppInstallerUrl(true);
        // A null or empty URL means no App Installer file is wanted, so this check runs before the
        // build type is read.
        if (msixHostedUrl == null || msixHostedUrl.isEmpty()) {
            return;
        }
        BuildType buildType = getContext().getBuildOptions().getBuildType();
        if (buildType == BuildType.DRY_RUN || buildType == BuildType.TEST_INSTALLER) {
            return;
        }
        String fileName;
        try {
            // Takes the text after the last slash of the URL path: a path of
            // /apps/MyApp.appinstaller gives MyApp.appinstaller, while a path ending in a slash
            // gives an empty name that the check below rejects. URI.create reports bad syntax as
            // IllegalArgumentException, which is turned here into a BuildException.
            String rawPath = URI.create(msixHostedUrl).getPath();
            fileName = rawPath.substring(rawPath.lastIndexOf('/') + 1);
        } catch (IllegalArgumentException e) {
            throw new BuildException("Malformed App Installer URL '" + msixHostedUrl + "': " + e.getMessage());
        }
        if (fileName.isEmpty()) {
            throw new BuildException("App Installer URL '" + msixHostedUrl + "' has no filename component.");
        }
        File appInstallerFile = new File(outputDir, fileName);
        try {
            // The manifest receives the package by file name only, not by path, along with the
            // same publisher as the catalog.
            new AppInstallerManifest(getMsixConfig(), getContext().getProjectConfig().getTemplates(), resolvePublisherId(), packageFile.getName()).write(appInstallerFile);
        } catch (IOException e) {
            throw new BuildException(e);
        }
        getLogger().info("Wrote App Installer file " + appInstallerFile.getName() + " for hosted updates");
    }


    @Override
    protected ArchiveBuilder createArchiveWriter(OutputStream outputStream, ProgressRange progressRange) throws IOException, BuildException {
        // Installs the signing callback from createContentFilter on the new archive, so entries
        // added later pass through it until writeJre swaps it out.
        MsixArchive msixArchive = new MsixArchive(outputStream, getContext(), getLogger(), progressRange);
        msixArchive.setEntryProcessor(createContentFilter());
        return msixArchive;
    }

    @Override
    protected void compileLauncher(Launcher2 launcher, ProgressRange progressRange, List<String> compilingInstallers, Map<String, String> identifiers) throws BuildException, InterruptedException, IOException {
        ExecutableConfig executableConfig = launcher.getExecutableSettings().getExecutableConfig();
        String originalWorkingDirectory = executableConfig.getWorkingDirectory(false);
        boolean originalChangeWorkingDirectory = executableConfig.isChangeWorkingDirectory();
        try {
            // Use the package root as working directory unless one is configured;
            // the original settings are restored afterwards.
            if (!originalChangeWorkingDirectory || originalWorkingDirectory == null || originalWorkingDirectory.isEmpty()) {
                // Both settings are forced together: with directory changing off, a configured
                // directory is replaced by "." as well.
                executableConfig.setChangeWorkingDirectory(true);
                executableConfig.setWorkingDirectory(".");
            }
            WindowsInstallerBuilder.buildLauncher(launcher, progressRange, this, getMsixConfig(), compilingInstallers);
        } finally {
            // Runs in finally so the launcher's configuration is put back even when buildLauncher
            // throws.
            executableConfig.setChangeWorkingDirectory(originalChangeWorkingDirectory);
            executableConfig.setWorkingDirectory(originalWorkingDirectory);
        }
    }

    @Override
    public String getTypeName() {
        // Derives the type name from the MSIX architecture, as getBitness and getInstallerName
        // also do.
        return WindowsInstallerBuilder.getPlatformName(getMsixConfig().getArchitecture());
    }

    @Override
    protected ParamsFileBuilder createMediaBuilder() throws BuildException {
        return new WindowsParamsFileBuilder(this);
    }

    @Override
    protected void initLanguage() throws IOException, InterruptedException {
        for (WindowsInstallerBuilder.NamedFile file : WindowsInstallerBuilder.getLibraryFiles(getMsixConfig().getArchitecture())) {
            // Each library file for the package architecture is added under .install4j/ in the
            // archive, taking its archive name from the NamedFile and its content from the backing
            // file.
            getArchiveWriter().addEntry(new ArchiveEntry2(resolvePath(".install4j/" + file.getName()), file.getFile()));
        }
    }


    @Override
    public String getExecutableFileName(String baseName) {
        // For a base name of launcher this gives launcher.exe.
        return baseName + ".exe";
    }

    @Override
    protected Launcher2 createApplicationLauncher(ApplicationConfig application) throws IOException {
        Launcher2 launcher = super.createApplicationLauncher(application);
        // After the generic launcher is built, the Windows builder applies its custom-application
        // settings to it before it is returned.
        WindowsInstallerBuilder.configureCustomApplication(getContext(), application, launcher);
        return launcher;
    }

    @Override
    @NotNull
    protected ExecutableMode getExecutableMode(ApplicationWithPath applicationWithPath) {
        return WindowsInstallerBuilder.getWindowsExecutableType(applicationWithPath);
    }

    @Override
    protected Bitness getBitness() {
        return WindowsInstallerBuilder.getBitness(getMsixConfig().getArchitecture());
    }

    @Override
    public String getPathSeparator() {
        return "\\";
    }

    @Override
    public String getClassPathSeparator() {
        return ";";
    }

    @NotNull
    @Override
    public String getInstallerName() {
        return getMsixConfig().getArchitecture().getWindowsName();
    }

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
        // Appends an extra opens flag for the Windows AWT package to whatever options the base
        // class produces.
        return super.getAddOpensOption() + " --add-opens java.desktop/sun.awt.windows=ALL-UNNAMED";
    }

    @Override
    protected ArchiveBuilder.EntryProcessor createContentFilter() throws BuildException {
        // Used both when the archive is created and when writeJre restores filtering.
        return WindowsInstallerBuilder.createSignCallback(this);
    }

    @Override
    protected void writeJre(ProgressRange progressRange) throws IOException, InterruptedException, BuildException {
        // Clears the entry processor so the JRE's files are written without passing through the
        // signing callback, then installs a new one for the entries that follow.
        getArchiveWriter().setEntryProcessor(null);
        super.writeJre(progressRange);
        getArchiveWriter().setEntryProcessor(createContentFilter());
    }

    @Override
    protected void beforeWrite() throws IOException, BuildException, InterruptedException {
        // The catalog file is null when no key is needed or available, and is handed to
        // CatalogWriter with the same publisher used for the App Installer and web link files.
        new CatalogWriter(this, createCodeIntegrityCatalog(), resolvePublisherId()).write(getArchiveWriter(), getCompressionLevel());
    }

    /**
     * The compiled and deferred launchers, without services and without launchers
     * that overwrite existing files.
     */
    public List<Launcher2> getUnexcludedComponents() throws IOException {
        // Compiled launchers come before deferred ones in the result; Stream.toList returns an
        // unmodifiable list.
        return Stream.concat(getCompiledLaunchers().stream(), getDeferredLaunchers().stream())
                .filter((l) -> (l.getExecutableSettings().getExecutableConfig().getExecutableMode() != ExecutableMode.SERVICE))
                .filter((l) -> (!l.isOverwriteExisting()))
                .toList();
    }

    @Override
    public void validate() throws BuildException, IOException {
        super.validate();
        // Publisher and version checks apply to Store builds only; other builds take their
        // publisher from the signing key instead.
        if (getMsixConfig().isCreateForStore()) {
            validatePublisherId();
            validatePackageVersion();
        }
    }

    private void validatePublisherId() throws BuildException {
        // Read with true, the same argument resolvePublisherId uses, so the value checked here is
        // the one later used as publisher.
        String publisherId = getMsixConfig().getStorePublisherId(true);
        if (publisherId == null || publisherId.isEmpty()) {
            throw new BuildException("\"Create MSIX for store submission\" is enabled but no Microsoft Store publisher ID is configured. Enter the Package/Identity/Publisher value assigned by Partner Center, e.g. CN=ABCDEF12-3456-7890-ABCD-EF1234567890.");
        }
        if (!publisherId.startsWith("CN=")) {
            throw new BuildException("The Microsoft Store publisher ID \"" + publisherId + "\" is not valid: it must be the Package/Identity/Publisher value assigned by Partner Center and start with \"CN=\", e.g. CN=ABCDEF12-3456-7890-ABCD-EF1234567890.");
        }
    }

    /**
     * For Store builds the fourth (revision) component of the package version must be 0.
     * A version with fewer than four components passes.
     */
    private void validatePackageVersion() throws BuildException {
        String version = MsixManifestHelper.getPackageVersion(getMsixConfig(), getContext().getProjectConfig().getTemplates());
        String[] components = version.split("\\.");
        String revision = components.length >= 4 ? components[3] : "0";
        if (!revision.equals("0")) {
            String suggested = components[0] + "." + components[1] + "." + components[2] + ".0";
            throw new BuildException("The MSIX package version \"" + version + "\" is not valid for Microsoft Store submission: the revision (fourth) component is reserved for the Store and must be 0. Use \"" + suggested + "\" instead, or clear the custom package version to derive it from the project version.");
        }
    }

    /**
     * The publisher distinguished name: the store publisher ID for Store builds, otherwise
     * the formatted subject of the signing certificate, or {@link #UNSIGNED_PUBLISHER_ID}
     * when no signing key is configured.
     */
    private String resolvePublisherId() throws BuildException {
        if (getMsixConfig().isCreateForStore()) {
            // For Store builds the configured ID is returned as is, without consulting any signing
            // key; validatePublisherId is what requires it to start with CN=.
            return getMsixConfig().getStorePublisherId(true);
        }
        CertificateChain certificateChain = getContext().getSigningKey(SigningPlatform.WINDOWS, getLogger());
        if (certificateChain == null) {
            return UNSIGNED_PUBLISHER_ID;
        }
        try {
            // Uses the first certificate of the chain, formatted as a distinguished name; read or
            // parse failures become BuildException.
            return DistinguishedNameFormatter.formatSubject((X509Certificate) certificateChain.getCertificates().getFirst());
        } catch (IOException | CertificateException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Whether the package is not built for the Store and a Windows signing key source is available.
     */
    public boolean needsSigningKey() {
        return !getMsixConfig().isCreateForStore() && getContext().isKeySourceAvailable(SigningPlatform.WINDOWS);
    }

    /**
     * Creates a signed {@code CodeIntegrity.cat} in the output directory. Returns
     * {@code null} when no signing key is needed or configured.
     */
    @Nullable
    private File createCodeIntegrityCatalog() throws IOException, BuildException {
        // Skips Store builds and builds without a key source before looking up a key.
        if (!(needsSigningKey())) {
            return null;
        }
        try {
            CertificateChain certificateChain = getContext().getSigningKey(SigningPlatform.WINDOWS, getLogger());
            // A key source may exist yet return no chain, which also yields no catalog.
            if (certificateChain == null) {
                return null;
            }
            // Signed with the same digest, commercial-signing and allow-all-certificates settings
            // that signPackage passes to AppxSigner.
            byte[] catalog = new SignatureBuilder(certificateChain, WindowsInstallerBuilder.getDigestAlgorithm(getContext()), WindowsInstallerBuilder.isCommercialSigning(getContext()), getLogger(), WindowsInstallerBuilder.isAllowAllCertificates(getContext())).sign();
            // Written into the output directory, replacing any earlier CodeIntegrity.cat there.
            File catalogFile = new File(getOutputDirectory(), "CodeIntegrity.cat");
            try (FileOutputStream fos = new FileOutputStream(catalogFile)) {
                fos.write(catalog);
            }
            return catalogFile;
        } catch (Pkcs11Exception e) {
            throw new BuildException(e);
        }
    }

    /**
     * Signs the finished package. Store builds stay unsigned, and signing is skipped
     * with a warning when no Windows signing key is configured.
     */
    private void signPackage(File packageFile) throws BuildException {
        if (getMsixConfig().isCreateForStore()) {
            // Returns before any key lookup, so a configured signing key is ignored for Store
            // packages.
            getLogger().info("Building unsigned MSIX for Microsoft Store submission.");
            return;
        }
        try {
            CertificateChain certificateChain = getContext().getSigningKey(SigningPlatform.WINDOWS, getLogger());
            if (certificateChain == null) {
                getLogger().warning("Skipping MSIX signing (no Windows code-signing key configured). The package will not install until signed.", "msixSigning");
                return;
            }
            getLogger().info("Signing MSIX");
            // Unlike the catalog signature, the package signature also gets a timestamp service
            // from the build context.
            new AppxSigner(certificateChain, WindowsInstallerBuilder.getDigestAlgorithm(getContext()), WindowsInstallerBuilder.isCommercialSigning(getContext()), WindowsInstallerBuilder.createTimestampService(getContext()), getLogger(), WindowsInstallerBuilder.isAllowAllCertificates(getContext())).sign(packageFile);
        } catch (Pkcs11Exception | IOException e) {
            throw new BuildException(e);
        }
    }

    @Override
    public AbstractMediaSet getArchiveConfig() {
        // Both this and getProject return the MSIX config, which getMsixConfig reads from the
        // superclass version of this method.
        return getMsixConfig();
    }

    @Override
    public InstallerConfigBase getProject() {
        return getMsixConfig();
    }
}
