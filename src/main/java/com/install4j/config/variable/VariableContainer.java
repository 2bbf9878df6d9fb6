/*
 * Names the list element "variables" and each child element "variable" for item lists of
 * variables, with reading and writing done by ItemList. Subclasses fix the variable type and how
 * new items are created.
 */
package com.install4j.config.variable;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.settings.ItemList;

@XsdComplexType
public abstract class VariableContainer<C extends Variable> extends ItemList<C> {
    @XsdElementName
    @XsdDoc("Compiler variables expand at build time; installer variables back ${installer:name} at runtime. → doc/concepts/variables.md")
    private static final String ELEMENT_NAME = "variables";

    public VariableContainer(ProjectFile config) {
        super(config);
    }

    @Override
    protected String getTagName() {
        return ELEMENT_NAME;
    }

    @Override
    protected String getChildTagName() {
        return "variable";
    }
}
