/*
 * Keeps an editable table of File values, showing each one as its path text. The base text table
 * selector converts in both directions through toValue and toText, which delegate to the
 * overridable toFile and toPath. setFiles loads the table and getFiles reads it back as an array.
 * For a String column tagged with MULTIPLE_FILES_CONTEXT, getCellEditor builds a
 * ValidatingCellEditor whose callback turns each chosen file into a row through the subclass's
 * createElement. The constructor stores project and settings before its own initSelector call;
 * getCellEditor reads both fields, so keep that order.
 */
package com.install4j.c.d.b.filelist;

import com.welneria.internal.gui.WindowUtil;
import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.fields.ExtendedTextField;
import com.welneria.internal.gui.selector.table.TextTableSelector;
import com.install4j.GuiSupport;
import com.install4j.variables.ComponentFactory;
import com.install4j.c.d.b.EditorType;
import com.install4j.c.d.b.FileChooserCallback;
import com.install4j.c.d.b.ValidatingCellEditor;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.validation.ValidationResult;

import java.awt.EventQueue;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractFileSelector<E extends TableRow> extends TextTableSelector {
    /**
     * Shared marker for the file column: FileColumn.FILE carries it, and isFileColumn looks for
     * it.
     */
    public static final EditorContext MULTIPLE_FILES_CONTEXT = new EditorContext("multipleFiles");
    /**
     * One renderer instance, shared by every selector, for all String columns.
     */
    private static final DefaultTableCellRenderer FILE_RENDERER = new DefaultTableCellRenderer();

    private FileChooserCallback settings;
    private ComponentFactory project;

    protected AbstractFileSelector(ComponentFactory project, FileChooserCallback settings) {
        super(null);
        this.project = project;
        this.settings = settings;
        initSelector();
    }

    /**
     * When true, the file editor's text field gets the "showInstallerRuntimeVariables" client
     * property.
     */
    protected abstract boolean isMultipleFiles();

    @Override
    protected boolean isAutoInitSelector() {
        return false;
    }

    @Override
    protected TableCellEditor getCellEditor(ColumnSpec columnSpec) {
        if (isFileColumn(columnSpec)) {
            ExtendedTextField editor = createEditorTextField();
            if (isMultipleFiles()) {
                editor.putClientProperty("showInstallerRuntimeVariables", Boolean.TRUE);
            }
            // The callback runs later on the event thread and casts each element to File. A row is
            // appended only if its validation result is OK. Failures are counted into one flag, so
            // three files with one invalid give two new rows and a single message.
            return new ValidatingCellEditor(editor, EditorType.DEFAULT, getTable(), project, settings, files -> EventQueue.invokeLater(() -> {
                boolean error = false;
                for (Object value : files) {
                    File file = (File) value;
                    TableRow element = createElement(file.getPath());
                    if (element.getValidationResult() == ValidationResult.OK) {
                        addRow(element);
                    } else {
                        error = true;
                    }
                }
                if (error) {
                    GuiSupport.showMessage(WindowUtil.getActiveWindow(), "Not all files were added due to to validation errors.", null, 2);
                }
            }));
        }
        return super.getCellEditor(columnSpec);
    }

    private boolean isFileColumn(ColumnSpec columnSpec) {
        // Both tests must pass: a String column without this context, or a non-String column with
        // it, falls through to the default editor.
        return columnSpec.getType() == String.class && MULTIPLE_FILES_CONTEXT.equals(columnSpec.getEditorContext());
    }

    @Override
    protected TableCellRenderer getCellRenderer(ColumnSpec columnSpec) {
        // Every String column gets the shared renderer, not only the file column.
        if (columnSpec.getType() == String.class) {
            return FILE_RENDERER;
        }
        return super.getCellRenderer(columnSpec);
    }

    public void setFiles(@Nullable File[] files) {
        // A null array becomes an empty list, so passing null clears the table instead of failing.
        setValues(files == null ? Collections.emptyList() : Arrays.asList(files));
    }

    @NotNull
    protected File toFile(@NotNull String path) {
        return new File(path);
    }

    @NotNull
    protected String toPath(@NotNull File file) {
        return file.getPath();
    }

    @Override
    @NotNull
    protected Object toValue(@NotNull String text) {
        return toFile(text);
    }

    @Override
    @NotNull
    protected String toText(@NotNull Object value) {
        // Every value in the table must be a File, or this cast throws ClassCastException.
        return toPath((File) value);
    }

    public File[] getFiles() {
        // toArray sizes the result to the list, so an empty table gives an empty array, never
        // null.
        return (File[]) getValues().toArray(new File[0]);
    }
}
