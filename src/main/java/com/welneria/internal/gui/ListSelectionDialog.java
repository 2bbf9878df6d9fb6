/*
 * Shows items in a dialog with an optional message above them and hands back the user's pick
 * through getSelectedItem or getSelectedItems. setupControls builds the label, model and list and
 * loads the constructor's items. createCenterPanel places the label and list, and
 * setupEventHandlers makes a double click confirm through doOk. The protected is-methods are hooks
 * a subclass overrides to change the selection mode, sorting, typing search and whether OK works
 * with nothing selected. Items appear in the order setItems leaves them, which is sorted by their
 * string form unless sorting is off.
 */
package com.welneria.internal.gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.Nls;

/**
 * Dialog that lets the user pick items from a list. A double click on an item confirms it.
 */
public class ListSelectionDialog<T> extends BaseDialog {
    /**
     * Items given to the constructor, which setupControls loads into the model; null leaves the
     * list empty.
     */
    private final List<T> initialItems;
    private final int width;
    private final int height;
    private String titleText;
    private JLabel messageLabel;
    private DefaultListModel<T> listModel;
    private JList<T> list;

    /**
     * Fields are set before initDialog because the overridden getters and setupControls read them.
     * setMessage comes last because the label it updates is created in setupControls.
     */
    public ListSelectionDialog(Window parent, List<T> items, @Nls String title, @Nls String message, int width, int height) {
        super(parent);
        this.initialItems = items;
        this.titleText = title;
        this.width = width;
        this.height = height;
        initDialog();
        setMessage(message);
    }

    @Override
    protected String getTitleText() {
        return titleText;
    }

    @Override
    protected int getFrameWidth() {
        return width;
    }

    @Override
    protected int getFrameHeight() {
        return height;
    }

    protected int getSelectionMode() {
        return ListSelectionModel.SINGLE_SELECTION;
    }

    protected boolean isSortingEnabled() {
        return true;
    }

    protected boolean isEmptySelectionAllowed() {
        return true;
    }

    /**
     * Whether typing selects the next item that starts with the typed text.
     */
    protected boolean isSearchable() {
        return true;
    }

    public void setMessage(@Nls String message) {
        messageLabel.setText(message);
        // An empty or null message hides the label, so the list takes the whole panel.
        messageLabel.setVisible(message != null && !message.isEmpty());
    }

    public DefaultListModel<T> getListModel() {
        return listModel;
    }

    public JList<T> getList() {
        return list;
    }

    public void setItems(List<T> items) {
        // Copies first so the caller's list is never reordered. Sorting compares String.valueOf,
        // so a null item sorts as the text null and case counts: A, B and a come out in that
        // order.
        List<T> sorted = new ArrayList<>(items);
        if (isSortingEnabled()) {
            sorted.sort(Comparator.comparing(String::valueOf));
        }
        // The model's contents are replaced, not merged, and an empty list clears the model.
        listModel.removeAllElements();
        listModel.addAll(sorted);
    }

    public T getSelectedItem() {
        return list.getSelectedValue();
    }

    public Object getSelectedValue() {
        return list.getSelectedValue();
    }

    public List<T> getSelectedItems() {
        // Gives the items in the list's index order, and an empty list when nothing is selected.
        return list.getSelectedValuesList();
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        messageLabel = new JLabel();
        listModel = new DefaultListModel<>();
        list = new JList<>(listModel);
        // Single selection by default; getSelectedItems gives more than one item only when a
        // subclass returns a multiple-selection mode.
        list.setSelectionMode(getSelectionMode());
        if (!isSearchable()) {
            // Removes every key listener the list has so far, so typing no longer moves the
            // selection.
            for (KeyListener listener : list.getKeyListeners()) {
                list.removeKeyListener(listener);
            }
        }
        if (initialItems != null) {
            setItems(initialItems);
        }
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, Utils.scale(5)));
        panel.add(messageLabel, BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The selected-index check keeps a double click with nothing selected from
                // confirming.
                if (MouseUtil.isDoubleClick(e) && list.getSelectedIndex() > -1) {
                    doOk();
                }
            }
        });
    }

    @Override
    protected void doOk() {
        // With the default isEmptySelectionAllowed of true, OK always proceeds. A subclass
        // returning false makes OK do nothing until an item is selected.
        if (!isEmptySelectionAllowed() && list.isSelectionEmpty()) {
            return;
        }
        super.doOk();
    }
}
