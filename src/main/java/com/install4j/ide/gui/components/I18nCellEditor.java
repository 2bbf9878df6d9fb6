/*
 * File editor with an extra New button that asks the callback for a new file, creates it empty on
 * disk and puts its project-relative path into the field. If creating the file fails, an error
 * dialog shows the message, titled with the button's tooltip.
 */
package com.install4j.ide.gui.components;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.c.d.b.FileChooserCallback;
import com.install4j.gui.ProjectContext;
import com.install4j.variables.ComponentFactory;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * File editor for localized files that can also create a new, empty file of its kind. Paths of new
 * files are relative to the project file where possible.
 */
public class I18nCellEditor extends FileEditor {

    public I18nCellEditor(JTextField textField, TableSelector<?> selector, JTable table, ComponentFactory settings, FileChooserCallback fileBrowser,
                          ProjectContext context, Component owner, TextSource.Kind kind) {
        // The button is created here and passed on, because the private constructor needs the same
        // button both for super and for its listener.
        this(textField, table, settings, fileBrowser, context, owner, kind, new JButton("New"));
    }

    private I18nCellEditor(JTextField textField, JTable table, ComponentFactory settings, FileChooserCallback fileBrowser,
                           ProjectContext context, Component owner, TextSource.Kind kind, JButton newButton) {
        // The button goes in as the extra component, between the field and the choose button.
        super(textField, table, settings, fileBrowser, newButton);
        newButton.setToolTipText("Create a new " + kind.getNoun());
        newButton.addActionListener(e -> {
            File file = getFileBrowser().newFile(e);
            if (file != null) {
                try {
                    // createNewFile leaves an existing file untouched and throws no error for it,
                    // so picking an existing file just fills in its path.
                    file.createNewFile();
                    setFile(new File(context.getProject().toRelativePath(file.getPath())));
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(owner, ex.getMessage(), newButton.getToolTipText(), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }
}
