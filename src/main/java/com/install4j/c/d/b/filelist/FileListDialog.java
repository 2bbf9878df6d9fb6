/*
 * Dialog around a FileSelector for editing a list of files. Callers use either showDialog with
 * File arrays or setPaths and getPaths with path strings. initDialog, run from the constructor,
 * calls setupControls to create the selector before createCenterPanel puts it in a single growing
 * MigLayout cell. initialFiles holds the list as loaded so that cancelling can tell whether
 * anything changed. OK first commits any open cell edit, and cancel drops it before comparing.
 */
package com.install4j.c.d.b.filelist;

import com.welneria.internal.gui.BaseDialog;
import com.install4j.GuiSupport;
import com.install4j.variables.ComponentFactory;
import com.install4j.c.d.b.FileChooserCallback;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FileListDialog extends BaseDialog {
    private static final int FRAME_WIDTH = 500;
    private static final int FRAME_HEIGHT = 400;
    private String titleText;
    private FileChooserCallback settings;
    private AbstractFileSelector fileSelector;
    private ComponentFactory project;
    /**
     * Snapshot set by showDialog and setPaths. doCancel compares it element by element with the
     * table contents.
     */
    private File[] initialFiles;

    public FileListDialog(String titleText, FileChooserCallback settings, ComponentFactory project, Window owner) {
        super(owner);
        this.titleText = titleText;
        this.settings = settings;
        this.project = project;
        initDialog();
    }

    /**
     * Shows the dialog and returns the edited files, or null if the dialog was canceled.
     */
    public File[] showDialog(File[] files) {
        this.initialFiles = files;
        fileSelector.setFiles(files);
        setVisible(true);
        if (isCanceled()) {
            return null;
        }
        return fileSelector.getFiles();
    }

    @Override
    protected String getTitleText() {
        return titleText;
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        fileSelector = new FileSelector(project, settings);
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        panel.add(fileSelector, "grow");
        return panel;
    }

    @Override
    protected int getFrameWidth() {
        return FRAME_WIDTH;
    }

    @Override
    protected int getFrameHeight() {
        return FRAME_HEIGHT;
    }

    public void setPaths(List<String> paths) {
        // Each path becomes a File, and an empty list gives an empty array. The snapshot is
        // replaced, so a later cancel compares against exactly these paths.
        initialFiles = paths.stream().map(File::new).toArray(size -> new File[size]);
        fileSelector.setFiles(initialFiles);
    }

    public List<String> getPaths() {
        // Converts the current rows back to path strings in table order.
        return Arrays.stream(fileSelector.getFiles()).map(File::getPath).collect(Collectors.toList());
    }

    @Override
    protected void doOk() {
        // If the open edit cannot be committed, OK does nothing and the dialog stays open.
        if (!fileSelector.stopCellEditing()) {
            return;
        }
        super.doOk();
    }

    @Override
    protected void doCancel() {
        // The open edit is dropped before reading the files, so an uncommitted cell value is not
        // counted as a change. For example, initial [a, b] and current [a] differ, so the user is
        // asked before closing.
        fileSelector.cancelCellEditing();
        File[] files = fileSelector.getFiles();
        // unsaved changes have to be confirmed before the dialog is closed
        if (!Arrays.equals(initialFiles, files) && !GuiSupport.confirmDiscardChanges()) {
            return;
        }
        super.doCancel();
    }
}
