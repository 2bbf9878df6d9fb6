/*
 * Holds variables of type TypedVariable under the shared variables element, and tells the item
 * list how to create a new, empty TypedVariable bound to the same project config.
 */
package com.install4j.config.variable;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

@XsdComplexType(inline = true)
@XsdContainsChildren(TypedVariable.class)
public class TypedVariableList extends VariableContainer {
    public TypedVariableList(ProjectFile config) {
        super(config);
    }

    public TypedVariable createVariable() {
        return new TypedVariable(getConfig());
    }

    @Override
    public ConfigSection createItem() {
        return createVariable();
    }
}
