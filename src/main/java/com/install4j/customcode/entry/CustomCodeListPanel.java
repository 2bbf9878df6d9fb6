/*
 * Undoable list of the project's custom code entries inside the custom code step. New entries are
 * defined through CustomCodeEntryDialog. acceptsConfig rejects any path entry that lies in the
 * application's extensions directory before the inherited check runs. Each change calls modified,
 * which updates the step and marks the frame as modified, and the undo texts name the number of
 * entries involved. The nested CustomCodeCellRenderer draws each entry with an icon, a type label
 * and its location in bold, and turns the location red when the file is not found.
 */
package com.install4j.customcode.entry;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.StyledLabelUtil;
import com.welneria.internal.gui.list.ElementRenderer;
import com.welneria.internal.gui.list.StyledElementRenderer;
import com.install4j.GuiSupport;
import com.install4j.Install4JApplication;
import com.install4j.config.application.CustomCode;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.UndoableListPanel;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.editor.binding.ViewActivatorProvider;
import com.install4j.dsl.annotations.BaseConfigProvider;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.editor.model.EntryTypeDialog;
import com.install4j.editor.entries.PathEntryPanel;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.gui.steps.installer.CustomCodeStep;
import com.jidesoft.swing.StyledLabelBuilder;

import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel for maintaining the custom code entries.
 */
public class CustomCodeListPanel extends UndoableListPanel {

    private static final Icon entryIcon = Icons.FILE;

    private CustomCodeStep owner;

    public CustomCodeListPanel(CustomCodeStep owner, BindingContext context) {
        super(owner, context);
        this.owner = owner;
        // isAutoInitSelector returns false, so the selector is initialised here instead, after
        // owner has been stored.
        initSelector();
    }

    @Override
    protected EntryTypeDialog createDialog() {
        return new CustomCodeEntryDialog(owner);
    }

    protected PathEntry asEntry(ConfigSection model) {
        return (PathEntry)model;
    }

    @Override
    protected boolean isAutoInitSelector() {
        return false;
    }

    @Override
    protected ElementRenderer createCellRenderer() {
        return new CustomCodeCellRenderer(owner.getFrame());
    }

