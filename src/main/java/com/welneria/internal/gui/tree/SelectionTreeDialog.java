/*
 * Base dialog that shows a tree from createTreeModel with a filter field and label above it and
 * returns the values of the selected selection nodes. setupControls builds the model, tree and
 * filter field, and setupEventHandlers then attaches listeners to that tree, so it must run after
 * setupControls. Any selection change enables OK only when at least one selected node is a
 * selection node, and a double click on such a selection confirms the dialog. Filtering swaps the
 * tree's model through TreeFilterField, and getSelectedValues reads whichever model is shown.
 */
package com.welneria.internal.gui.tree;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.SearchableScrollPane;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;
import org.jetbrains.annotations.Nls;

/**
 * Dialog that offers the values of a tree's selection nodes, with a filter field above the tree.
 * OK is enabled while a selection node is selected; a double click on one confirms it.
 */
public abstract class SelectionTreeDialog<T> extends BaseDialog {

    private JTree tree;
    private SelectionTreeModel treeModel;
    private TreeFilterField filterField;

    protected SelectionTreeDialog(Window owner) {
        super(owner);
    }

    /**
     * Name of one selectable entry, used in the filter field's tooltip.
     */
    protected abstract String getItemName();

    protected abstract SelectionTreeModel createTreeModel();

    @Nls
    protected abstract String getListLabelText();

    /**
     * Whether every entry matches the filter text, so that the whole tree stays shown.
     */
    protected boolean matchesFilter(String filter) {
        // Only an empty filter shows the whole tree by default; subclasses can return true for
        // more texts.
        return filter.isEmpty();
    }

    protected NodeRenderer createCellRenderer() {
        return new NodeRenderer();
    }

    protected boolean isMultiSelectionEnabled() {
        return true;
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        treeModel = createTreeModel();
        // The model is created first because the tree and the filter field both need it.
        tree = new StyledTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(createCellRenderer());
        tree.getSelectionModel().setSelectionMode(isMultiSelectionEnabled() ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION : TreeSelectionModel.SINGLE_TREE_SELECTION);
        // getRowCount grows as rows expand, so the loop also reaches the children it reveals and
        // ends with the whole tree expanded.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        filterField = new TreeFilterField(tree, treeModel, "") {
            @Override
            public void applyFilter() {
                // When every entry matches, the full model is set directly and TreeFilterField's
                // own filtering is skipped.
                if (matchesFilter(getText())) {
                    tree.setModel(treeModel);
                } else {
                    super.applyFilter();
                }
            }
        };
        filterField.setToolTipText("Filter by " + getItemName() + " name");
        // OK starts disabled because nothing is selected yet.
        getOkButton().setEnabled(false);
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();
        // Folders and groups alone do not enable OK, since getSelectedValues skips them.
        tree.addTreeSelectionListener(e -> getOkButton().setEnabled(!getSelectedValues().isEmpty()));
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click on a folder only expands or collapses it; the dialog closes only
                // when a selection node is selected.
                if (e.getClickCount() == 2 && !getSelectedValues().isEmpty()) {
                    doOk();
                }
            }
        });
    }

    @Override
    protected JComponent createCenterPanel() {
        // One column that fills the width, with rows for the filter field, the label and the tree,
        // which takes the remaining height.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][][grow, fill]"));
        panel.add(filterField);
        panel.add(new JLabel(getListLabelText()));
        panel.add(new SearchableScrollPane(tree));
        return panel;
    }

    @Override
    protected int getFrameWidth() {
        return 450;
    }

    @Override
    protected int getFrameHeight() {
        return 450;
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * The values of the selected selection nodes, in selection order.
     */
    @SuppressWarnings("unchecked")
    public List<T> getSelectedValues() {
        List<T> values = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                // Only SelectionNode paths give values; TreeFilterField's clones keep their class,
                // so this also holds in a filtered tree.
                if (path.getLastPathComponent() instanceof SelectionNode node) {
                    // Unchecked cast: the model's selection nodes must hold values of type T.
                    values.add((T)node.getValue());
                }
            }
        }
        return values;
    }

    /**
     * Renders nodes with their own icon where they have one, and their description as tooltip.
     */
    public static class NodeRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof ChooserNode node) {
                // A node without its own icon keeps the default leaf or folder icon chosen by the
                // superclass call.
                if (node.getIcon() != null) {
                    setIcon(node.getIcon());
                }
                // Every ChooserNode sets a tooltip, so one with the default empty description gets
                // an empty tooltip.
                setToolTipText(node.getDescription());
            }
            return this;
        }
    }
}
