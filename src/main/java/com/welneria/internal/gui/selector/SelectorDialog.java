/*
 * Dialog whose center panel holds a list selector, obtained from getModel when that panel is
 * created. It tracks a modified flag that is set through markModified and never reset here.
 */
package com.welneria.internal.gui.selector;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.selector.list.ListSelector;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog that edits a list of elements in the list selector returned by getModel, which is asked
 * for once. Changes in the list mark the dialog modified.
 */
public abstract class SelectorDialog extends BaseDialog {
    /**
     * Null until createCenterPanel has run.
     */
    private ListSelector<?> listSelector;
    private boolean modified;

    protected SelectorDialog(Window parent) {
        super(parent);
    }

    protected abstract ListSelector<?> getModel();

    public ListSelector<?> getListSelector() {
        return listSelector;
    }

    public void markModified() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    protected JComponent createCenterPanel() {
        listSelector = getModel();
        // A minimum and preferred column width of 0 keeps the selector's own size from dictating
        // the dialog's width, while grow and fill let it take the available space.
        JPanel panel = new JPanel(new MigLayout("insets 0, fill, wrap 1", "[0:0, grow, fill]", "[grow][]"));
        panel.add(listSelector, "grow");
        return panel;
    }
}
