/*
 * Panel that wraps a ComponentTree with buttons and turns each button into an edit of the
 * project's components. Add and delete change the Swing tree first and then save it into the
 * project; rename and edit change the component objects directly, because the tree holds
 * references to them. setActive reloads the tree when the step is shown and saves it when the step
 * is left, and every change calls step.modified.
 */
package com.install4j.gui.steps.files.components;

import com.install4j.config.component.Component2;
import com.install4j.config.component.ComponentNode;
import com.install4j.config.component.Folder;
import com.install4j.config.distribution.EntryItem;
import com.install4j.config.distribution.Inclusion;
import com.install4j.gui.steps.common.nodes.ComponentTreeNode;
import com.install4j.gui.steps.common.nodes.FolderTreeNode;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;
import com.install4j.steps.WizardStep;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * The component tree of the Installation Components step with buttons to add components and
 * folders, rename, edit and delete them.
 */
public class ComponentTreePanel extends JPanel {
    private final WizardStep step;
    private final ComponentTree tree;

    public ComponentTreePanel(WizardStep step) {
        super(new BorderLayout());
        this.step = step;
        // The supplier reads the project's file settings on each call, so a reload after the
        // project changes sees the new settings.
        this.tree = new ComponentTree(() -> step.getProjectConfig().getFileSettings());
        add(new JScrollPane(tree), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The new Component2 or Folder exists only inside its node until add saves it; if the name
        // dialog is cancelled, it is dropped.
        buttons.add(button("Add Component", () -> add(new ComponentTreeNode(new Component2(step.getProjectConfig())))));
        buttons.add(button("Add Folder", () -> add(new FolderTreeNode(new Folder(step.getProjectConfig())))));
        buttons.add(button("Rename", this::renameSelected));
        buttons.add(button("Edit", this::editSelected));
        buttons.add(button("Delete", this::deleteSelected));
        add(buttons, BorderLayout.SOUTH);
    }

    private static JButton button(String text, Runnable runnable) {
        JButton button = new JButton(text);
        button.addActionListener(e -> runnable.run());
        return button;
    }

    public JTree getTree() {
        return tree;
    }

    public void reload() {
        tree.reload();
    }

    /**
     * The tree is read from the project when the step is shown and written back when it is left.
     */
    public void setActive(boolean active) {
        if (active) {
            reload();
        } else {
            save();
        }
    }

    public void save() {
        // Finishing any cell edit first lets it reach the model before the structure is written.
        tree.stopEditing();
        tree.save();
    }

    /**
     * Asks for a name and adds the node into the selected folder, or after the selected component.
     */
    private void add(ConfigTreeNode node) {
        String name = JOptionPane.showInputDialog(this, "Name:");
        // A cancelled dialog gives null and an empty name is refused; in both cases no node is
        // inserted and nothing is saved.
        if (name == null || name.isEmpty()) {
            return;
        }
        ((ComponentNode)node.getUserObject()).setName(name);
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)tree.getTreeModel().getRoot();
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode selected = (DefaultMutableTreeNode)path.getLastPathComponent();
            // A selected folder receives the node as its last child, and a selected component
            // passes it to its parent; for example, selecting a component inside folder A appends
            // the new node at the end of A.
            parent = selected instanceof FolderTreeNode ? selected : (DefaultMutableTreeNode)selected.getParent();
        }
        tree.getTreeModel().insertNodeInto(node, parent, parent.getChildCount());
        tree.scrollPathToVisible(new TreePath(node.getPath()));
        // Saving at once puts the new Component2 or Folder into the project's component list.
        save();
        step.modified();
    }

    private void renameSelected() {
        TreePath path = tree.getSelectionPath();
        // The pattern check also skips the root, whose user object is null.
        if (path != null && ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() instanceof ComponentNode component) {
            String name = JOptionPane.showInputDialog(this, "Name:", component.toString());
            if (name != null && !name.isEmpty()) {
                component.setName(name);
                // nodeChanged makes the tree repaint the row with the new name; the structure is
                // unchanged, so no save is needed.
                tree.getTreeModel().nodeChanged((DefaultMutableTreeNode)path.getLastPathComponent());
                step.modified();
            }
        }
    }

    /**
     * Shows the description, files and dependencies of the selected component; OK keeps them.
     */
    private void editSelected() {
        TreePath path = tree.getSelectionPath();
        if (path == null || !(path.getLastPathComponent() instanceof ComponentTreeNode node)) {
            return;
        }
        Component2 component = node.getComponent();
        Inclusion fileset = component.getFileset();
        JTextField description = new JTextField(component.getDescription(false), 40);
        JCheckBox allFiles = new JCheckBox("All files in the distribution tree", fileset.isAll());
        // Each entry is shown by its resolved location, one per line; on OK the text is parsed
        // back into fresh EntryItems, so the existing entry objects are replaced.
        JTextArea files = new JTextArea(String.join("\n", fileset.getEntries().stream().map(entry -> entry.resolveLocation(false)).toList()), 5, 40);
        files.setToolTipText("Paths in the installation directory, one a line; a directory includes its contents");
        // The candidate list leaves out the component itself, so it cannot be made to depend on
        // itself.
        List<Component2> others = new ArrayList<>(step.getProjectConfig().getFileSettings().getAllEntries());
        others.remove(component);
        JList<Component2> dependencies = new JList<>(others.toArray(new Component2[0]));
        dependencies.setVisibleRowCount(5);
        // Dependencies are stored as ids, so each candidate's id is looked up to preselect its
        // row.
        for (int i = 0; i < others.size(); i++) {
            if (component.getDependencies().contains(others.get(i).getId())) {
                dependencies.addSelectionInterval(i, i);
            }
        }
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2", "[][grow]"));
        panel.add(new JLabel("Description:"));
        panel.add(description, "growx");
        panel.add(allFiles, "skip");
        panel.add(new JLabel("Files:"), "top");
        panel.add(new JScrollPane(files), "grow");
        panel.add(new JLabel("Dependencies:"), "top");
        panel.add(new JScrollPane(dependencies), "grow");
        // Only OK writes back; Cancel or closing the dialog leaves the component unchanged.
        if (JOptionPane.showConfirmDialog(this, panel, "Component " + component, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            component.setDescription(description.getText().trim());
            fileset.setAll(allFiles.isSelected());
            fileset.getEntries().clear();
            for (String line : files.getText().split("\n")) {
                // Blank lines are dropped and the others trimmed, so "  lib \n\n bin" yields two
                // entries, lib and bin.
                if (!line.isBlank()) {
                    EntryItem entry = new EntryItem(step.getProjectConfig());
                    entry.setLocation(line.trim());
                    fileset.getEntries().add(entry);
                }
            }
            component.getDependencies().clear();
            // The dependency set is rebuilt from the current selection, so rows that were
            // deselected are removed.
            dependencies.getSelectedValuesList().forEach(dependency -> component.getDependencies().add(dependency.getId()));
            step.modified();
        }
    }

    private void deleteSelected() {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                // Each selected node is detached together with its subtree, so deleting a folder
                // also drops its components when the tree is saved.
                tree.getTreeModel().removeNodeFromParent((DefaultMutableTreeNode)path.getLastPathComponent());
            }
            save();
            step.modified();
        }
    }
}
