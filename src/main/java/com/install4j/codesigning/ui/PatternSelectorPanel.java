/*
 * Editable single-column table of patterns. setPatterns turns each string into a PatternRow, new
 * rows start empty, and getPatterns reads the rows back trimmed with blank entries removed. The
 * table is built through createSelectorTable as a PatternSelectorTable, and the Pattern column
 * gets a PatternCellEditor bound to the component factory passed in.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.fields.ExtendedTextField;
import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.SelectorTable;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.variables.ComponentFactory;
import com.install4j.ide.project.common.PatternCellEditor;

import javax.swing.table.TableCellEditor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PatternSelectorPanel extends TableSelector {

    private ComponentFactory context;

    public PatternSelectorPanel(ComponentFactory context) {
        // context is stored before initSelector is called by hand, because isAutoInitSelector
        // returns false and getCellEditor reads context.
        super(null);
        this.context = context;
        initSelector();
    }

    public void setPatterns(List<String> patterns) {
        setRows(patterns.stream().map(PatternRow::new).toList());
    }

    /**
     * The patterns of the rows, without empty ones.
     */
    public List<String> getPatterns() {
        // Rows " a* ", "" and "  " yield just ["a*"]. The returned list comes from Stream.toList,
        // so it cannot be modified.
        return ((List<PatternRow>)getRows()).stream().map(row -> row.getPattern().trim()).filter(pattern -> !pattern.isEmpty()).toList();
    }

    @Override
    protected PatternRow createElement() {
        return new PatternRow("");
    }

    @Override
    protected boolean isAutoInitSelector() {
        return false;
    }

    protected PatternSelectorTable createTable(String instructions) {
        return new PatternSelectorTable(instructions, this);
    }

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        return PatternColumn.values();
    }

    @NotNull
    protected PatternColumn getPatternColumn() {
        return PatternColumn.PATTERN;
    }

    @Override
    protected TableCellEditor getCellEditor(ColumnSpec columnSpec) {
        // The spec is compared by identity with the one held by the enum constant. This works
        // because the constant's spec field is final and getColumnSpec returns that same instance.
        if (columnSpec == getPatternColumn().getColumnSpec()) {
            ExtendedTextField editor = createEditorTextField();
            return new PatternCellEditor(editor, PatternCellEditor.DEFAULT_MODE, getTable(), context);
        }
        return super.getCellEditor(columnSpec);
    }

    @Override
    @NotNull
    protected ColumnSpecProvider getDefaultColumn() {
        return getPatternColumn();
    }

    @Override
    protected SelectorTable createSelectorTable(String instructions) {
        return createTable(instructions);
    }
}
