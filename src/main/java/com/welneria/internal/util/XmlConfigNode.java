/*
 * Base for objects that store part of the program's state as attributes and children of a parent
 * element the caller passes in. Subclasses implement writeXml and readXml, and writeElement and
 * readElement only forward to them. Attribute helpers go through XmlUtil, so a value equal to its
 * default is never written and a missing attribute reads back as that default.
 */
package com.welneria.internal.util;

import java.io.File;

import org.jdom2.Element;

/**
 * A node of the program's own state that writes itself as a child of a parent element.
 */
public abstract class XmlConfigNode {
    public abstract void writeXml(Element parent);

    public abstract void readXml(Element parent);

    public void writeElement(Element parent) {
        writeXml(parent);
    }

    public void readElement(Element parent) {
        readXml(parent);
    }

    protected void writeAttribute(Element element, String name, String value, String defaultValue) {
        XmlUtil.writeAttribute(element, name, value, defaultValue);
    }

    protected String readAttribute(Element element, String name, String defaultValue) {
        return XmlUtil.readString(element, name, defaultValue);
    }

    /**
     * Paths are stored with '/' as the separator and read back with the platform's.
     */
    protected void writePathAttribute(Element element, String name, String path, String defaultPath) {
        // The default is compared after the separators are replaced, so give it with '/'
        // separators. For example, on Windows "lib\x" is stored as "lib/x".
        writeAttribute(element, name, path.replace(File.separatorChar, '/'), defaultPath);
    }

    protected String readPath(Element element, String name, String defaultPath) {
        // A returned default has its separators converted as well.
        return readAttribute(element, name, defaultPath).replace('/', File.separatorChar);
    }

    protected void appendElement(Element child, Element parent) {
        parent.addContent(child);
    }
}
