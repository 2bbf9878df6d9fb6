/*
 * Base of a two-column selector table over project elements. Subclasses supply the rows, the
 * column titles and the project context, and any row change marks the project as modified.
 */
package com.install4j.gui.views.components;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.welneria.internal.gui.table.TableColumnType;
import com.install4j.gui.ProjectContext;

import java.awt.Component;

/**
 * A table of the project's elements with a name and a value column, such as the media files with
 * their override of a compiler variable. refreshElements builds the rows from the project.
 */
public abstract class ElementTable<E extends TableRow> extends TableSelector<E> {

    protected ElementTable(Component parentComponent) {
        super(parentComponent);
    }

    public abstract void refreshElements();

    protected abstract ProjectContext getContext();

    protected abstract String getNameColumnTitle();

    protected abstract String getValueColumnTitle();

    /**
     * Changed rows change the project.
     */
    @Override
    public void modified() {
        getContext().setModified(true);
    }

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        // The columns are the values of TableColumnType, one for each column index.
        return TableColumnType.values();
    }

    @Override
    public ColumnSpec getColumnSpec(int column) {
        // The column index selects the type in declaration order; the name column gets the name
        // title, and every other column gets the value title.
        TableColumnType type = TableColumnType.values()[column];
        return type.createColumnSpec(type == TableColumnType.NAME ? getNameColumnTitle() : getValueColumnTitle());
    }
}
