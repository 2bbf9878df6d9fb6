/*
 * Base for entries that carry a name attribute and are written as an element whose tag is fixed by
 * the subclass. write and read are final, so subclasses change them only through writeChildren and
 * readChildren, which write to and read from that same element, and through shouldWriteName, which
 * can leave the name out.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

/**
 * Base for project elements that have a human-readable {@code name}
 * attribute. The {@code elementName} identifies the XML element type for
 * read/write.
 */
@XsdComplexType
public abstract class NamedElement extends ConfigSection implements Cloneable {
    @XsdDoc("Human-readable name shown in the install4j IDE. Free-form, may contain spaces.")
    public static final String NAME = "name";
    private static final String EMPTY = "";
    private String elementName;
    private String name = "";

    public NamedElement(ProjectFile projectFile, String elementName) {
        super(projectFile);
        this.elementName = elementName;
    }

    public String getElementName() {
        return this.elementName;
    }

    public String getName(boolean resolve) {
        return this.resolvePath(this.name, resolve);
    }

    public void setName(String name) {
        this.firePropertyChange("name", this.name, name);
        this.name = name;
    }

    @Override
    public final void write(Element parent) {
        Element element = new Element(this.elementName);
        if (this.shouldWriteName()) {
            this.setNonDefaultAttribute(element, "name", this.name, "");
        }

        this.writeChildren(element);
        this.appendElement(element, parent);
    }

    @Override
    public final void read(Element element) {
        // The current name is the fallback, and readChildren receives the same element that write
        // filled.
        this.name = this.readAttribute(element, "name", this.name);
        this.readChildren(element);
    }

    @Override
    protected boolean hasName() {
        return true;
    }

    @Override
    public String toString() {
        // Returns the stored name, without resolving variables.
        return this.name;
    }

    protected boolean shouldWriteName() {
        return true;
    }

    @XsdFillsElement
    protected void writeChildren(Element element) {
    }

    protected void readChildren(Element element) {
    }

    @Override
    protected Object clone() {
        try {
            // The class implements Cloneable, so the catch branch that returns null is not
            // expected to run for this class.
            return (NamedElement)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
