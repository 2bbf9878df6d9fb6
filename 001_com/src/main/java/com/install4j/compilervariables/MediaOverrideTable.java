package com.install4j.compilervariables;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.welneria.internal.gui.table.TableColumnType;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.editor.binding.UndoRecorder;
import com.install4j.gui.ProjectContext;

import java.util.stream.Collectors;

/**
 * Table of per-media-file overrides for the variable currently selected on the page.
 */
public class MediaOverrideTable extends TableSelector<VariableOverrideRow> {
    private CompilerVariablesPage frame;
    private ProjectContext context;
    private UndoRecorder<VariableOverrideRow> rows;

    public MediaOverrideTable(CompilerVariablesPage frame, ProjectContext context, MediaOverridesTab tab) {
        super(frame);
        this.frame = frame;
        this.context = context;
        // Every recorded cell edit calls the owning tab's markChanged.
        rows = new UndoRecorder<>(this, context, tab::markChanged);
        initSelector();
    }

    public UndoRecorder<VariableOverrideRow> getUndoRecorder() {
        return rows;
    }

    public void refreshElements() {
        // Rows keep the variable they were built with, so the whole list is rebuilt: one row per
        // media file, all for the page's current variable.
        PlatformVariable variable = frame.getVariable();
        setRows(context.getProject().getInstallers().getItems().stream().map(mediaFile -> new VariableOverrideRow(mediaFile, variable, this)).collect(Collectors.toList()));
    }

    protected ProjectContext getContext() {
        return context;
    }

    protected String getNameColumnTitle() {
        return "Media file";
    }

    protected String getValueColumnTitle() {
        return "Variable value";
    }

    @Override
    protected boolean isAutoInitSelector() {
        return false;
    }

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        return TableColumnType.values();
    }

    @Override
    public ColumnSpec getColumnSpec(int column) {
        TableColumnType type = TableColumnType.values()[column];
        return type.createColumnSpec(type == TableColumnType.NAME ? getNameColumnTitle() : getValueColumnTitle());
    }
}
