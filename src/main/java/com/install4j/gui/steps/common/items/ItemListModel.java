/*
 * A Swing list model that reads its rows directly from the project's item list and wraps the user
 * operations on that list. Subclasses supply the dialogs and list changes through the abstract
 * element methods, and the texts through the description methods. Each public operation calls the
 * subclass, fires the matching list event, then marks the project modified and registers an undo
 * edit. removeItem, insertItem and moveItem with record false change the list and fire events
 * without marking anything or registering an edit.
 */
package com.install4j.gui.steps.common.items;

import com.install4j.c.d.b.i.undo.AddItemEdit;
import com.install4j.c.d.b.i.undo.DeleteItemEdit;
import com.install4j.c.d.b.i.undo.MoveItemEdit;
import com.install4j.c.d.b.i.undo.TextEdit;
import com.install4j.config.BuildConfigBase;
import com.install4j.config.ConfigItemList;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.gui.ProjectContext;

import java.awt.Cursor;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractListModel;

import org.jetbrains.annotations.NotNull;

/**
 * List model of the items of an item step, such as launchers or media files. The user operations
 * change the project's item list and post undoable edits with the descriptions of the subclass.
 */
public abstract class ItemListModel<E extends BuildConfigBase> extends AbstractListModel<Object> {
    /**
     * The step that shows this list; it supplies the project context and is passed to every undo
     * edit.
     */
    private final ItemSelector<E> step;

    protected ItemListModel(ItemSelector<E> step) {
        this.step = step;
    }

    public ItemSelector<E> getStep() {
        return step;
    }

    public ProjectContext getContext() {
        return step.getFrame();
    }

    public abstract boolean isIdUnique(String id, Object toIgnore);

    public abstract boolean isNameUnique(String name, Object toIgnore);

    protected abstract boolean removeElement(int index);

    protected abstract boolean copyElement(int index);

    protected abstract boolean renameElement(int index);

    protected abstract String getElementName(int index);

    protected abstract boolean editElement(int index);

    protected abstract boolean addElement();

    protected abstract ConfigItemList<E> getItemList();

    protected abstract BuildConfigBase copyItem(BuildConfigBase item);

    @NotNull
    protected abstract String getAddedDescription();

    @NotNull
    protected abstract String getRemovedDescription();

    @NotNull
    protected abstract String getCopiedDescription();

    @NotNull
    protected abstract String getDraggedDescription();

    @NotNull
    protected abstract String getRenamedDescription();

    @NotNull
    protected abstract String getEditedDescription(String elementName);

    @Override
    public Object getElementAt(int index) {
        // Rows are read live from the item list, so every change to that list must be followed by
        // the matching fire call, or the JList shows stale rows.
        return getItems().get(index);
    }

    private List<E> getItems() {
        return getItemList().getItems();
    }

    public void add() {
        // Nothing is recorded here; addNewItem does that when an item is appended.
        addElement();
    }

    public void edit(int index) {
        // Editing only marks the project modified and registers no undo edit.
        if (editElement(index)) {
            getContext().setModified(true);
        }
    }

    public void remove(int index) {
        // The item is fetched before removal so the delete edit receives the removed object and
        // its former index.
        E item = getItems().get(index);
        if (removeElement(index)) {
            fireIntervalRemoved(this, index, index);
            changed(new DeleteItemEdit<>(step, item, index, getRemovedDescription(), getContext()));
        }
    }

    public void copy(int index) {
        if (copyElement(index)) {
            // The copy is read from the last position, so copyElement must append it: with 3 items
            // before the copy, it sits at index 3.
            int last = getSize() - 1;
            fireIntervalAdded(this, last, last);
            changed(new AddItemEdit<>(step, getItems().get(last), last, getCopiedDescription(), getContext()));
        }
    }

    public void rename(int index) {
        E item = getItems().get(index);
        // The old name is read before renameElement changes it, so the text edit receives it.
        String oldName = item.getName(false);
        if (renameElement(index)) {
            fireContentsChanged(this, index, index);
            changed(new TextEdit<>(step, item, oldName, index, getRenamedDescription(), getContext(), getContext().isEditing()));
        }
    }

    /**
     * Appends a new item, as the subclasses' addElement does after its wizard.
     */
    protected void addNewItem(E item) {
        getItemList().addItem(item);
        // addItem must append, since the new index is taken as the last one: with 4 items after
        // adding, the event covers index 3.
        int index = getSize() - 1;
        fireIntervalAdded(this, index, index);
        changed(new AddItemEdit<>(step, item, index, getAddedDescription(), getContext()));
    }

    /**
     * The name for a copy of the named item, unique among the items.
     */
    protected String getCopyName(String name) {
        // For example, "Launcher" gives "Copy of Launcher", or "Copy of Launcher 2" if that name
        // is taken.
        return getNewName("Copy of " + name);
    }

    /**
     * The name, with a number appended if another item has it already.
     */
    protected String getNewName(String name) {
        String newName = name;
        // Numbering starts at 2, so a taken "Setup" leads to tries of "Setup 2", "Setup 3" and so
        // on; no item is passed to ignore.
        for (int i = 2; !isNameUnique(newName, null); i++) {
            newName = name + " " + i;
        }
        return newName;
    }

    /**
     * Creates something slow, such as a wizard, with the wait cursor shown on the step.
     */
    protected <T> T createWithProgress(Supplier<T> supplier, String message) {
        step.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            return supplier.get();
        } finally {
            // The finally block restores the default cursor even when the supplier throws.
            step.setCursor(null);
        }
    }

    public void removeItem(int index) {
        getItems().remove(index);
        fireIntervalRemoved(this, index, index);
    }

    public void insertItem(E item, int index) {
        getItems().add(index, item);
        fireIntervalAdded(this, index, index);
    }

    /**
     * Moves an item, as dragging it does; record posts an undoable edit of the move.
     */
    public void moveItem(int fromIndex, int toIndex, boolean record) {
        // Removing first shifts the later items down, so toIndex counts positions in the list
        // without the item: moving 1 to 3 in A, B, C, D gives A, C, D, B.
        E item = getItems().remove(fromIndex);
        getItems().add(toIndex, item);
        // One event covers every row between the two positions, because all of them shifted.
        fireContentsChanged(this, Math.min(fromIndex, toIndex), Math.max(fromIndex, toIndex));
        if (record) {
            changed(new MoveItemEdit<>(fromIndex, toIndex, step, item, toIndex, getDraggedDescription(), getContext()));
        }
    }

    /**
     * Widens the inherited protected method to public so other classes can announce row changes.
     */
    @Override
    public void fireContentsChanged(Object source, int index0, int index1) {
        super.fireContentsChanged(source, index0, index1);
    }

    private void changed(ConfigUndoableEdit edit) {
        // Every recorded operation marks the project modified before handing its edit to the
        // project's undo manager.
        getContext().setModified(true);
        getContext().getUndoManager().registerEdit(edit);
    }
}
