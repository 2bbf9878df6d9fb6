/*
 * Loads and saves JDOM documents as whole files. readDocument parses with a SAXBuilder that
 * resolves no external entities and loads no external DTD. writeDocument serializes with the
 * program's shared output format.
 */
package com.welneria.internal.util;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads and writes whole XML files.
 */
public final class XmlFileUtil {
    private XmlFileUtil() {
    }

    /**
     * Parses the file without loading external entities or DTDs.
     */
    public static Document readDocument(File file) throws IOException, JDOMException {
        SAXBuilder builder = new SAXBuilder();
        // With both entity features off, entities that a DOCTYPE declares as external are not
        // resolved.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder.build(file);
    }

    public static void writeDocument(Document document, File file) throws IOException {
        // FileOutputStream truncates an existing file first, so a failure while writing leaves it
        // partly written; the stream is closed either way.
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter(XmlFormats.createFormat()).output(document, out);
        }
    }
}
