/*
 * Builds its list and buttons in the step hooks createComponents, layoutComponents and
 * addListeners, and each hook needs the one before it. Every button reads the selected index when
 * it is pressed and passes it to the list model, which makes the change and records the undo edit.
 * When the user enters the step and nothing is selected, the default index is selected.
 */
package com.install4j.gui.steps.common.items;

import com.install4j.config.BuildConfigBase;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.AbstractStep;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * A step that shows a list of items, such as launchers or media files, with buttons to add, edit,
 * copy, rename and remove them. Double-clicking an item edits it.
 */
public abstract class ItemSelector<E extends BuildConfigBase> extends AbstractStep {
    /**
     * Set in createComponents and null before that.
     */
    private ItemListModel<E> listModel;
    private JList<Object> list;

    protected ItemSelector(ProjectContext frame) {
        super(frame);
    }

    /**
     * The name of one item in button texts, such as "launcher": the item type name unless the step
     * names it otherwise.
     */
    protected String getItemName() {
        return getItemTypeName();
    }

    /**
     * The type of the items.
     */
    protected String getItemTypeName() {
        return "item";
    }

    protected abstract ItemListModel<E> createEditorPanel();

    protected abstract ItemListRenderer createRowRenderer();

    /**
     * The index of the item selected when the step is shown; it is limited to the last item.
     */
    protected int getDefaultIndex(ProjectConfig projectConfig) {
        // Subclasses may return any index, and onNavigate caps it: 5 with three items selects
        // index 2.
        return 0;
    }

    public ItemListModel<E> getListModel() {
        return listModel;
    }

    public JList<Object> getList() {
        return list;
    }

    @Override
    protected void createComponents() {
        listModel = createEditorPanel();
        list = new JList<>(listModel);
        // Single selection, because each button acts on exactly one index.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(createRowRenderer());
    }

    @Override
    protected void layoutComponents() {
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, wrap 1", "[fill]"));
        // Add needs no selection, so it may run with -1, which it ignores.
        buttonPanel.add(createButton("Add " + getItemName(), false, index -> listModel.add()));
        // listModel::edit binds the current model object here, so createComponents must already
        // have run; a later replacement of listModel would not reach these buttons.
        buttonPanel.add(createButton("Edit", true, listModel::edit));
        buttonPanel.add(createButton("Copy", true, listModel::copy));
        buttonPanel.add(createButton("Rename", true, listModel::rename));
        buttonPanel.add(createButton("Remove", true, listModel::remove));
        // Moving up from index 0 asks for -1, which moveSelected ignores.
        buttonPanel.add(createButton("Move up", true, index -> moveSelected(index, index - 1)));
        buttonPanel.add(createButton("Move down", true, index -> moveSelected(index, index + 1)));
        setLayout(new BorderLayout(5, 0));
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.EAST);
    }

    @Override
    protected void addListeners() {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click while an item is selected opens the editor.
                if (e.getClickCount() == 2 && list.getSelectedIndex() > -1) {
                    listModel.edit(list.getSelectedIndex());
                }
            }
        });
    }

    @Override
    protected void onNavigate(boolean navigateAway) {
        super.onNavigate(navigateAway);
        // Runs only when arriving at the step. It keeps an existing selection and skips empty
        // lists, where no index is valid.
        if (!navigateAway && list.getSelectedIndex() < 0 && listModel.getSize() > 0) {
            list.setSelectedIndex(Math.min(getDefaultIndex(getFrame().getProject()), listModel.getSize() - 1));
        }
    }

    private void moveSelected(int fromIndex, int toIndex) {
        // Targets outside the list are ignored, so moving the first item up or the last item down
        // does nothing. Otherwise the selection follows the moved item.
        if (toIndex >= 0 && toIndex < listModel.getSize()) {
            listModel.moveItem(fromIndex, toIndex, true);
            list.setSelectedIndex(toIndex);
        }
    }

    /**
     * A button that runs the action with the index of the selected item.
     */
    private JButton createButton(String text, boolean needsSelection, IntConsumer action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            int index = list.getSelectedIndex();
            // Buttons that need a selection do nothing when none exists; the others receive -1.
            if (index > -1 || !needsSelection) {
                action.accept(index);
            }
        });
        return button;
    }
}
