/*
 * Edits icon settings in a table cell through an IconEditDialog. The base editor asks getCache for
 * dialogs stored per host and asks createComponent for a new one, and the edited value is read
 * back from the dialog's icon panel.
 */
package com.install4j.c.d.e.j.iconeditor;

import com.welneria.internal.gui.BaseDialog;
import com.install4j.ide.gui.config.beans.CellEditorHost;
import com.install4j.ide.gui.config.editors.BaseCellEditor;
import com.install4j.ide.gui.config.steps.StepContext;

import java.util.WeakHashMap;

public class IconCellEditor extends BaseCellEditor {

    /**
     * Shared by every instance of this editor; the weak keys let an entry go once its host is no
     * longer referenced elsewhere.
     */
    private static WeakHashMap<CellEditorHost, IconEditDialog> editorCache = new WeakHashMap<>();

    public IconCellEditor(StepContext combinedEditContext) {
        super(combinedEditContext, false);
    }

    public Object getCellEditorValue() {
        return ((IconEditDialog) getDialog()).getIconPanel().collectSettings();
    }

    protected IconEditDialog createDialog() {
        return new IconEditDialog((StepContext) getHost());
    }

    @Override
    protected WeakHashMap<CellEditorHost, IconEditDialog> getCache() {
        return editorCache;
    }

    @Override
    protected BaseDialog createComponent() {
        return createDialog();
    }
}
