/*
 * Table listing every media file of the project with its value for the compiler variable selected
 * on the page, one VariableOverrideRow per file. refreshElements rebuilds all rows from the page's
 * current variable. Cell edits are recorded through an UndoRecorder, which reports changes to the
 * owning tab.
 */
package com.install4j.compilervariables;

import com.install4j.config.variable.PlatformVariable;
import com.install4j.editor.binding.UndoRecorder;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.views.components.ElementTable;

import java.util.stream.Collectors;

public class MediaOverrideTable extends ElementTable<VariableOverrideRow> {
    private CompilerVariablesPage frame;
    private ProjectContext context;
    /**
     * Undo recorder for cell edits; each row reaches it through getUndoRecorder.
     */
    private UndoRecorder<VariableOverrideRow> rows;

    public MediaOverrideTable(CompilerVariablesPage frame, ProjectContext context, MediaOverridesTab tab) {
        super(frame);
        this.frame = frame;
        this.context = context;
        // Every recorded change calls the tab's markChanged.
        rows = new UndoRecorder<>(this, context, tab::markChanged);
        // The selector is set up here, after the fields are assigned, because isAutoInitSelector
        // returns false.
        initSelector();
    }

    public UndoRecorder<VariableOverrideRow> getUndoRecorder() {
        return rows;
    }

    @Override
    public void refreshElements() {
        PlatformVariable variable = frame.getVariable();
        // One row per media file, in the project's order, each reading that file's override of the
        // current variable. For example, three media files give three rows.
        setRows(context.getProject().getInstallers().getItems().stream().map(mediaFile -> new VariableOverrideRow(mediaFile, variable, this)).collect(Collectors.toList()));
    }

    @Override
    protected ProjectContext getContext() {
        return context;
    }

    @Override
    protected String getNameColumnTitle() {
        return "Media file";
    }

    @Override
    protected String getValueColumnTitle() {
        return "Variable value";
    }

    @Override
    protected boolean isAutoInitSelector() {
        return false;
    }
}
