/*
 * Wraps one bean as a row of the elements table, with a single Name column filled from the bean's
 * display name. The package-private index is written by ElementsTable when the row is removed and
 * read back when the row is inserted again; between those two calls it has no meaning.
 */
package com.install4j.frontend.gui.views.elements;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableRow;
import com.install4j.config.application.BeanConfig;

/**
 * Row of the elements table: one bean of the project. A removed row keeps its index, so that it
 * can be inserted where it was.
 */
@SuppressWarnings("rawtypes")
public class ElementRow extends TableRow {
    private final BeanConfig config;
    /**
     * Position the row had in the table before its last removal; 0 until removeElements sets it.
     */
    private int index;

    public ElementRow(BeanConfig config) {
        this.config = config;
    }

    public BeanConfig getConfig() {
        return config;
    }

    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    @Override
    protected Class<? extends Enum> getColumnClass() {
        return Column.class;
    }

    @Override
    protected Object getValueAt(Enum column) {
        return config.getDisplayName();
    }

    @Override
    public boolean isEquivalentForRefresh(TableRow other) {
        // Rows match only when they wrap the same bean instance, not merely an equal one.
        return other instanceof ElementRow row && row.config == config;
    }

    enum Column implements ColumnSpecProvider {
        NAME(new ColumnSpec().name("Name").width(300).columnClass(String.class));

        private final ColumnSpec spec;

        Column(ColumnSpec spec) {
            this.spec = spec;
        }

        @Override
        public ColumnSpec getColumnSpec() {
            return spec;
        }
    }
}
