/*
 * Container for the variable overrides a media set holds. Items are created through createItem,
 * which returns a new VariableOverrideSet. The summary prints the items as a list, or placeholder
 * text when there are none.
 */
package com.install4j.config.media;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.install4j.config.SummaryWriter;
import com.install4j.config.variable.VariableContainer;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.gui.ProjectContext;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;

@XsdComplexType(inline = true)
@XsdContainsChildren(VariableOverrideSet.class)
public class VariableOverrides extends VariableContainer implements SummaryWriter {
    public VariableOverrides(ProjectFile projectFile) {
        super(projectFile);
    }

    public VariableOverrideSet createOverrides() {
        return new VariableOverrideSet(getConfig());
    }

    @Override
    public void writeSummary(PrintWriter pw, ProjectContext ctx) {
        TableWriter.writeList(pw, getItems(), "no variables overridden");
    }

    /**
     * Delegates to createOverrides so both creation paths give the same item type.
     */
    @Override
    public ConfigSection createItem() {
        return createOverrides();
    }
}
