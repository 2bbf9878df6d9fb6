/*
 * Connects the search sequence list to an ElementEditor. Each add, remove, move-up, move-down and
 * rename hook of the superclass is forwarded to that editor, which is built against the view item
 * of the search-step list. The describe and undo-text methods give fixed wording for those
 * actions, switching between singular and plural by the count given.
 */
package com.install4j.searchsequence2;

import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.editor.binding.ElementEditor;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.dsl.annotations.BaseConfigProvider;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.gui.launcher.ChooserFactory;
import com.install4j.gui.ProjectContext;

import java.awt.Component;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SearchSequenceEditor extends WindowsRegistryJdkSearch {
    /**
     * Created once in the constructor and receives every change notification this editor forwards.
     */
    private ElementEditor<ConfigSection> listEditor;

    public SearchSequenceEditor(Component parent, ViewSelectorItem searchStepListItem, ProjectContext frame, BaseConfigProvider configProvider, ChooserFactory chooserFactory) {
        super(parent, frame, configProvider, chooserFactory);
        // The activator provider is tied to the search-step list item, so undo and redo can bring
        // that view up.
        this.listEditor = new ElementEditor<>(this, frame, ViewActivator.providerForViewSelectorItem(searchStepListItem, frame));
    }

    protected void addEntry(ConfigSection entry) {
        listEditor.notifyAdded(entry);
    }

    @Override
    protected void elementsRemoved(int[] rowIndices, List<ConfigSection> removedEntries) {
        listEditor.notifyRemoved(rowIndices, removedEntries);
    }

    @Override
    protected void elementsMovedUp(int[] rowIndices, List<ConfigSection> selectedEntries) {
        listEditor.notifyMovedUp(rowIndices, selectedEntries);
    }

    @Override
    protected void elementsMovedDown(int[] rowIndices, List<ConfigSection> selectedEntries) {
        listEditor.notifyMovedDown(rowIndices, selectedEntries);
    }

    @Override
    protected void onNameChanged(@NotNull ConfigSection entry, @NotNull String undoEditedText) {
        listEditor.onNameChanged(entry, undoEditedText);
    }

    @NotNull
    public String describeAdded(ConfigSection element) {
        return "Added search sequence entry";
    }

    @Override
    @NotNull
    public String getUndoRemovedText(int i, List<ConfigSection> restoredElements) {
        // Counts above one give the plural text with the number, so 2 gives "Removed 2 search
        // sequence entries"; anything else gets the singular.
        return i > 1 ? "Removed " + i + " search sequence entries" : "Removed search sequence entry";
    }

    @Override
    @NotNull
    public String getUndoMovedUpText(int i, List<ConfigSection> restoredElements) {
        return i > 1 ? "Moved up " + i + " search sequence entries" : "Moved up search sequence entry";
    }

    @Override
    @NotNull
    public String getUndoMovedDownText(int i, List<ConfigSection> restoredElements) {
        return i > 1 ? "Moved down " + i + " search sequence entries" : "Moved down search sequence entry";
    }

    @NotNull
    public String describeEdited(ConfigSection element) {
        return "Edited search sequence entry";
    }

    @Override
    protected void elementAdded(Object element) {
        // The cast throws ClassCastException if the element is not a ConfigSection.
        addEntry((ConfigSection) element);
    }

    @Override
    @NotNull
    public String getUndoEditedText(ConfigSection element) {
        // The text is the same fixed wording for every element.
        return describeEdited((ConfigSection) element);
    }

    @Override
    @NotNull
    public String getUndoAddedText(ConfigSection element) {
        return describeAdded((ConfigSection) element);
    }
}
