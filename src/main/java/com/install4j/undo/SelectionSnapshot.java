/*
 * Records and restores the elements table's selected row and vertical scroll position for the undo
 * system. saveState captures both, restoreState selects the row and then sets the scroll value,
 * and activate delegates to the activator created by the table's view.
 */
package com.install4j.undo;

import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.elements.ElementRow;
import com.install4j.frontend.gui.views.elements.ElementsTable;

public class SelectionSnapshot implements ViewActivator {
    private final ElementsTable table;
    private ElementRow savedRow;
    private int scrollPos;

    public SelectionSnapshot(ElementsTable table) {
        this.table = table;
    }

    @Override
    public void activate() {
        table.getView().createViewActivator().activate();
    }

    @Override
    public void saveState() {
        savedRow = (ElementRow) table.getSelectedRow();
        scrollPos = table.getScrollPane().getVerticalScrollBar().getValue();
    }

    @Override
    public void restoreState() {
        table.selectRow(savedRow);
        // The scroll value is set after the row is selected, so the saved position is the one that
        // remains.
        table.getScrollPane().getVerticalScrollBar().setValue(scrollPos);
    }

    @Override
    public Object getEditedObject() {
        // Requires saveState to have run first; until then savedRow is null and this call throws
        // NullPointerException.
        return savedRow.getConfig();
    }
}
