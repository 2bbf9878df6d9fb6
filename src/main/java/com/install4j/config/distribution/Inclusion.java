/*
 * Adds an "all" flag to an EntryGroup that is serialized as the "include" element. Reading and
 * writing first chain to the superclass group-attribute hooks and then handle the flag. On write
 * the flag is omitted when it equals its false default.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class Inclusion extends EntryGroup {

    @XsdElementName
    @XsdDoc("Inclusion list for a directory scan or fileset selection.")
    private static final String ELEMENT_NAME = "include";
    @XsdDoc("When true, all entries match.")
    private static final String ALL_ATTRIBUTE = "all";

    private static final boolean DEFAULT_ALL = false;

    private boolean all = DEFAULT_ALL;

    public Inclusion(ProjectFile projectFile) {
        super(projectFile);
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        // The event carries both the old and new values, and the field is assigned only after the
        // event fires.
        firePropertyChange(ALL_ATTRIBUTE, this.all, all);
        this.all = all;
    }

    @Override
    protected String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    protected void readGroupAttributes(Element root) {
        super.readGroupAttributes(root);
        // The current field value is the fallback, so an absent attribute keeps whatever was set
        // before, initially false.
        all = readBooleanAttribute(root, ALL_ATTRIBUTE, all);
    }

    @Override
    protected void writeGroupAttributes(Element root) {
        super.writeGroupAttributes(root);
        writeAttribute(root, ALL_ATTRIBUTE, all, DEFAULT_ALL);
    }

}
