/*
 * Shows check list items with a check box renderer and, while the list is enabled, toggles the row
 * nearest a click. setItems replaces the model contents and the toggle listener together. The
 * listener receives the item after its state was flipped and the list repainted.
 */
package com.welneria.internal.gui.checklist;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List of check boxes. Clicking an entry toggles it and tells the listener given with the entries.
 */
public class CheckBoxList extends JList<CheckListItem<?>> {
    private final DefaultListModel<CheckListItem<?>> model = new DefaultListModel<>();
    /**
     * Null until setItems is first called, so clicks before then only toggle.
     */
    private Consumer<CheckListItem<?>> toggleListener;

    public CheckBoxList() {
        setModel(model);
        setCellRenderer(new CheckBoxRenderer());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex gives the nearest row, or -1 for an empty list, so only the
                // empty case is filtered here.
                int index = locationToIndex(e.getPoint());
                if (isEnabled() && index > -1) {
                    CheckListItem<?> item = model.get(index);
                    item.setSelected(!item.isSelected());
                    repaint();
                    if (toggleListener != null) {
                        toggleListener.accept(item);
                    }
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T> void setItems(List<CheckListItem<T>> items, Consumer<CheckListItem<T>> toggleListener) {
        model.clear();
        items.forEach(model::addElement);
        // The wrapper casts back to the caller's item type, which holds because the model was
        // filled from that same list.
        this.toggleListener = item -> toggleListener.accept((CheckListItem<T>) item);
    }

    private static class CheckBoxRenderer extends JCheckBox implements ListCellRenderer<CheckListItem<?>> {
        @Override
        public Component getListCellRendererComponent(JList<? extends CheckListItem<?>> list, CheckListItem<?> value, int index, boolean isSelected, boolean cellHasFocus) {
            setText(value.toString());
            setSelected(value.isSelected());
            setEnabled(list.isEnabled());
            // Only selected rows paint their background, which is always the selection color;
            // other rows let the list show through.
            setOpaque(isSelected);
            setBackground(list.getSelectionBackground());
            return this;
        }
    }
}
