/*
 * Configures the shared table selector for key/value editing. The constructor builds the titled
 * column specs and then initializes the selector itself. Each row maps the KEY and VALUE columns
 * onto its own pair, and change notices are passed to the creator's listener. Callers load rows
 * with setKeyValuePairs, let the user edit, call save, then read the result with getKeyValuePairs.
 */
package com.install4j.runtime.beans.propertycustomizers.map;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.welneria.internal.util.ModificationListener;
import com.install4j.runtime.beans.KeyValuePair;
import com.install4j.variables.ComponentFactory;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

/**
 * Table of key/value pairs with titled key and value columns. Edits go to copies of the pairs;
 * save commits the edit in progress, and getKeyValuePairs returns the rows as new pairs.
 */
public class MapSelector extends TableSelector<MapSelector.PairRow> {

    private final ModificationListener parent;
    private final ComponentFactory project;
    private final String itemName;
    private final String itemNamePlural;
    private final ColumnSpec[] columnSpecs;
    private final boolean reorderSupported;

    public MapSelector(ModificationListener parent, ComponentFactory project, String itemName, String itemNamePlural,
                       String keyTitle, String valueTitle, boolean reorderSupported) {
        // The listener is passed on as the parent component only when it is an AWT Component; any
        // other listener gives null.
        super(parent instanceof Component component ? component : null);
        this.parent = parent;
        this.project = project;
        this.itemName = itemName;
        this.itemNamePlural = itemNamePlural;
        this.reorderSupported = reorderSupported;
        // Both columns are editable, 150 and 250 wide. getColumnSpec serves these titled specs by
        // index: 0 for the key and 1 for the value.
        columnSpecs = new ColumnSpec[] {
                new ColumnSpec().withName(keyTitle).withEditable(true).withWidth(150),
                new ColumnSpec().withName(valueTitle).withEditable(true).withWidth(250)
        };
        // Called here, once all fields above are set, because isAutoInitSelector returns false.
        // Setup code that reads columnSpecs or reorderSupported then sees their final values.
        initSelector();
    }

    @Override
    protected boolean isAutoInitSelector() {
        return false;
    }

    @Override
    protected boolean isReorderSupported() {
        return reorderSupported;
    }

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        // These providers name the columns by constant; the titled, sized specs come from
        // getColumnSpec.
        return PairColumn.values();
    }

    @Override
    public ColumnSpec getColumnSpec(int column) {
        // There is no bounds check, so only 0 and 1 are valid columns.
        return columnSpecs[column];
    }

    @Override
    protected String getItemName(boolean plural) {
        return plural ? itemNamePlural : itemName;
    }

    @Override
    protected PairRow createElement() {
        // A new row starts with an empty key and value, never null.
        return new PairRow(new KeyValuePair("", ""));
    }

    @Override
    public void modified() {
        parent.modified();
    }

    public ComponentFactory getProject() {
        return project;
    }

    /**
     * A new text field for the cell editors of the columns.
     */
    protected JTextField getTextFieldWrapper() {
        return createEditorTextField();
    }

    /**
     * Commits a cell edit that is still in progress.
     */
    public void save() {
        stopEditing();
    }

    public void setKeyValuePairs(List<KeyValuePair> keyValuePairs) {
        List<PairRow> rows = new ArrayList<>();
        for (KeyValuePair pair : keyValuePairs) {
            // Each pair is copied, so edits in the table never change the caller's objects. A null
            // list throws NullPointerException here.
            rows.add(new PairRow(new KeyValuePair(pair.getKey(), pair.getValue())));
        }
        setRows(rows);
    }

    public List<KeyValuePair> getKeyValuePairs() {
        List<KeyValuePair> pairs = new ArrayList<>();
        for (PairRow row : getRows()) {
            // Copies again so that later table edits do not change the returned pairs.
            pairs.add(new KeyValuePair(row.pair.getKey(), row.pair.getValue()));
        }
        return pairs;
    }

    public enum PairColumn implements ColumnSpecProvider {
        KEY, VALUE;

        @Override
        public ColumnSpec getColumnSpec() {
            return new ColumnSpec().withName(name()).withEditable(true);
        }
    }

    public static class PairRow extends TableRow {
        private final KeyValuePair pair;

        PairRow(KeyValuePair pair) {
            this.pair = pair;
        }

        @Override
        protected Class<? extends Enum> getColumnClass() {
            return PairColumn.class;
        }

        @Override
        protected Object getValueAt(Enum column) {
            // Any column other than KEY reads the value.
            return column == PairColumn.KEY ? pair.getKey() : pair.getValue();
        }

        @Override
        protected void setValueAt(Object value, Enum column) {
            // Null from an editor is stored as empty text, so pairs never hold null after an edit.
            String text = value == null ? "" : value.toString();
            if (column == PairColumn.KEY) {
                pair.setKey(text);
            } else {
                pair.setValue(text);
            }
        }
    }
}
