/*
 * Holds the elements of an editable list in its own ArrayList, which is the only store of data;
 * the JList reads it through an inner model that is told about each insert, removal and change.
 * The Selector commands check the matching is...Supported flag, change the element list and the
 * view together, fix the selection and call modified. Actions built in setupControls are bound to
 * keys on the display component and can be shown as buttons; all but add are enabled only while
 * something is selected. Table based subclasses replace the view methods and getDisplayComponent
 * but share the element list.
 */
package com.welneria.internal.gui.selector.list;

import com.welneria.internal.AppServices;
import com.welneria.internal.gui.DialogButton;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.MouseUtil;
import com.welneria.internal.gui.ScrollPane;
import com.welneria.internal.gui.Utils;
import com.welneria.internal.gui.list.ElementRenderer;
import com.welneria.internal.gui.selector.Selector;
import com.welneria.internal.gui.selector.actions.AddAction;
import com.welneria.internal.gui.selector.actions.EditAction;
import com.welneria.internal.gui.selector.actions.MoveDownAction;
import com.welneria.internal.gui.selector.actions.MoveUpAction;
import com.welneria.internal.gui.selector.actions.RemoveAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Panel that shows a list of elements with buttons to add, edit, remove and reorder them. The
 * elements are held here; the view methods (selection, insert and remove notifications) work on a
 * JList and are overridden by table based subclasses.
 */
public abstract class ListSelector<E> extends JPanel implements Selector {
    /**
     * The component that subclass dialogs, such as the file chooser, use as their parent.
     */
    private final Component parentComponent;
    /**
     * All element data lives here; view models and selection indices refer to positions in this
     * list.
     */
    private final List<E> elements = new ArrayList<>();
    private ElementListModel listModel;
    /**
     * Created in setupControls, so it is null until initSelector runs.
     */
    private JList<E> list;
    private final List<Action> actions = new ArrayList<>();
    /**
     * The add action's button, kept for focusAddButton; it is null when buttons are not shown or
     * adding is not supported.
     */
    private JButton addButton;

    protected ListSelector(Component parentComponent) {
        super(new BorderLayout(Utils.scale(5), 0));
        this.parentComponent = parentComponent;
        // initSelector is called from this constructor, before any subclass field initializer has
        // run, so subclasses that need their own fields can delay it.
        if (isAutoInitSelector()) {
            initSelector();
        }
    }

    /**
     * Subclasses that read their own fields while the controls are set up return false and call
     * initSelector themselves.
     */
    protected boolean isAutoInitSelector() {
        return true;
    }

    public void initSelector() {
        // Controls must exist before listeners are attached and before the actions' enabled state
        // is computed.
        setupControls();
        setupEventHandlers();
        updateActions();
    }

    public Component getParentComponent() {
        return parentComponent;
    }

    protected ElementRenderer createCellRenderer() {
        return null;
    }

    @Nls
    @NotNull
    protected String getAddActionName() {
        return Messages.get("add.action");
    }

    @Nls
    @NotNull
    protected String getAddActionDescription() {
        return Messages.get("add.description");
    }

    @Nls
    @NotNull
    protected String getEditActionDescription() {
        return Messages.get("edit.description");
    }

    /**
     * Name of the elements in undo texts and messages, like "entry" or "entries".
     */
    @Nls
    protected String getItemName(boolean plural) {
        return plural ? "elements" : "element";
    }

    @Nls
    @NotNull
    protected String getDeleteMessage(int count) {
        return Messages.get("delete.elements.alert", count);
    }

    protected boolean isAddButtons() {
        return true;
    }

    protected boolean isAddSupported() {
        return true;
    }

    protected boolean isEditSupported() {
        return false;
    }

    protected boolean isRemoveSupported() {
        return true;
    }

    protected boolean isReorderSupported() {
        return true;
    }

    public boolean isEditable() {
        return true;
    }

    /**
     * Called after the user changed the elements.
     */
    public void modified() {
    }

    protected abstract void doAdd();

    public void focusAddButton() {
        if (addButton != null) {
            addButton.requestFocusInWindow();
        }
    }

    protected void doEdit() {
    }

    protected void doDuplicate() {
    }

    protected void doRemove() {
        int[] indices = getSelectedIndices();
        // Indices are removed from the highest down, so earlier removals do not shift the
        // positions still to be removed.
        for (int i = indices.length - 1; i >= 0; i--) {
            removeIndex(indices[i]);
        }
        if (indices.length > 0) {
            // Selection goes to the first removed position, clamped to the new last index:
            // removing indices 2 and 3 of 4 elements selects index 1. Removing everything gives
            // -1, which selectIndex ignores.
            selectIndex(Math.min(indices[0], elements.size() - 1), true);
            modified();
        }
    }

    @Override
    public void addItem() {
        if (isAddSupported()) {
            doAdd();
        }
    }

    public String getUndoAddedText(E element) {
        return "Added entry";
    }

