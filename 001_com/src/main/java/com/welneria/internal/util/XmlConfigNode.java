package com.welneria.internal.util;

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

    protected void appendElement(Element child, Element parent) {
        parent.addContent(child);
    }
}
