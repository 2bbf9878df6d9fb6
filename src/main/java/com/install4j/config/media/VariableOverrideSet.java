/*
 * Variable subtype used as the item type of VariableOverrides, adding nothing beyond construction
 * with the project file.
 */
package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.config.variable.Variable;
import com.install4j.dsl.annotations.ProjectFile;

@XsdComplexType
public class VariableOverrideSet extends Variable {
    public VariableOverrideSet(ProjectFile projectFile) {
        super(projectFile);
    }
}
