/*
 * Lets the user keep the launcher configuration's list of native library directories through a
 * file list selector limited to directories. loadSettings fills the selector from
 * NativeLibraryDirectories, and saveSettings stores the selector's list back. Each directory
 * picked in a chooser goes through convertFile, which calls the abstract resolveDirectory that
 * subclasses supply. The inner selector keeps its chooser start directory in step with the page
 * through getConfigFile and saveConfigFile. It also prefers page-supplied file and directory
 * choosers over its own. Subclasses can insert entries through addDirectory and take over adding
 * through allowsAdd.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.list.ElementRenderer;
import com.welneria.internal.gui.list.StyledElementRenderer;
import com.welneria.internal.gui.selector.files.FileListSelector;
import com.install4j.b.b.classpath.NativeLibraryDirectories;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class NativeLibraryPage extends AbstractConfigPage {

    private static final String PAGE_NAME = NativeLibraryPage.class.getName();

    /**
     * Assigned in createComponents and used by load, save, layout and addDirectory, so all of them
     * depend on that method having run.
     */
    private LibraryDirectoryChooser libraryChooser;

    public NativeLibraryPage(ConfigEditor editor) {
        super(editor, PAGE_NAME);
        initPage();
    }

    @Override
    protected String getTitle() {
        return "Configure native library directories";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        NativeLibraryDirectories configParameters = getConfig().getLauncherConfig().getNativeLibraryDirectories();
        libraryChooser.setFiles(configParameters.getDirectories(false));
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        NativeLibraryDirectories configParameters = getConfig().getLauncherConfig().getNativeLibraryDirectories();
        // Stores the directories in the selector's list order; isSortable returns false for this
        // list.
        configParameters.setDirectories(libraryChooser.getFiles());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        libraryChooser = new LibraryDirectoryChooser(this);
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new MultilineLabel("The directories configured below will be added to the native library path." +
                "<p>This is required if your application loads native libraries via <tt>System.loadLibrary()</tt> or if dependent libraries are loaded from the system library path.</p>"), "growx, wrap para");
        panel.add(libraryChooser, "grow");
        return panel;
    }

    /**
     * Maps a directory picked in a chooser to the form kept in the list; the inner selector calls
     * it from convertFile.
     */
    protected abstract File resolveDirectory(File file);

    /**
     * Defaults to false; the inner selector's doAdd checks this before running the selector's own
     * add action.
     */
    protected boolean allowsAdd() {
        return false;
    }

    /**
     * Lets subclasses append a directory without opening a chooser; it reaches the selector's
     * protected addFile, which the inner class redeclares so the enclosing page can call it.
     */
    protected void addDirectory(File selectedFile) {
        NativeLibraryPage.this.libraryChooser.addFile(selectedFile);
    }

    private static class LibraryDirectoryRenderer extends StyledElementRenderer {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
            // Paints a background only for the selected row, and shows a folder icon on every
            // entry.
            setOpaque(isSelected);
            setIcon(Icons.FOLDER);
        }
    }

    private class LibraryDirectoryChooser extends FileListSelector {
        public LibraryDirectoryChooser(JComponent componentToHide) {
            super(componentToHide);
        }

        @Override
        public void doAdd() {
            // Runs the selector's own add action only while allowsAdd returns false, which is the
            // default here; a subclass returning true handles adding itself, for example through
            // addDirectory.
            if (!allowsAdd()) {
                super.doAdd();
            }
        }

        // overridden so that the enclosing page can add entries directly
        @Override
        protected void addFile(File selected) {
            super.addFile(selected);
        }

        @Override
        protected String getItemDescription() {
            return "native library directory";
        }

        @Override
        public String getItemName(boolean plural) {
            return plural ? "native library directories" : "native library directory";
        }

        @Override
        protected FileSystemChooserType getChooserType() {
            return FileSystemChooserType.DIRECTORIES;
        }

        @Override
        protected MultiFileFilter getFileFilter() {
            return null;
        }

        @Override
        protected File getCurrentDirectory() {
            // Choosers open in the page's shared config directory, and setCurrentDirectory saves a
            // newly chosen directory there, so the next chooser opens where the last one ended.
            return getConfigFile();
        }

        @Override
        protected void setCurrentDirectory(File selectedFile) {
            NativeLibraryPage.this.saveConfigFile(selectedFile);
        }

        @Override
        protected FileChooser createFileChooser() {
            // getFileChooser(true) may return null, and then the selector's default chooser is
            // built; createDirectoryChooser below uses the same fallback.
            FileChooser fileChooser = getFileChooser(true);
            if (fileChooser != null) {
                return fileChooser;
            }

            return super.createFileChooser();
        }

        @Override
        protected DirectoryChooser createDirectoryChooser() {
            DirectoryChooser directoryChooser = getDirectoryChooser(true);
            if (directoryChooser != null) {
                return directoryChooser;
            }
            return super.createDirectoryChooser();
        }

        @Override
        protected File convertFile(File directory) {
            return resolveDirectory(directory);
        }

        @Override
        protected boolean isSortable() {
            return false;
        }

        @Override
        protected ElementRenderer createCellRenderer() {
            return new LibraryDirectoryRenderer();
        }
    }
}
