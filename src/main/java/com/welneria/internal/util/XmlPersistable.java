/*
 * Base for objects saved to a file of their own. It gives subclasses attribute writing through
 * XmlUtil, where a null value writes nothing and no default is compared, and appending of child
 * elements.
 */
package com.welneria.internal.util;

import org.jdom2.Element;

/**
 * Base of objects that are saved to an XML file of their own.
 */
public abstract class XmlPersistable {
    protected void setAttribute(Element element, String name, String value) {
        XmlUtil.setAttribute(element, name, value);
    }

    protected void addChildElement(Element child, Element parent) {
        parent.addContent(child);
    }
}
