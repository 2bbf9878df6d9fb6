/*
 * Config section that writes itself as an empty element named by the tag passed to its
 * constructor; it does not override readXml, so no state of its own is restored.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public abstract class NamedElementEntry extends ConfigSection {

    private String tagName;

    public NamedElementEntry(ProjectFile config, String tagName) {
        super(config);
        this.tagName = tagName;
    }

    @Override
    public void writeXml(Element parent) {
        parent.addContent(new Element(tagName));
    }
}
