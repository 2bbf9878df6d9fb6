/*
 * Builds an AppInstaller XML document in memory with JDOM and writes it to one file,
 * pretty-printed as UTF-8. The constructor only stores its four inputs. write reads everything
 * else from the MsixMedia settings and from MsixManifestHelper. The same package version goes on
 * both the root element and MainPackage. The root Uri also serves as the base against which the
 * MainPackage Uri is resolved. UpdateSettings always holds OnLaunch, and its other children are
 * added only when their setting is enabled.
 */
package com.install4j.msix;

import com.welneria.internal.util.XmlFormats;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.launcher2.MsixMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Serializes an AppInstaller XML file that describes the main MSIX package and its update
 * settings. The generated XML follows the 2018 AppInstaller schema.
 */
public class AppInstallerManifest {

    /**
     * Every element is created in this prefix-less namespace, so the output carries it as the
     * default namespace.
     */
    private static final Namespace NAMESPACE = Namespace.getNamespace("http://schemas.microsoft.com/appx/appinstaller/2018");

    private final MsixMedia settings;
    private final Install4JApplicationConfig project;
    private final String publisher;
    /**
     * This value is resolved against the AppInstaller URI to form the MainPackage Uri. A bare file
     * name replaces the last path segment of that URI.
     */
    private final String baseUri;

    public AppInstallerManifest(MsixMedia settings, Install4JApplicationConfig project, String publisher, String baseUri) {
        this.settings = settings;
        this.project = project;
        this.publisher = publisher;
        this.baseUri = baseUri;
    }

    public void write(File outputFile) throws IOException {
        String uri = settings.getAppInstallerUrl(true);
        String version = MsixManifestHelper.getPackageVersion(settings, project);

        Element root = new Element("AppInstaller", NAMESPACE);
        root.setAttribute("Uri", uri);
        root.setAttribute("Version", version);

        Element mainPackage = new Element("MainPackage", NAMESPACE);
        mainPackage.setAttribute("Name", MsixManifestHelper.getPackageName(settings, project));
        mainPackage.setAttribute("Publisher", publisher);
        mainPackage.setAttribute("Version", version);
        mainPackage.setAttribute("ProcessorArchitecture", MsixManifestHelper.getProcessorArchitecture(settings.getArchitecture()));
        // resolveUri treats its first argument as the base, so the baseUri field is resolved
        // against the AppInstaller URI. An absolute baseUri comes through unchanged.
        mainPackage.setAttribute("Uri", resolveUri(uri, baseUri));
        root.addContent(mainPackage);

        Element updateSettings = new Element("UpdateSettings", NAMESPACE);
        Element onLaunch = new Element("OnLaunch", NAMESPACE);
        // Math.clamp keeps the hour count within 0 to 255 before it becomes text, so 300 is
        // written as 255 and -5 as 0.
        onLaunch.setAttribute("HoursBetweenUpdateChecks", String.valueOf(Math.clamp(settings.getUpdateCheckHours(), 0, 255)));
        // ShowPrompt and UpdateBlocksActivation are written only when true. Otherwise they are
        // omitted, never written as false.
        if (settings.isShowUpdatePrompt()) {
            onLaunch.setAttribute("ShowPrompt", "true");
        }
        if (settings.isUpdateBlocksActivation()) {
            onLaunch.setAttribute("UpdateBlocksActivation", "true");
        }
        updateSettings.addContent(onLaunch);
        if (settings.isAutomaticBackgroundUpdates()) {
            updateSettings.addContent(new Element("AutomaticBackgroundTask", NAMESPACE));
        }
        // Unlike the flags above, this setting is a child element whose text is true rather than
        // an attribute.
        if (settings.isForceUpdateFromAnyVersion()) {
            Element forceFromAnyVersion = new Element("ForceUpdateFromAnyVersion", NAMESPACE);
            forceFromAnyVersion.setText("true");
            updateSettings.addContent(forceFromAnyVersion);
        }
        root.addContent(updateSettings);

        Format format = XmlFormats.prettyFormat();
        format.setEncoding("UTF-8");
        // try-with-resources closes the stream even if output fails. An existing file is truncated
        // and overwritten.
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            new XMLOutputter(format).output(new Document(root), out);
        }
    }

    /**
     * Parses the first argument as a URI and resolves the second against it. URI.create throws
     * IllegalArgumentException for a malformed base.
     */
    private static String resolveUri(String baseUri, String relativeUri) {
        return URI.create(baseUri).resolve(relativeUri).toString();
    }
}
