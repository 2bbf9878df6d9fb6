/*
 * Writes the package content types document with JDOM in compact UTF-8 form. Each supplied
 * extension becomes a Default element whose content type comes from a lowercase lookup table, with
 * octet-stream as the fallback. Listed parts get Override elements with the octet-stream type.
 * Fixed overrides for the manifest and block map follow, plus the signature and code integrity
 * catalog when signed.
 */
package com.install4j.msix;

import com.welneria.internal.util.XmlFormats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Creates the [Content_Types].xml part of the package. Files with a common extension are mapped
 * through a Default element while explicit overrides handle the package parts.
 */
public class ContentTypesWriter {

    private static final Namespace NAMESPACE = Namespace.getNamespace("http://schemas.openxmlformats.org/package/2006/content-types");

    /**
     * Used both for extensions missing from the table and for every caller-supplied override part.
     */
    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    /**
     * Keys are lowercase, and lookups lowercase the extension with Locale.ROOT, so PNG and png map
     * to the same type.
     */
    private static final Map<String, String> CONTENT_TYPES_BY_EXTENSION = Map.ofEntries(
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"),
            Map.entry("ico", "image/vnd.microsoft.icon"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("html", "text/html"),
            Map.entry("htm", "text/html"),
            Map.entry("json", "application/json"),
            Map.entry("exe", "application/x-msdownload"),
            Map.entry("dll", "application/x-msdownload"),
            Map.entry("jar", "application/java-archive"),
            Map.entry("xml", "application/xml")
    );

    public void write(Collection<String> extensions, Collection<String> partsWithOverride,
                      boolean signed, File outputFile) throws IOException {
        Element root = new Element("Types", NAMESPACE);
        for (String extension : extensions) {
            // The original casing is still written to the Extension attribute; only the lookup
            // ignores case. One Default element is written per entry, in iteration order.
            String contentType = CONTENT_TYPES_BY_EXTENSION.getOrDefault(extension.toLowerCase(Locale.ROOT), DEFAULT_CONTENT_TYPE);
            Element defaultElement = new Element("Default", NAMESPACE);
            defaultElement.setAttribute("Extension", extension);
            defaultElement.setAttribute("ContentType", contentType);
            root.addContent(defaultElement);
        }
        // Part names are written as given, without normalization. The fixed overrides below use
        // the leading-slash form.
        for (String part : partsWithOverride) {
            addOverride(root, part, DEFAULT_CONTENT_TYPE);
        }
        addOverride(root, "/AppxManifest.xml", "application/vnd.ms-appx.manifest+xml");
        addOverride(root, "/AppxBlockMap.xml", "application/vnd.ms-appx.blockmap+xml");
        // The signature and catalog overrides appear only for signed packages, after the manifest
        // and block map, which are always written.
        if (signed) {
            addOverride(root, "/AppxSignature.p7x", "application/vnd.ms-appx.signature");
            addOverride(root, "/AppxMetadata/CodeIntegrity.cat", "application/vnd.ms-pkiseccat");
        }

        // Compact output here, whereas the two AppInstaller writers use the pretty format.
        Format format = XmlFormats.compactFormat();
        format.setEncoding("UTF-8");
        XMLOutputter outputter = new XMLOutputter(format);
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            outputter.output(new Document(root), out);
        }
    }

    /**
     * Appends to root, so the order of the Override elements follows the order of the calls.
     */
    private static void addOverride(Element root, String partName, String contentType) {
        Element overrideElement = new Element("Override", NAMESPACE);
        overrideElement.setAttribute("PartName", partName);
        overrideElement.setAttribute("ContentType", contentType);
        root.addContent(overrideElement);
    }
}
