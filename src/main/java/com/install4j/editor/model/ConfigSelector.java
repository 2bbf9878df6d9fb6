/*
 * Provides a list editor whose add and edit actions go through an EntryTypeDialog that is created
 * on demand and cached. createElement turns each section the dialog returns into a list element.
 * Remove and move read the selected indices and elements before the superclass acts, then pass
 * them to hooks that subclasses can override. The hooks therefore see the positions as they were
 * before the change.
 */
package com.install4j.editor.model;

import com.welneria.internal.gui.selector.list.ListSelector;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

import com.install4j.dsl.annotations.ConfigSection;

public abstract class ConfigSelector<E extends ConfigSection> extends ListSelector<E> {

    /**
     * Cached dialog. getDialog replaces it when the selector's window changes.
     */
    private EntryTypeDialog dialog;

    protected ConfigSelector(Component component) {
        super(component);
    }

    protected abstract EntryTypeDialog createDialog();

    protected EntryTypeDialog getDialog() {
        // If the selector now sits in a different window than the one the dialog was built for,
        // the old dialog is disposed and a new one is created for the current window.
        Window window = SwingUtilities.getWindowAncestor(this);
        if (dialog != null && dialog.getParentWindow() != window) {
            dialog.dispose();
            dialog = null;
        }
        if (dialog == null) {
            dialog = createDialog();
        }
        return dialog;
    }

    @Override
    public void doAdd() {
        // showDialog returns null on cancel, and acceptsConfig can reject a section. Only an
        // accepted section is added, selected as the last row and marked as modified.
        ConfigSection configSection = getDialog().showDialog();
        if (configSection != null) {
            if (acceptsConfig(configSection)) {
                addItem(configSection);
                selectLast();
                modified();
            }
        }
    }

    /**
     * The element is in the list before elementAdded runs, so the hook sees it in place.
     */
    protected void addItem(@NotNull ConfigSection configSection) {
        E element = createElement(configSection);
        addElement(element);
        elementAdded(element);
    }

    @Override
    protected void doRemove() {
        // The indices and elements must be read before super.doRemove, because afterwards the list
        // no longer holds them at those positions.
        int[] indices = getSelectedIndices();
        List<E> removed = selectedElements(indices);
        super.doRemove();
        elementsRemoved(indices, removed);
    }

    @Override
    public void moveItemUp() {
        // For example, with index 2 selected, the hook gets [2] and the element that was there,
        // which by then sits at index 1.
        int[] indices = getSelectedIndices();
        List<E> moved = selectedElements(indices);
        super.moveItemUp();
        elementsMovedUp(indices, moved);
    }

    @Override
    public void moveItemDown() {
        int[] indices = getSelectedIndices();
        List<E> moved = selectedElements(indices);
        super.moveItemDown();
        elementsMovedDown(indices, moved);
    }

    /**
     * The indices refer to the current list. The result keeps the order of the indices.
     */
    private List<E> selectedElements(int[] indices) {
        List<E> elements = new ArrayList<>();
        for (int index : indices) {
            elements.add(getElementsInternal().get(index));
        }
        return elements;
    }

    /**
     * Called after an element was added, so subclasses can record the change.
     */
    protected void elementAdded(Object element) {
    }

    protected void elementsRemoved(int[] indices, List<E> elements) {
    }

    protected void elementsMovedUp(int[] indices, List<E> elements) {
    }

    protected void elementsMovedDown(int[] indices, List<E> elements) {
    }

    protected abstract E createElement(ConfigSection configSection);

    /**
     * The default accepts every section.
     */
    protected boolean acceptsConfig(ConfigSection configSection) {
        return true;
    }

    @Override
    protected boolean isEditSupported() {
        return true;
    }

    @Override
    protected void doEdit() {
        // The method does nothing when no single element is returned.
        ConfigSection config = (ConfigSection) getSingleSelectedElement();
        if (config == null) {
            return;
        }
        // A change is detected only through toString. When the text differs after editing,
        // onNameChanged, modified and repaint run. Edits that leave toString unchanged raise none
        // of them here.
        String oldName = config.toString();
        getDialog().editConfig(config);
        if (!oldName.equals(config.toString())) {
            onNameChanged((E) config, oldName);
            modified();
            repaint();
        }
    }

    protected void onNameChanged(@NotNull E config, @NotNull String oldName) {

    }

}
