/*
 * Shows colorization entries in a selectable list inside the colorizations dialog, drawing each
 * row as a color swatch beside the entry's styled text. Adding and editing both go through one
 * lazily created pattern dialog. A non-null result is put into the list and then reported to the
 * owning dialog as a modification, while a cancelled dialog leaves the list untouched.
 */
package com.welneria.internal.gui.colorization;

import com.welneria.internal.gui.ColorIcon;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.list.ElementRenderer;
import com.welneria.internal.gui.list.StyledElementRenderer;
import com.welneria.internal.gui.selector.list.ListSelector;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;

import javax.swing.JList;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ColorizationListPanel extends ListSelector<ColorizationEntry> {

    /**
     * Created on first add or edit and reused afterwards, so an add starts from whatever match
     * options and color the previous add or edit left in its controls; only the pattern text is
     * reset.
     */
    private PatternColorizationDialog editDialog;

    public ColorizationListPanel(ColorizationsDialog parent) {
        super(parent);
    }

    protected ColorizationsDialog getColorizationsDialog() {
        // Casts back to the dialog type the constructor accepts, so modifications reach that
        // dialog's markModified.
        return (ColorizationsDialog) getParentComponent();
    }

    @Override
    public void modified() {
        getColorizationsDialog().markModified();
    }

    @Override
    protected ElementRenderer createCellRenderer() {
        return new ColorCellRenderer();
    }

    @Override
    protected @Nls @NotNull String getAddActionName() {
        return Messages.get("add.colorization.action");
    }

    @Override
    protected @Nls @NotNull String getAddActionDescription() {
        return Messages.get("add.colorization.description");
    }

    @Override
    protected @Nls @NotNull String getDeleteMessage(int count) {
        return Messages.get("delete.colorizations.alert", count);
    }

    @Override
    protected @Nls @NotNull String getEditActionDescription() {
        return Messages.get("edit.colorization.description");
    }

    @Override
    protected void doAdd() {
        // The null color keeps the dialog's current color selection; a null result means the user
        // cancelled, so nothing is added or marked modified.
        ColorizationEntry entry = getEditDialog().addColorization("", null);
        if (entry != null) {
            addElement(entry);
            setSelectedElement(entry);
            modified();
        }
    }

    @Override
    protected boolean isEditSupported() {
        return true;
    }

    @Override
    protected void doEdit() {
        ColorizationEntry selectedElement = getSingleSelectedElement();
        if (selectedElement != null) {
            // The dialog returns a new entry rather than changing the selected one, so it must be
            // written back into the list.
            ColorizationEntry entry = getEditDialog().editColorization(selectedElement);
            if (entry != null) {
                // replace current item with edited one
                setElementAt(entry, getSelectedIndices()[0]);
                modified();
            }
        }
    }

    private PatternColorizationDialog getEditDialog() {
        if (editDialog == null) {
            editDialog = new PatternColorizationDialog(GuiUtil.getParentWindow());
        }
        return editDialog;
    }

    private static class ColorCellRenderer extends StyledElementRenderer {
        /**
         * One icon instance serves every row; its color is reset for each cell before the row is
         * painted.
         */
        private ColorIcon colorIcon = new ColorIcon(Color.BLACK);

        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
            // The renderer is reused for every cell, so style ranges left from the previous row
            // must be cleared first.
            clearStyleRanges();

            ColorizationEntry entry = (ColorizationEntry) value;
            colorIcon.setColor(entry.getColor());
            StyledLabelBuilder.setStyledText(this, entry.getDisplayText());
            setIcon(colorIcon);
        }
    }
}