    public String getUndoRemovedText(int count, List<E> removedElements) {
        return "Removed " + entries(count);
    }

    public String getUndoMovedUpText(int count, List<E> movedElements) {
        return "Moved " + entries(movedElements.size()) + " up";
    }

    public String getUndoMovedDownText(int count, List<E> movedElements) {
        return "Moved " + entries(movedElements.size()) + " down";
    }

    public String getUndoEnabledText(int count, List<E> elements) {
        return "Enabled " + entries(count);
    }

    public String getUndoDisabledText(int count, List<E> elements) {
        return "Disabled " + entries(count);
    }

    public String getUndoEditedText(E element) {
        return "Renamed entry";
    }

    /**
     * Example: 1 gives "entry" and 3 gives "3 entries".
     */
    private static String entries(int count) {
        return count == 1 ? "entry" : count + " entries";
    }

    @Override
    public void editItem() {
        if (isEditSupported()) {
            doEdit();
        }
    }

    @Override
    public void duplicateItem() {
        doDuplicate();
    }

    @Override
    public void removeItem() {
        int count = getSelectedIndices().length;
        // Nothing happens without a selection; only then is the confirmation shown, and removal
        // runs only on an affirmative answer.
        if (isRemoveSupported() && count > 0 && AppServices.getInstance().askChoice(this, Messages.get("delete.title"),
                getDeleteMessage(count), DialogButton.YES, DialogButton.NO, JOptionPane.QUESTION_MESSAGE).isAffirmative()) {
            doRemove();
        }
    }

    @Override
    public void moveItemUp() {
        int index = getLeadSelectionIndex();
        if (isReorderSupported() && index > 0) {
            // Example: lead index 3 is removed and inserted at 2, then index 2 is selected; index
            // 0 or no selection (-1) does nothing.
            insertElementAt(removeIndex(index), index - 1);
            selectIndex(index - 1, true);
            modified();
        }
    }

    @Override
    public void moveItemDown() {
        int index = getLeadSelectionIndex();
        // The move needs a selection that is not already last; with 5 elements, index 4 stays
        // where it is.
        if (isReorderSupported() && index > -1 && index < elements.size() - 1) {
            insertElementAt(removeIndex(index), index + 1);
            selectIndex(index + 1, true);
            modified();
        }
    }

    @Override
    public void enableSelection(boolean enabled) {
        changeEnabled(getSelectedIndices(), enabled);
    }

    /**
     * Enables or disables the elements at the indices.
     */
    public void changeEnabled(int[] indices, boolean enabled) {
        // Indices must be valid positions in the element list; repaint and modified happen only
        // when at least one index was given.
        for (int index : indices) {
            setElementEnabled(elements.get(index), enabled);
        }
        if (indices.length > 0) {
            getDisplayComponent().repaint();
            modified();
        }
    }

    /**
     * Sets the enabled state of an element; elements without one ignore it.
     */
    protected void setElementEnabled(E element, boolean enabled) {
    }

    protected List<E> getElementsInternal() {
        return elements;
    }

    public List<E> getElements() {
        // Returns a copy that callers can change freely; getElementsInternal gives subclasses the
        // live list.
        return new ArrayList<>(elements);
    }

    /**
     * The new elements are copied in, then the view is reset and the actions updated; modified is
     * not called.
     */
    public void setElements(List<? extends E> newElements) {
        elements.clear();
        elements.addAll(newElements);
        // newElements clears the selection, so the actions that depend on a selection end up
        // disabled.
        newElements();
        updateActions();
    }

    /**
     * Replaces the contents of the list with the elements.
     */
    public void fillListWithElements(List<? super E> list) {
        list.clear();
        list.addAll(elements);
    }

    public int getElementCount() {
        return elements.size();
    }

    public void addElement(E element) {
        insertElementAt(element, elements.size());
    }

    public void insertElementAt(E element, int index) {
        // The element list is updated before the model event, so listeners that read the model
        // already see the new entry.
        elements.add(index, element);
        insertElementIntoList(element, index);
    }

    public E removeIndex(int index) {
        // Same order as inserting: the element is gone before the view hears about it.
        E element = elements.remove(index);
        removeIndexFromList(index);
        return element;
    }

    public void setElementAt(E element, int index) {
        elements.set(index, element);
        // The model event and the repaint let either kind of display pick up the changed entry.
        listModel.fireChanged(index);
        getDisplayComponent().repaint();
    }

    public void selectIndex(int index, boolean show) {
        // A negative index, such as indexOf returns for a missing element, is ignored.
        if (index > -1) {
            setSelectedIndex(index, show);
        }
    }

    public void selectLast() {
        selectIndex(elements.size() - 1, true);
    }

    public void setSelectedElement(E element) {
        selectIndex(elements.indexOf(element), true);
    }

    public Object getSelectedObject() {
        int index = getLeadSelectionIndex();
        // The bounds check returns null when the lead index is stale or missing.
        return index > -1 && index < elements.size() ? elements.get(index) : null;
    }

