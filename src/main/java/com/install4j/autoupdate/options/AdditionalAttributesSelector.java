/*
 * Configures the generic map table editor for key/value attributes, with "Key" and "Value" columns
 * and "attribute"/"attributes" as item names, and edits cells as plain String text.
 */
package com.install4j.autoupdate.options;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.util.ModificationListener;
import com.install4j.ide.gui.views.components.TextCellEditor;
import com.install4j.runtime.beans.propertycustomizers.map.MapSelector;
import com.install4j.variables.ComponentFactory;

import javax.swing.table.TableCellEditor;

public class AdditionalAttributesSelector extends MapSelector {
    public AdditionalAttributesSelector(ModificationListener parent, ComponentFactory project) {
        super(parent, project, "attribute", "attributes", "Key", "Value", false);
    }

    @Override
    protected TableCellEditor getCellEditor(ColumnSpec column) {
        return new TextCellEditor(String.class, this.getTextFieldWrapper(), false, false, false);
    }
}
