/*
 * Holds an ordered list of EntryItem objects and stores it as one child element of the parent,
 * named by getElementName. writeTo adds group attributes and then one element per item. readFrom
 * replaces the list from the first child with that name. Subclasses choose the tag and may add
 * group attributes through the two hooks.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public abstract class EntryGroup extends ConfigSection {
    /**
     * The getter returns this list itself, so callers edit the group directly.
     */
    private List<EntryItem> entries = new ArrayList<>();

    public EntryGroup(ProjectFile projectFile) {
        super(projectFile);
    }

    public List<EntryItem> getEntries() {
        return entries;
    }

    @Override
    public void writeTo(Element element) {
        Element entryGroupElement = new Element(getElementName());
        writeGroupAttributes(entryGroupElement);
        for (EntryItem entry : entries) {
            entry.writeXml(entryGroupElement);
        }
        appendElement(entryGroupElement, element);
    }

    @Override
    public void readFrom(Element element) {
        // Clearing first stops a second read from adding duplicates. If the child element is
        // missing, the list stays empty and the group attributes are not read.
        entries.clear();
        Element entryGroupElement = element.getChild(getElementName());
        if (entryGroupElement != null) {
            readGroupAttributes(entryGroupElement);
            List<Element> entryElements = entryGroupElement.getChildren(EntryItem.ELEMENT_NAME);
            for (Element entryElement : entryElements) {
                EntryItem entryItem = new EntryItem(getConfig());
                entryItem.readXml(entryElement);
                entries.add(entryItem);
            }
        }
    }

    protected abstract String getElementName();

    protected void readGroupAttributes(Element element) {
    }

    @XsdFillsElement
    protected void writeGroupAttributes(Element element) {
    }
}
