/*
 * Concrete file selector with the one FileColumn, which is also the default column, and with
 * multiple-files mode on. Rows are created as FileNode through createElement and then
 * createFileNode. That same path is used when files chosen in the cell editor's callback are
 * added.
 */
package com.install4j.c.d.b.filelist;

import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableRow;
import com.install4j.variables.ComponentFactory;
import com.install4j.c.d.b.FileChooserCallback;

import org.jetbrains.annotations.NotNull;

public class FileSelector extends AbstractFileSelector<FileNode> {

    public FileSelector(ComponentFactory project, FileChooserCallback settings) {
        super(project, settings);
    }

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        return FileColumn.values();
    }

    @NotNull
    protected FileColumn getFileColumn() {
        return FileColumn.FILE;
    }

    /**
     * Override point for subclasses that need another row type; createElement always goes through
     * here.
     */
    protected FileNode createFileNode(String path) {
        return new FileNode(path, this);
    }

    @Override
    protected boolean isMultipleFiles() {
        return true;
    }

    @Override
    @NotNull
    protected ColumnSpecProvider getDefaultColumn() {
        return getFileColumn();
    }

    @Override
    protected TableRow createElement(String path) {
        return createFileNode(path);
    }
}