    public E getSingleSelectedElement() {
        int[] indices = getSelectedIndices();
        // Null both when nothing is selected and when more than one element is selected.
        return indices.length == 1 ? elements.get(indices[0]) : null;
    }

    protected void newElements() {
        list.clearSelection();
        // Passing -1 marks the whole range as changed.
        listModel.fireChanged(-1);
    }

    protected int getLeadSelectionIndex() {
        // For a JList this lead is the smallest selected index.
        return list.getSelectedIndex();
    }

    protected void setLeadSelectionIndex(int index) {
        list.setSelectedIndex(index);
    }

    protected int[] getSelectedIndices() {
        return list.getSelectedIndices();
    }

    protected void setSelectedIndex(int index, boolean show) {
        list.setSelectedIndex(index);
        if (show) {
            list.ensureIndexIsVisible(index);
        }
    }

    protected void removeIndexFromList(int index) {
        listModel.fireRemoved(index);
    }

    protected void insertElementIntoList(E element, int index) {
        listModel.fireAdded(index);
    }

    protected int locationToIndex(Point location) {
        return list.locationToIndex(location);
    }

    public JComponent getDisplayComponent() {
        return list;
    }

    protected void configureScrollPane(ScrollPane scrollPane) {
    }

    @SuppressWarnings("unchecked")
    protected void setupControls() {
        listModel = new ElementListModel();
        list = new JList<>(listModel);
        ElementRenderer renderer = createCellRenderer();
        // Without a renderer from createCellRenderer, the list keeps its default renderer.
        if (renderer != null) {
            list.setCellRenderer(renderer);
        }
        // Uses getDisplayComponent, so a subclass that returns another component gets that
        // component scrolled instead of the list.
        ScrollPane scrollPane = new ScrollPane(getDisplayComponent());
        configureScrollPane(scrollPane);
        add(scrollPane, BorderLayout.CENTER);

        // The order here is also the order of the buttons: add, edit, remove, up, down.
        if (isAddSupported()) {
            actions.add(new AddAction(this, getAddActionName(), getAddActionDescription()));
        }
        if (isEditSupported()) {
            actions.add(new EditAction(this, Messages.get("edit.action"), getEditActionDescription()));
        }
        if (isRemoveSupported()) {
            actions.add(new RemoveAction(this));
        }
        if (isReorderSupported()) {
            actions.add(new MoveUpAction(this));
            actions.add(new MoveDownAction(this));
        }
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, wrap 1", "[fill]"));
        for (Action action : actions) {
            // Each action's accelerator is bound in the display component's input map, with the
            // action object itself as the action map key, so the shortcut works even when no
            // buttons are shown.
            KeyStroke keyStroke = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
            getDisplayComponent().getInputMap().put(keyStroke, action);
            getDisplayComponent().getActionMap().put(action, action);
            if (isAddButtons()) {
                JButton button = new JButton(action);
                if (action instanceof AddAction) {
                    addButton = button;
                }
                buttonPanel.add(button);
            }
        }
        if (isAddButtons()) {
            add(buttonPanel, BorderLayout.EAST);
        }
    }

    protected void setupEventHandlers() {
        // Every selection change on the JList recomputes which actions are enabled.
        list.addListSelectionListener(this::valueChanged);
        getDisplayComponent().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click on a row asks to edit; editItem does nothing unless editing is
                // supported.
                if (MouseUtil.isDoubleClick(e) && locationToIndex(e.getPoint()) > -1) {
                    editItem();
                }
            }
        });
    }

    public void valueChanged(ListSelectionEvent e) {
        updateActions();
    }

    /**
     * Enables the actions that need a selection only while there is one.
     */
    protected void updateActions() {
        // The null check covers a display component that does not exist yet; in that case the
        // selection-based actions are disabled.
        boolean selected = getDisplayComponent() != null && getSelectedIndices().length > 0;
        for (Action action : actions) {
            if (!(action instanceof AddAction)) {
                // The add action is left as it is, since adding needs no selection.
                action.setEnabled(selected);
            }
        }
    }

    /**
     * Adapter that lets the JList read the outer element list directly; it holds no data and only
     * forwards change events.
     */
    private class ElementListModel extends AbstractListModel<E> {
        @Override
        public int getSize() {
            return elements.size();
        }

        @Override
        public E getElementAt(int index) {
            return elements.get(index);
        }

        void fireAdded(int index) {
            fireIntervalAdded(this, index, index);
        }

        void fireRemoved(int index) {
            fireIntervalRemoved(this, index, index);
        }

        void fireChanged(int index) {
            // Example: fireChanged(2) covers 2 to 2; fireChanged(-1) covers 0 to 4 with 5
            // elements, and 0 to 0 with none.
            fireContentsChanged(this, Math.max(index, 0), index < 0 ? Math.max(elements.size() - 1, 0) : index);
        }
    }
}
