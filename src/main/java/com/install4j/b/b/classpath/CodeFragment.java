/*
 * Holds one block of Java source text and stores it as the text content of an XML element whose
 * name is given at construction, so one class serves several differently named fragments. Changes
 * made through setText fire a property change keyed by that element name.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

/**
 * Java code snippet stored as the text content of an element.
 */
@XsdComplexType(
        textContent = true,
        documentation = "An element with text content holding a Java code fragment. "
                + "Used for staticMembers (top-level code accessible from all "
                + "script properties), and runtime-evaluated scripts attached "
                + "to actions, screens, and form components."
)
public class CodeFragment extends ConfigSection {
    private static final String EMPTY_TEXT = "";
    private String elementName;

    private String text = "";

    public CodeFragment(ProjectFile projectFile, String elementName) {
        super(projectFile);
        this.elementName = elementName;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.firePropertyChange(this.elementName, this.text, text);
        this.text = text;
    }

    @Override
    public void write(Element parent) {
        Element element = new Element(this.elementName);
        element.setText(this.text);
        this.appendElement(element, parent);
    }

    @Override
    public void read(Element element) {
        // Unlike write, which appends a new child to the parent it is given, read receives the
        // fragment's own element and replaces the text with that element's content.
        this.text = element.getText();
    }
}
