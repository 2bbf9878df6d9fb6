/*
 * Describes a distribution entry whose files come from a named variable. The variable's value is
 * split into paths by a separator. Both attributes are serialized through DistributionEntry's
 * extra-attribute hooks and are omitted when they equal their defaults. Each getter passes its
 * expand flag to resolvePath, so callers choose between the stored text and the resolved text.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class VariableEntry extends DistributionEntry {

    @XsdElementName
    @XsdDoc("Distribution tree entry whose contents are taken from a compiler variable that resolves to one or more file paths. → doc/concepts/files.md (Distribution tree)")
    public static final String ELEMENT_NAME = "variableEntry";
    public static final String SEPARATOR_NAME = "separator";

    @XsdDoc("Name of the compiler variable supplying the file paths.")
    private static final String NAME_ATTRIBUTE = "name";
    @XsdDoc("Separator character that splits the variable's value into individual paths. Defaults to the platform path separator.")
    private static final String SEPARATOR_ATTRIBUTE = "separator";

    private static final String DEFAULT_NAME = "";
    /**
     * The default is a compiler variable reference rather than a literal character, so the actual
     * separator depends on how resolvePath expands it.
     */
    private static final String DEFAULT_SEPARATOR = "${compiler:sys.pathlistSeparator}";

    private String name = DEFAULT_NAME;
    private String separator = DEFAULT_SEPARATOR;

    public VariableEntry(ProjectFile projectFile) {
        super(projectFile, ELEMENT_NAME);
    }

    public String getName(boolean expand) {
        return resolvePath(name, expand);
    }

    public void setName(String name) {
        firePropertyChange(NAME_ATTRIBUTE, this.name, name);
        this.name = name;
    }

    public String getSeparator(boolean expand) {
        return resolvePath(separator, expand);
    }

    public void setSeparator(String separator) {
        firePropertyChange(SEPARATOR_ATTRIBUTE, this.separator, separator);
        this.separator = separator;
    }

    @Override
    protected void writeExtraAttributes(Element e) {
        // An empty name is the default and is therefore omitted from the written element.
        writeAttribute(e, NAME_ATTRIBUTE, name, DEFAULT_NAME);
        writeAttribute(e, SEPARATOR_ATTRIBUTE, separator, DEFAULT_SEPARATOR);
    }

    @Override
    protected void readExtraAttributes(Element e) {
        // Reads happen in the same order as the writes, and a missing attribute keeps the field's
        // current value.
        name = readAttribute(e, NAME_ATTRIBUTE, name);
        separator = readAttribute(e, SEPARATOR_ATTRIBUTE, separator);
    }
}
