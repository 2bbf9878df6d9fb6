/*
 * Stores one directory string and writes it as the config attribute of a directoryPresets element.
 * readXml keeps the current value when the element or the attribute is missing. createChild and
 * readExtras are empty hooks a subclass can override to write and read more content on that same
 * element.
 */
package com.install4j.b.b.settings;

import com.welneria.internal.util.XmlConfigNode;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdFillsElement;

import org.jdom2.Element;

/**
 * Remembers the last-used directory that the wizard offers as a starting
 * point for file choosers. Not consumed by the launcher.
 */
@XsdComplexType
public class DirectoryPresets extends XmlConfigNode {
    @XsdElementName
    @XsdDoc(value = "Last-used filesystem paths the wizard remembers as starting points for file choosers. Tooling-only state; not consumed by the launcher at runtime.", product = "exe4j")
    public static final String elementName = "directoryPresets";
    
    private static final String configAttribute = "config";
    private static final String emptyValue = "";
    private String directory = emptyValue;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        // Unlike the ConfigSection setters elsewhere, this assigns without firing a change event.
        this.directory = directory;
    }

    @Override
    public void writeXml(Element parent) {
        Element e = new Element(elementName);
        writeAttribute(e, configAttribute, directory, emptyValue);
        createChild(e);
        appendElement(e, parent);
    }

    @XsdFillsElement
    protected void createChild(Element e) {
    }

    @Override
    public void readXml(Element project) {
        Element e = project.getChild(elementName);
        if (e == null) return;

        directory = readAttribute(e, configAttribute, directory);
        // Runs only when the element exists, after the attribute has been read.
        readExtras(e);
    }

    protected void readExtras(Element e) {
    }

}
