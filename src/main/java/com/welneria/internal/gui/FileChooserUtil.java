/*
 * Makes the '...' button that sits at the right of a text field or other component, and opens file
 * and directory choosers. chooseFile and chooseDirectory both go through show, which sets the
 * title and the start directory, opens the dialog with a "Select" approve button and turns the
 * result into the selected file or null. A caller may pass a chooser it has set up to reuse it.
 * Otherwise each call makes a new chooser, so calls share no state.
 */
package com.welneria.internal.gui;

import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Chooser buttons and the file and directory choosers they open.
 */
public class FileChooserUtil {
    public static final String CHOOSE_BUTTON_TEXT = "...";

    /**
     * Returns a new button with no listener on each call; the caller adds the action that opens
     * the chooser.
     */
    public static JButton createChooseButton() {
        JButton button = new JButton(CHOOSE_BUTTON_TEXT);
        button.setToolTipText("Choose");
        return button;
    }

    /**
     * The component with the button at its right.
     */
    public static JPanel createChooserPanel(JComponent component, JButton button) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);
        return panel;
    }

    /**
     * The component with the extra component, if any, and the button at its right.
     */
    public static JPanel createChooserPanel(JComponent component, JButton button, @Nullable JComponent extra) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component, BorderLayout.CENTER);
        // The extra component and the button share a nested east panel. The main component in the
        // centre still takes all the free width, and both keep their preferred widths to its
        // right.
        if (extra != null) {
            JPanel east = new JPanel(new BorderLayout());
            east.add(extra, BorderLayout.CENTER);
            east.add(button, BorderLayout.EAST);
            panel.add(east, BorderLayout.EAST);
        } else {
            panel.add(button, BorderLayout.EAST);
        }
        return panel;
    }

    /**
     * Returns the chosen file, or null if the user canceled. Without extensions all files can be
     * chosen; without a chooser a new one is used.
     */
    @Nullable
    public static File chooseFile(Component parent, @Nullable File directory, String title, @Nullable String[] extensions,
                                  @Nullable String description, @Nullable FileChooser chooser) {
        // A passed chooser is used as it is, with any filter it already has. The filter below is
        // only ever set, never cleared, so a null or empty extensions array leaves a reused
        // chooser's filter in place.
        JFileChooser fileChooser = chooser != null ? chooser : new FileChooser();
        if (extensions != null && extensions.length > 0) {
            fileChooser.setFileFilter(new MultiFileFilter(extensions, description));
        }
        return show(parent, directory, title, fileChooser);
    }

    /**
     * Directory variant of chooseFile with no filter; it gives null when the dialog is canceled.
     */
    @Nullable
    public static File chooseDirectory(Component parent, @Nullable File directory, String title, @Nullable DirectoryChooser chooser) {
        return show(parent, directory, title, chooser != null ? chooser : new DirectoryChooser());
    }

    /**
     * Only APPROVE_OPTION returns the selection; cancel, closing the dialog and ERROR_OPTION all
     * give null. A null directory leaves the chooser's current directory unchanged, which for a
     * reused chooser is wherever it was last.
     */
    private static File show(Component parent, File directory, String title, JFileChooser fileChooser) {
        fileChooser.setDialogTitle(title);
        if (directory != null) {
            fileChooser.setCurrentDirectory(directory);
        }
        return fileChooser.showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
    }
}
