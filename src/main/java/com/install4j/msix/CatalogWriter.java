/*
 * Builds the descriptive parts of an MSIX package and adds them to an ArchiveBuilder. It first
 * prepares tile assets from either the configured package icon or a bundled default image. It then
 * generates AppxManifest.xml from the MSIX settings and launchers, and adds the manifest, the
 * sorted asset files, an optional code integrity catalog and optional App Installer data as
 * entries. createManifest builds the Package element and hands per-launcher extensions to
 * createExtensions and createFileTypeAssociation, while addServices attaches every packaged
 * service to the first application only. Identity values come from MsixManifestHelper, so other
 * files can reproduce them exactly.
 */
package com.install4j.msix;

import com.welneria.internal.util.XmlFormats;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.windows.MsixCompiler;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher2.FileAssociation;
import com.install4j.config.launcher2.LauncherAssociation;
import com.install4j.config.launcher2.LauncherUrlHandler;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.config.launcher2.ServiceEntry;
import com.install4j.config.launcher2.StartAccount;
import com.install4j.launcher2.BuildException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.XMLOutputter;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the parts that describe an MSIX package before its files are finished: AppxManifest.xml,
 * the tile assets, the code integrity catalog if there is one and the App Installer data.
 */
public class CatalogWriter {

    /**
     * The default namespace of the manifest; the prefixed namespaces below are all declared on the
     * root element and listed as ignorable.
     */
    private static final Namespace FOUNDATION = Namespace.getNamespace("http://schemas.microsoft.com/appx/manifest/foundation/windows10");
    private static final Namespace UAP = Namespace.getNamespace("uap", "http://schemas.microsoft.com/appx/manifest/uap/windows10");
    private static final Namespace UAP3 = Namespace.getNamespace("uap3", "http://schemas.microsoft.com/appx/manifest/uap/windows10/3");
    private static final Namespace DESKTOP = Namespace.getNamespace("desktop", "http://schemas.microsoft.com/appx/manifest/desktop/windows10");
    private static final Namespace DESKTOP6 = Namespace.getNamespace("desktop6", "http://schemas.microsoft.com/appx/manifest/desktop/windows10/6");
    private static final Namespace RESCAP = Namespace.getNamespace("rescap", "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities");
    /**
     * The entry point used for every application, startup task and service, matching the
     * runFullTrust capability the manifest always declares.
     */
    private static final String ENTRY_POINT = "Windows.FullTrustApplication";
    private static final String ASSETS = "Assets";
    /**
     * A classpath resource that is copied into the output directory when no custom package icon is
     * configured.
     */
    private static final String STANDARD_ICON = "/com/install4j/images/install4j_256@n.png";

    private final MsixCompiler compiler;
    /**
     * When null, no AppxMetadata/CodeIntegrity.cat entry is added.
     */
    @Nullable
    private final File catalogFile;
    /**
     * Written unchanged as the Publisher attribute of the Identity element.
     */
    private final String publisherId;

    public CatalogWriter(MsixCompiler compiler, @Nullable File catalogFile, String publisherId) {
        this.compiler = compiler;
        this.catalogFile = catalogFile;
        this.publisherId = publisherId;
    }