    @Override
    protected boolean acceptsConfig(ConfigSection model) {
        if (model instanceof PathEntry) {
            PathEntry pathEntry = (PathEntry) model;
            // The entry's path, resolved against ".", is compared as a string prefix with the path
            // of the extensions directory.
            if (new File(pathEntry.resolveAgainst(".")).getPath().startsWith(Install4JApplication.getInstance().getExtensionsDir().getPath())) {
                GuiSupport.showMessage(this, "Extensions cannot be added to custom code",
                        "Elements from the install4j extensions directory cannot be added to the custom code." +
                                "\n\nExtension JAR files are automatically available in custom code and they are added" +
                                "\nto a media file if a bean from the extension is used in an installer application.", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // Path entries that pass, and configs that are not path entries at all, go on to the
        // inherited acceptance check.
        return super.acceptsConfig(model);
    }

    @Override
    public void modified() {
        // The step updates its own state first, and then the whole frame is flagged as having
        // unsaved changes.
        owner.updateState();
        owner.getFrame().setModified(true);
    }

    @Override
    public String getItemName(boolean plural) {
        return plural ? "custom code entries" : "custom code entry";
    }

    @Nls
    @NotNull
    public String getAddedEntryText(PathEntry item) {
        return "Added custom code entry";
    }

    @Nls
    @NotNull
    @Override
    public String getUndoRemovedText(int removedEntryCount, List removedEntries) {
        // For example, removing 3 entries gives "Removed 3 custom code entries", while removing 1
        // gives the singular text.
        return removedEntryCount > 1 ? "Removed " + removedEntryCount + " custom code entries" : "Removed custom code entry";
    }

    @Nls
    @NotNull
    @Override
    public String getUndoMovedUpText(int count, List selectedEntries) {
        // For example, a count of 2 gives "Moved up 2 custom code entries", and a count of 1 gives
        // the singular text.
        return count > 1 ? "Moved up " + count + " custom code entries" : "Moved custom code entry up";
    }

    @Nls
    @NotNull
    @Override
    public String getUndoMovedDownText(int count, List selectedEntries) {
        return count > 1 ? "Moved down " + count + " custom code entries" : "Moved down custom code entry";
    }

    @Nls
    @NotNull
    public String getEditedEntryText(PathEntry item) {
        return "Edited custom code entry";
    }

    @Nullable
    @Override
    protected ViewActivatorProvider createViewActivatorProvider(BindingContext bindingContext) {
        return ViewActivator.providerForViewSelectorItem(owner, bindingContext);
    }

    @Override
    protected ConfigSection createElement(ConfigSection entry) {
        // Only casts, so the returned element is the very object passed in, and a non-PathEntry
        // throws ClassCastException.
        return asEntry(entry);
    }

    @Nls
    @NotNull
    @Override
    public String getUndoEditedText(Object item) {
        // The edit and add undo texts cast the item to PathEntry, so every item in this list must
        // be a path entry.
        return getEditedEntryText((PathEntry) item);
    }

    @Nls
    @NotNull
    @Override
    public String getUndoAddedText(Object item) {
        return getAddedEntryText((PathEntry) item);
    }

    public static class CustomCodeCellRenderer extends StyledElementRenderer {

        private BaseConfigProvider configSource;
        public CustomCodeCellRenderer(BaseConfigProvider configSource) {
            this.configSource = configSource;
        }

        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The label is opaque only when selected, so unselected rows let the list background
            // show through.
            setOpaque(isSelected);
            Icon icon = GuiUtil.DEFAULT_ICON;
            String type = null;
            String location = null;
            String fileName = null;
            if (value instanceof CustomCode.FileEntry) {
                CustomCode.FileEntry fileEntry = (CustomCode.FileEntry) value;
                icon = entryIcon;
                location = fileEntry.resolveLocation(false);
                // The suffix test ignores case, so Foo.CLASS also counts as a class file. Any
                // other FileEntry location is labelled as a resource file.
                if (location.toLowerCase().endsWith(".class")) {
                    type = "Class file";
                } else {
                    type = "Resource file";
                }
            } else if (value instanceof CustomCode.DirectoryEntry) {
                CustomCode.DirectoryEntry directoryEntry = (CustomCode.DirectoryEntry)value;
                icon = PathEntryPanel.directoryIcon;
                location = directoryEntry.resolveLocation(false);
                type = "Directory";
            } else if (value instanceof CustomCode.ScanDirectoryEntry) {
                CustomCode.ScanDirectoryEntry scanDirectoryEntry = (CustomCode.ScanDirectoryEntry)value;
                icon = PathEntryPanel.scanDirectoryIcon;
                location = scanDirectoryEntry.resolveLocation(false);
                type = "Scan directory";
            } else if (value instanceof CustomCode.ArchiveEntry) {
                CustomCode.ArchiveEntry archiveEntry = (CustomCode.ArchiveEntry)value;
                icon = PathEntryPanel.archiveIcon;
                location = archiveEntry.resolveLocation(false);
                // For archives only, existence is checked on the path resolved against "." instead
                // of on the displayed location.
                fileName = archiveEntry.resolveAgainst(".");
                type = "Archive";
            } else if (value instanceof CustomCode.ResourceEntry) {
                CustomCode.ResourceEntry resourceEntry = (CustomCode.ResourceEntry)value;
                icon = entryIcon;
                location = resourceEntry.resolveLocation(false);
                type = "Resource file";
            }

            StringBuilder htmlBuilder = new StringBuilder();
            if (type != null) {
                // Existence is resolved against the base config of the provider given to this
                // renderer.
                boolean exists = LauncherFiles.exists2(fileName != null ? fileName : location, configSource.getBaseConfig());
                // Builds StyledLabel markup such as "Directory {lib:bold}". For a missing file
                // ",f:(255,0,0)" is added inside the braces, giving "Directory
                // {lib:bold,f:(255,0,0)}". The location is escaped so that characters in the path
                // are not read as markup.
                htmlBuilder.append(type).append(" {").append(StyledLabelUtil.escape(location)).append(":bold");
                if (!exists) {
                    htmlBuilder.append(",f:(255,0,0)");
                }
                htmlBuilder.append("}");
            } else {
                // A value of any other type shows a red "unknown entry" with the default icon.
                htmlBuilder.append("{unknown entry:f:(255,0,0)}");
            }

            setIcon(icon);
            // Removes the style ranges left from the previous row, because one renderer instance
            // draws every cell.
            clearStyleRanges();
            StyledLabelBuilder.setStyledText(this, htmlBuilder.toString());
        }
    }
}
