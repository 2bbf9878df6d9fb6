/*
 * Lets the user pick a file set, with null standing for the default set: the renderer labels it,
 * setFileSets puts it first, and getSelectedFileSetId maps it to the empty id.
 */
package com.install4j.ide.gui.files.filesets;

import com.install4j.config.distribution.Fileset;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Drop-down of the distribution's file sets. The first entry is the default file set, which has
 * the empty id.
 */
public class FileSetComboBox extends JComboBox<Fileset> {

    public FileSetComboBox() {
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String text = value == null ? "Default file set" : ((Fileset)value).getName(false);
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
    }

    /**
     * Lists the default file set and the given ones, and selects the one with the given id. An
     * unknown id selects the default file set.
     */
    public void setFileSets(List<Fileset> fileSets, String selectedId) {
        removeAllItems();
        // Adding null does not select it, but removeAllItems left the selection null, which
        // already means the default set. So a null or unmatched selectedId keeps the default.
        addItem(null);
        for (Fileset fileSet : fileSets) {
            addItem(fileSet);
            // With duplicate ids, the last match stays selected.
            if (fileSet.getId().equals(selectedId)) {
                setSelectedItem(fileSet);
            }
        }
    }

    public String getSelectedFileSetId() {
        Fileset fileSet = (Fileset)getSelectedItem();
        return fileSet == null ? "" : fileSet.getId();
    }
}