    /**
     * Assets are generated before the manifest because createManifest checks assetsDir for the
     * optional square 310 logo file. Entries are then added in a fixed order: manifest, assets,
     * catalog, App Installer data.
     */
    public void write(ArchiveBuilder archive, int compressionLevel) throws IOException, BuildException, InterruptedException {
        MsixMedia settings = compiler.getMsixConfig();
        File dir = new File(compiler.getOutputDirectory(), "msix");
        File assetsDir = new File(dir, ASSETS);
        dir.mkdirs();
        // The level is set before any entry is added, so all entries written here use it.
        archive.setCompressionLevel(compressionLevel);

        List<Launcher2> launchers = compiler.getUnexcludedComponents();
        List<File> iconImages = new ArrayList<>();
        // A custom icon is used only when customization is on and a path is set; an empty path
        // falls back to the bundled icon. Only this branch asks AssetGenerator for a square 310
        // logo.
        if (settings.isCustomizePackageIcon() && !settings.getPackageIconImageFile().isEmpty()) {
            File packageIcon = compiler.getContext().resolveFile(settings.getPackageIconImageFile());
            iconImages.add(packageIcon);
            new AssetGenerator().writeSquare310Logo(packageIcon, assetsDir, "transparent");
        } else {
            File standardIcon = new File(dir, "standard_icon.png");
            try (InputStream in = CatalogWriter.class.getResourceAsStream(STANDARD_ICON)) {
                // REPLACE_EXISTING lets a repeated build in the same output directory overwrite
                // the earlier copy instead of failing.
                Files.copy(in, standardIcon.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            iconImages.add(standardIcon);
        }
        // Either branch leaves exactly one image in the list, and the tile assets referenced by
        // the manifest are generated from it.
        new AssetGenerator().writeAssets(null, iconImages, null, assetsDir);

        File manifestFile = new File(dir, "AppxManifest.xml");
        try (OutputStream out = new FileOutputStream(manifestFile)) {
            // The manifest is written to disk first, because the archive entry below refers to the
            // file rather than to the in-memory document.
            new XMLOutputter(XmlFormats.prettyFormat()).output(new Document(createManifest(settings, launchers, assetsDir)), out);
        }
        archive.addEntry(new ArchiveEntry2("AppxManifest.xml", manifestFile));
        // listFiles returns null when the directory does not exist or cannot be read, and then no
        // asset entries are added. Sorting makes the entry order independent of the file system's
        // listing order.
        File[] assetFiles = assetsDir.listFiles();
        if (assetFiles != null) {
            Arrays.sort(assetFiles);
            for (File file : assetFiles) {
                archive.addEntry(new ArchiveEntry2(ASSETS + "/" + file.getName(), file));
            }
        }
        if (catalogFile != null) {
            archive.addEntry(new ArchiveEntry2("AppxMetadata/CodeIntegrity.cat", catalogFile));
        }
        // The App Installer data is written and packaged only when a custom background color is
        // configured; otherwise the package has no such entry.
        if (settings.isCustomizeAppInstallerBackgroundColor()) {
            File uxFile = new File(dir, "MSIXAppInstallerData.xml");
            new AppInstallerUxManifest(settings.getAppInstallerBackgroundColor()).write(uxFile);
            archive.addEntry(new ArchiveEntry2(AppInstallerUxManifest.DATA_PATH, uxFile));
        }
    }

    private Element createManifest(MsixMedia settings, List<Launcher2> launchers, File assetsDir) throws IOException, BuildException {
        Install4JApplicationConfig project = compiler.getContext().getProjectConfig().getTemplates();
        Element root = new Element("Package", FOUNDATION);
        // Each prefixed namespace is declared once on the root, so child elements in these
        // namespaces serialize with their prefixes.
        for (Namespace namespace : new Namespace[] {UAP, UAP3, DESKTOP, DESKTOP6, RESCAP}) {
            root.addNamespaceDeclaration(namespace);
        }
        // These prefixes must match the ones declared just above.
        root.setAttribute("IgnorableNamespaces", "uap uap3 desktop desktop6 rescap");
        // Name, version and architecture come from MsixManifestHelper, so any other file that
        // needs the package identity gets identical values.
        root.addContent(new Element("Identity", FOUNDATION)
                .setAttribute("Name", MsixManifestHelper.getPackageName(settings, project))
                .setAttribute("Publisher", publisherId)
                .setAttribute("Version", MsixManifestHelper.getPackageVersion(settings, project))
                .setAttribute("ProcessorArchitecture", MsixManifestHelper.getProcessorArchitecture(settings.getArchitecture())));
        root.addContent(new Element("Properties", FOUNDATION)
                .addContent(new Element("DisplayName", FOUNDATION).setText(project.getName(true)))
                .addContent(new Element("PublisherDisplayName", FOUNDATION).setText(project.getPublisher(true)))
                .addContent(new Element("Logo", FOUNDATION).setText(ASSETS + "\\Square150x150Logo.png")));
        root.addContent(new Element("Dependencies", FOUNDATION).addContent(new Element("TargetDeviceFamily", FOUNDATION)
                .setAttribute("Name", "Windows.Desktop")
                .setAttribute("MinVersion", settings.getMinWindowsVersion())
                .setAttribute("MaxVersionTested", settings.getMaxWindowsVersionTested())));
        root.addContent(new Element("Resources", FOUNDATION).addContent(new Element("Resource", FOUNDATION).setAttribute("Language", "en-us")));

        Element applications = new Element("Applications", FOUNDATION);
        for (Launcher2 launcher : launchers) {
            String name = launcher.getExecutableSettings().getExecutableConfig().getExecutableName(true);
            // The Id is "App" plus the launcher id with all characters except ASCII letters and
            // digits removed, e.g. id "l-12" gives "Appl12".
            Element application = new Element("Application", FOUNDATION)
                    .setAttribute("Id", "App" + launcher.getId().replaceAll("[^A-Za-z0-9]", ""))
                    .setAttribute("Executable", getExecutablePath(launcher))
                    .setAttribute("EntryPoint", ENTRY_POINT);
            Element tile = new Element("DefaultTile", UAP).setAttribute("Wide310x150Logo", ASSETS + "\\Wide310x150Logo.png");
            // The square 310 attribute is set only when that file was actually generated, so the
            // manifest never refers to a missing asset.
            if (new File(assetsDir, AssetGenerator.SQUARE310_FILE_NAME).isFile()) {
                tile.setAttribute("Square310x310Logo", ASSETS + "\\Square310x310Logo.png");
            }
            application.addContent(new Element("VisualElements", UAP)
                    .setAttribute("DisplayName", name)
                    .setAttribute("Description", name)
                    .setAttribute("BackgroundColor", "transparent")
                    .setAttribute("Square150x150Logo", ASSETS + "\\Square150x150Logo.png")
                    .setAttribute("Square44x44Logo", ASSETS + "\\Square44x44Logo.png")
                    .addContent(tile));
            Element extensions = createExtensions(settings, launcher, name, assetsDir);
            // applications is empty only while the first launcher is handled, so services are
            // added once, to the first application's extensions.
            if (applications.getChildren().isEmpty()) {
                addServices(settings, extensions);
            }
            // An empty Extensions element is left out, which happens for a launcher with no
            // associations, alias, startup task or services.
            if (!extensions.getChildren().isEmpty()) {
                application.addContent(extensions);
            }
            applications.addContent(application);
        }
        root.addContent(applications);

        Element capabilities = new Element("Capabilities", FOUNDATION);
        capabilities.addContent(new Element("Capability", RESCAP).setAttribute("Name", "runFullTrust"));
        // packagedServices is declared when any service is configured, and localSystemServices
        // additionally when at least one service runs as LOCAL_SYSTEM. Both are derived from the
        // settings alone.
        if (!settings.getServices().isEmpty()) {
            capabilities.addContent(new Element("Capability", RESCAP).setAttribute("Name", "packagedServices"));
            if (settings.getServices().stream().anyMatch(service -> service.getStartAccount() == StartAccount.LOCAL_SYSTEM)) {
                capabilities.addContent(new Element("Capability", RESCAP).setAttribute("Name", "localSystemServices"));
            }
        }
        root.addContent(capabilities);
        return root;
    }

    private String getExecutablePath(Launcher2 launcher) throws IOException, BuildException {
        // Turns the relative executable path into Windows form and adds the suffix, e.g. "bin/app"
        // becomes "bin\app.exe".
        return ExecutableHelper.getExecutablePath(launcher, compiler).replace('/', '\\') + ".exe";
    }

    private Element createExtensions(MsixMedia settings, Launcher2 launcher, String name, File assetsDir) throws IOException, BuildException {
        Element extensions = new Element("Extensions", FOUNDATION);
        // Associations are tied to launchers by id, so each application gets only the associations
        // configured for it.
        for (LauncherAssociation association : settings.getAssociations()) {
            if (!association.getLauncherId().equals(launcher.getId())) {
                continue;
            }
            if (association instanceof FileAssociation fileAssociation) {
                extensions.addContent(createFileTypeAssociation(fileAssociation, assetsDir));
            } else if (association instanceof LauncherUrlHandler urlHandler) {
                // The pattern is checked here, and an invalid one throws BuildException and stops
                // the manifest from being built.
                MsixManifestHelper.AssociationKind kind = MsixManifestHelper.classifyAssociation(urlHandler.getExtension(true));
                // An https pattern becomes an app URI handler for its host, and any other valid
                // pattern becomes a protocol registration for its scheme.
                if (kind instanceof MsixManifestHelper.AssociationKind.WebLink webLink) {
                    extensions.addContent(new Element("Extension", UAP3).setAttribute("Category", "windows.appUriHandler")
                            .addContent(new Element("AppUriHandler", UAP3).addContent(new Element("Host", UAP3).setAttribute("Name", webLink.host()))));
                } else if (kind instanceof MsixManifestHelper.AssociationKind.Protocol protocol) {
                    extensions.addContent(new Element("Extension", UAP).setAttribute("Category", "windows.protocol")
                            .addContent(new Element("Protocol", UAP).setAttribute("Name", protocol.scheme())));
                }
            }
        }
        // The alias is the launcher's executable name plus ".exe", so the launcher can be started
        // by that name from a command line.
        if (settings.getPathAliases().contains(launcher.getId())) {
            extensions.addContent(new Element("Extension", UAP3).setAttribute("Category", "windows.appExecutionAlias")
                    .addContent(new Element("AppExecutionAlias", UAP3)
                            .addContent(new Element("ExecutionAlias", DESKTOP).setAttribute("Alias", name + ".exe"))));
        }
        // Only the launcher whose id equals the configured startup launcher id gets a startup
        // task. Its TaskId strips the id in the same way as the application Id.
        if (settings.getStartupLauncherId().equals(launcher.getId())) {
            extensions.addContent(new Element("Extension", DESKTOP).setAttribute("Category", "windows.startupTask")
                    .setAttribute("Executable", getExecutablePath(launcher))
                    .setAttribute("EntryPoint", ENTRY_POINT)
                    .addContent(new Element("StartupTask", DESKTOP)
                            .setAttribute("TaskId", "StartupTask" + launcher.getId().replaceAll("[^A-Za-z0-9]", ""))
                            .setAttribute("Enabled", "true")
                            .setAttribute("DisplayName", name)));
        }
        return extensions;
    }

    /**
     * The file is passed after the additional parameters. A customized icon is rendered into the
     * assets under the name of the first extension.
     */
    private Element createFileTypeAssociation(FileAssociation association, File assetsDir) throws IOException {
        // Extensions are comma separated, e.g. "TXT, Log" gives the type name "txt" and the file
        // types ".txt" and ".log".
        String[] fileExtensions = association.getExtension(true).split(",");
        // The association name comes from the first extension alone, lowercased and reduced to
        // a-z, 0-9, dot and dash. It also names the generated logo file.
        String typeName = fileExtensions[0].trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.-]", "");
        Element fileType = new Element("FileTypeAssociation", UAP3).setAttribute("Name", typeName)
                .setAttribute("Parameters", (association.getAdditionalParameters(true) + " \"%1\"").trim());
        if (!association.getDescription(true).isEmpty()) {
            fileType.addContent(new Element("DisplayName", UAP).setText(association.getDescription(true)));
        }
        if (association.isCustomizeIcon()) {
            List<File> images = association.getIconImageFiles().stream().map(path -> compiler.getContext().resolveFile(path)).toList();
            // The Logo element is added only when writePngIcons reports that it wrote the icon, so
            // the manifest never points at a missing asset.
            if (new AssetGenerator().writePngIcons(images, assetsDir, "FileType." + typeName)) {
                fileType.addContent(new Element("Logo", UAP).setText(ASSETS + "\\FileType." + typeName + ".png"));
            }
        }
        if (association.isOpenIsSafe()) {
            fileType.addContent(new Element("EditFlags", UAP).setAttribute("OpenIsSafe", "true"));
        }
        Element supportedTypes = new Element("SupportedFileTypes", UAP);
        for (String fileExtension : fileExtensions) {
            Element type = new Element("FileType", UAP).setText("." + fileExtension.trim().toLowerCase(Locale.ROOT));
            // The same MIME type, if configured, is attached to every extension of the
            // association.
            if (!association.getMimeType(true).isEmpty()) {
                type.setAttribute("ContentType", association.getMimeType(true));
            }
            supportedTypes.addContent(type);
        }
        fileType.addContent(supportedTypes);
        // The association is wrapped in its own Extension element, so a launcher with several
        // associations gets one extension for each.
        return new Element("Extension", UAP3).setAttribute("Category", "windows.fileTypeAssociation").addContent(fileType);
    }

    /**
     * Services are registered with the first application; their launchers are not applications
     * themselves.
     */
    private void addServices(MsixMedia settings, Element extensions) throws IOException, BuildException {
        // Each service is matched to compiled launchers by id. A service whose launcher is not
        // among them produces no element, and a launcher named by several services gets one
        // element for each. The service name is that launcher's executable name.
        for (ServiceEntry service : settings.getServices()) {
            for (Launcher2 launcher : compiler.getCompiledLaunchers()) {
                if (!launcher.getId().equals(service.getLauncherId())) {
                    continue;
                }
                Element serviceElement = new Element("Service", DESKTOP6)
                        .setAttribute("Name", launcher.getExecutableSettings().getExecutableConfig().getExecutableName(true))
                        .setAttribute("StartupType", service.getStartupType().getXMLValue())
                        .setAttribute("StartAccount", service.getStartAccount().getXMLValue());
                // The Dependencies element is added only when dependencies exist, so a service
                // without them has no empty element.
                if (!service.getDependencies().isEmpty()) {
                    Element dependencies = new Element("Dependencies", DESKTOP6);
                    for (String dependency : service.getDependencies()) {
                        dependencies.addContent(new Element("DependentService", DESKTOP6).setAttribute("Name", dependency));
                    }
                    serviceElement.addContent(dependencies);
                }
                extensions.addContent(new Element("Extension", DESKTOP6).setAttribute("Category", "windows.service")
                        .setAttribute("Executable", getExecutablePath(launcher))
                        .setAttribute("EntryPoint", ENTRY_POINT)
                        .addContent(serviceElement));
            }
        }
    }
}
