/*
 * Holds PlatformVariable items, creates new ones and writes a summary table of them. The summary
 * shows each variable's separator conversion, the effective value for each overridden platform,
 * and its hidden state. getVariablesForPlatform gives either the stored items or a read-only view
 * of each one for a single platform.
 */
package com.install4j.config.variable;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.install4j.config.SummaryWriter;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.gui.ProjectContext;
import com.install4j.report.TableWriter;
import com.install4j.runtime.installer.MediaPlatformType;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XsdComplexType(inline = true)
@XsdContainsChildren(PlatformVariable.class)
public class VariableList extends VariableContainer<PlatformVariable> implements SummaryWriter {
    public VariableList(ProjectFile config) {
        super(config);
    }

    public PlatformVariable createPlatformOverride() {
        return new PlatformVariable(getConfig());
    }

    @Override
    public void writeSummary(PrintWriter out, ProjectContext projectContext) {
        // Each variable gets a row of detail lines: the separator title and conversion first, then
        // one line per overridden platform, in MediaPlatformType order, with its effective value,
        // then a hidden note if the flag is set. An empty list prints "no variables defined".
        TableWriter.writeTable(out, getItems(), "no variables defined", v -> {
            List<String> list = new ArrayList<String>();
            list.add(SeparatorConversion.SEPARATORS_TITLE + ": " + v.getSeparatorConversion());
            for (MediaPlatformType type : MediaPlatformType.values()) {
                if (v.isOverridden(type)) {
                    list.add(type + ": " + v.getPlatformOrDefaultValue(type));
                }
            }
            if (v.isHidden()) {
                list.add("Do not write to the config file");
            }
            return list;
        });
    }
    
    public List<? extends Variable> getVariablesForPlatform(@Nullable MediaPlatformType platformType) {
        // A null platform returns the item list itself. Otherwise a new list of views is built,
        // whose values are the effective ones for that platform and whose setters throw.
        if (platformType == null) return getItems();
        List<Variable> res = new ArrayList<Variable>();
        for (PlatformVariable variable : getItems()) {
            res.add(variable.forPlatform(platformType));
        }
        return res;
    }

    @Override
    public PlatformVariable createItem() {
        return createPlatformOverride();
    }
}
