/*
 * Writes a small JDOM document, an AppInstallerUX root with one UX child, to the given file,
 * pretty-printed in UTF-8. The accent color supplied at construction is its only variable content.
 */
package com.install4j.msix;

import com.welneria.internal.util.XmlFormats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Serializes the MSIXAppInstallerData.xml file that holds App Installer UI settings such as
 * the accent color.
 */
public class AppInstallerUxManifest {

    private static final Namespace NAMESPACE = Namespace.getNamespace("http://schemas.microsoft.com/msix/appinstallerux");

    /**
     * Relative location of the written file inside the package, written with forward slashes.
     */
    public static final String DATA_PATH = "MSIX.AppInstaller.Data/MSIXAppInstallerData.xml";

    private final String accentColor;

    public AppInstallerUxManifest(String accentColor) {
        this.accentColor = accentColor;
    }

    public void write(File outputFile) throws IOException {
        Element root = new Element("AppInstallerUX", NAMESPACE);
        // The version attribute is fixed and does not depend on any input.
        root.setAttribute("Version", "1.0.0");

        Element ux = new Element("UX", NAMESPACE);
        // A null or empty accent color leaves UX without attributes rather than writing an empty
        // value.
        if (accentColor != null && !accentColor.isEmpty()) {
            ux.setAttribute("AccentColor", accentColor);
        }
        root.addContent(ux);

        Format format = XmlFormats.prettyFormat();
        format.setEncoding("UTF-8");
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            new XMLOutputter(format).output(new Document(root), out);
        }
    }
}
