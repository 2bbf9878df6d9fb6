/*
 * One row of the media override table, pairing a media file with a compiler variable. The row
 * starts from the override stored for the variable's name on that media file. Its default is the
 * variable's value for the file's platform type. Edits are written back into the file's overrides,
 * and each change is recorded in the table's undo recorder.
 */
package com.install4j.compilervariables;

import com.welneria.internal.gui.table.EditableRow;
import com.welneria.internal.gui.table.TableColumnType;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.variable.PlatformVariable;

import java.util.Objects;

public class VariableOverrideRow extends EditableRow {
    private final InstallerConfigBase project;
    private final PlatformVariable variable;
    private MediaOverrideTable model;

    public VariableOverrideRow(InstallerConfigBase project, PlatformVariable variable, MediaOverrideTable model) {
        // The initial cell value is the media file's stored override for this variable's name.
        super(project.getVariableOverrides().findValue(variable.getName()), model);
        this.project = project;
        this.variable = variable;
        this.model = model;
    }

    @Override
    protected String getRowName() {
        return project.getName(false);
    }

    @Override
    protected String getDefaultValue() {
        // Looked up by the media file's platform type, so two media files on different platforms
        // can show different defaults.
        return variable.getPlatformOrDefaultValue(project.getPlatformType());
    }

    @Override
    protected void applyValue() {
        // An empty value is stored as null; for example, clearing the cell passes null to setValue
        // instead of "".
        project.getVariableOverrides().setValue(variable.getName(), getValue().isEmpty() ? null : getValue());
    }

    @Override
    protected void valueChanged(String previous, String current) {
        // Records the previous and new text as one undoable edit of the value column.
        model.getUndoRecorder().recordCellEdit(this, TableColumnType.VALUE, previous, current);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VariableOverrideRow that = (VariableOverrideRow) o;
        // Two rows are equal when they refer to the same media file, whatever their variable or
        // value.
        return Objects.equals(project, that.project);
    }
}
