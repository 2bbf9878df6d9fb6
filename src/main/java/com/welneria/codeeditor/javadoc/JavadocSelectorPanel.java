/*
 * Table selector for Javadoc locations with one editable LOCATION column. That column's spec
 * carries JavadocEditor.javadocDirectoryContext. getCellEditor recognizes this context and hands
 * out a JavadocEditor instead of the default editor. chooseDirectory offers a directory chooser
 * parented to the panel's window.
 */
package com.welneria.codeeditor.javadoc;

import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableSelector;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.Nls;

/**
 * Table of Javadoc locations; the location column is edited with a JavadocEditor.
 */
public abstract class JavadocSelectorPanel<E extends JavadocEntry> extends TableSelector<E> {
    enum JavadocColumn implements ColumnSpecProvider {
        /**
         * The name comes from the localized messages, and the column is 400 wide and editable; its
         * editor context is what getCellEditor matches on.
         */
        LOCATION(new ColumnSpec().withName(Messages.get("javadoc.location.column")).withWidth(400).withEditable(true)
                .withEditorContext(JavadocEditor.javadocDirectoryContext));

        private final ColumnSpec columnSpec;

        JavadocColumn(ColumnSpec columnSpec) {
            this.columnSpec = columnSpec;
        }

        @Override
        public ColumnSpec getColumnSpec() {
            return columnSpec;
        }
    }

    protected JavadocSelectorPanel(Component parent) {
        super(parent);
    }

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        return JavadocColumn.values();
    }

    @Override
    protected TableCellEditor getCellEditor(ColumnSpec columnSpec) {
        // A new editor is created on every call; specs without this context get the selector's
        // default editor.
        if (JavadocEditor.javadocDirectoryContext.equals(columnSpec.getEditorContext())) {
            return new JavadocEditor();
        }
        return super.getCellEditor(columnSpec);
    }

    /**
     * Lets the user choose a Javadoc directory, starting at the given one, and returns its path, or
     * null if the chooser was canceled.
     */
    public String chooseDirectory(File initialDirectory, @Nls String title) {
        JFileChooser chooser = new JFileChooser(initialDirectory);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The dialog's parent is the window that holds this panel, or null while the panel is in
        // no window; only directories can be picked.
        if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(this)) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().getPath();
        }
        return null;
    }
}
