/*
 * Panel that shows the project's distribution layout as a tree and carries the actions that edit
 * it. update rebuilds every node from FileSettings: mount points without a root go under the
 * project node, entries whose mount point is unknown sit directly under it, and each Root gets a
 * node with its mount points. Every action edits the settings, never the nodes, then calls changed
 * to rebuild the tree and mark the step modified. synchronizeConfig writes the tree's order back
 * into the entry list.
 */
package com.install4j.gui.steps.files.distribution;

import com.install4j.config.FileSettings;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.distribution.DistributionEntry;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.MountPoint;
import com.install4j.config.distribution.Root;
import com.install4j.config.distribution.VariableEntry;
import com.install4j.core.steps.distribution.model.DistributionTree;
import com.install4j.core.steps.tree.nodes.ProjectTreeNode;
import com.install4j.frontend.steps.tree.entry.EntryWizard;
import com.install4j.gui.steps.common.tree.ConfigTreeModel;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;
import com.install4j.steps.WizardStep;
import com.install4j.tree.entry.EntryType;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The distribution tree of the Files step: the installation directory with its folders (mount
 * points) and entries, and the other roots. The actions edit the project's file settings and
 * rebuild the tree.
 */
public class FileTreePanel extends JPanel implements DistributionTree {
    private final WizardStep step;
    private final JTree tree = new JTree();
    private ConfigTreeModel treeModel;
    /**
     * Set at construction and again after every rebuild in update, so callers can compare values
     * to tell whether the model was replaced.
     */
    private long timestamp = System.currentTimeMillis();
    /**
     * Cut stores the removed entry objects themselves and copy stores clones; paste clones again
     * each time, so one clipboard can be pasted repeatedly without sharing objects.
     */
    private final List<DistributionEntry> clipboard = new ArrayList<>();

    /**
     * Each action finds its target mount point only when it runs, so the current selection decides
     * where new content goes.
     */
    private final Action newContentAction = action("New Content", () -> addContent(getSelectedMountPoint()));
    private final Action newFolderAction = action("New Folder", () -> addFolder(getSelectedMountPoint()));
    private final Action addFilesAction = action("Add Files", () -> addFiles(getSelectedMountPoint()));
    private final Action addDirectoryAction = action("Add Directory", () -> addDirectory(getSelectedMountPoint()));
    private final Action deleteAction = action("Delete", () -> removeSelected(false));
    private final Action editAction = action("Edit", this::editSelected);
    private final Action renameAction = action("Rename", this::renameSelected);
    private final Action quickSearchAction = action("Quick Search", this::quickSearch);
    private final Action cutAction = action("Cut", () -> removeSelected(true));
    private final Action copyAction = action("Copy", this::copySelected);
    private final Action pasteAction = action("Paste", () -> paste(getSelectedMountPoint()));

    public FileTreePanel(WizardStep step) {
        super(new BorderLayout());
        this.step = step;
        tree.setEditable(false);
        add(new JScrollPane(tree), BorderLayout.CENTER);
        update();
    }

    /**
     * Wraps a Runnable so that the action event is ignored and every action works from the tree
     * selection alone.
     */
    private AbstractAction action(String name, Runnable performer) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                performer.run();
            }
        };
    }

    public JTree getTree() {
        return tree;
    }

    @Override
    public ConfigTreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    private FileSettings getFileSettings() {
        return step.getProjectConfig().getFileSettings();
    }

    /**
     * Rebuilds the tree from the project's file settings.
     */
    public void update() {
        FileSettings fileSettings = getFileSettings();
        ProjectTreeNode projectNode = new ProjectTreeNode(step.getProjectConfig());
        for (MountPoint mountPoint : fileSettings.getMountPoints()) {
            // Mount points with a null or empty root belong to the installation directory and are
            // listed under the project node.
            if (isEmpty(mountPoint.getRoot())) {
                addMountPointNode(projectNode, mountPoint);
            }
        }
        // entries without a known mount point are installed into the installation directory
        for (DistributionEntry entry : fileSettings.getEntries(false)) {
            // An entry is looked up by its mount point id; when the settings have no match, it is
            // shown at the project level.
            if (fileSettings.findMountPoint(entry.getMountPoint()) == null) {
                projectNode.add(new ConfigTreeNode(entry, getLabel(entry)));
            }
        }
        for (Root root : fileSettings.getRoots()) {
            ConfigTreeNode rootNode = new ConfigTreeNode(root, root.getLocation(false));
            for (MountPoint mountPoint : fileSettings.getMountPoints()) {
                // Root ids are matched exactly; a mount point whose root matches no Root gets no
                // node, and neither do its entries, because findMountPoint still finds that mount
                // point.
                if (root.getId().equals(mountPoint.getRoot())) {
                    addMountPointNode(rootNode, mountPoint);
                }
            }
            projectNode.add(rootNode);
        }
        // A fresh model replaces the old one, and JTree.setModel drops the expansion and selection
        // state of the old nodes.
        treeModel = new ConfigTreeModel(projectNode);
        tree.setModel(treeModel);
        timestamp = System.currentTimeMillis();
    }

    /**
     * A mount point without a location puts its entries directly into its parent node.
     */
    private void addMountPointNode(DefaultMutableTreeNode parent, MountPoint mountPoint) {
        DefaultMutableTreeNode node = parent;
        // A mount point with location "lib/ext" gets one node labelled lib/ext; one with an empty
        // location adds its entries straight to the parent, so top-level entries need no folder
        // row.
        if (!isEmpty(mountPoint.getLocation(false))) {
            node = new ConfigTreeNode(mountPoint, mountPoint.getLocation(false));
            parent.add(node);
        }
        // Entries are scanned in list order, so the tree shows them in the order FileSettings
        // holds them.
        for (DistributionEntry entry : getFileSettings().getEntries(false)) {
            if (mountPoint.getId().equals(entry.getMountPoint())) {
                node.add(new ConfigTreeNode(entry, getLabel(entry)));
            }
        }
    }

    private static String getLabel(DistributionEntry entry) {
        if (entry instanceof DirectoryEntry2) {
            return "Contents of " + entry.getFile(false);
        } else if (entry instanceof VariableEntry variableEntry) {
            return "Compiler variable " + variableEntry.getName(false);
        } else {
            return entry.getFile(false);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Takes pending edits before the step is left.
     */
    public void read() {
        // Ending edits first and then syncing leaves the project's entry list in tree order when
        // the step is left.
        stopEditing();
        synchronizeConfig();
    }

    /**
     * Orders the project's entries as the tree shows them.
     */
    public void synchronizeConfig() {
        List<DistributionEntry> entries = getFileSettings().getEntries(false);
        List<DistributionEntry> ordered = new ArrayList<>();
        // A preorder walk yields entries top to bottom as displayed; nodes that are not entries,
        // such as roots or mount points, are skipped, and only entries still in the list are kept.
        for (Enumeration<?> nodes = ((DefaultMutableTreeNode)treeModel.getRoot()).preorderEnumeration(); nodes.hasMoreElements();) {
            if (((DefaultMutableTreeNode)nodes.nextElement()).getUserObject() instanceof DistributionEntry entry && entries.contains(entry)) {
                ordered.add(entry);
            }
        }
        // Entries the walk did not reach keep their relative order and go after the shown ones;
        // for example, a list [a, b, c] whose tree shows c then a becomes [c, a, b].
        for (DistributionEntry entry : entries) {
            if (!ordered.contains(entry)) {
                ordered.add(entry);
            }
        }
        // The list is cleared and refilled rather than replaced, so the new order lands in the
        // same list that getEntries returned.
        entries.clear();
        entries.addAll(ordered);
    }

    public void stopEditing() {
        tree.stopEditing();
    }

    /**
     * The mount point of the selected node. A selected root, or no selection, stands for the top
     * directory of that root or of the installation directory; its mount point is created if the
     * project has none.
     */
    private MountPoint getSelectedMountPoint() {
        // An empty root id stands for the installation directory; it is compared with mount points
        // whose root is null or empty.
        String rootId = "";
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            // The path is walked from the selected node up toward the root, so the nearest mount
            // point wins; an entry yields its own mount point if the settings know it.
            for (int i = path.getPathCount() - 1; i >= 0; i--) {
                Object object = ((DefaultMutableTreeNode)path.getPathComponent(i)).getUserObject();
                if (object instanceof MountPoint mountPoint) {
                    return mountPoint;
                } else if (object instanceof DistributionEntry entry && getFileSettings().findMountPoint(entry.getMountPoint()) != null) {
                    return getFileSettings().findMountPoint(entry.getMountPoint());
                } else if (object instanceof Root root) {
                    rootId = root.getId();
                    // Reaching a Root ends the walk, because the selection is the root itself or
                    // something under it with no mount point, so the root's top mount point is
                    // wanted.
                    break;
                }
            }
        }
        for (MountPoint mountPoint : getFileSettings().getMountPoints()) {
            // The top mount point of a root is the one with an empty location; for example, with
            // nothing selected this picks the mount point that has an empty root and an empty
            // location.
            if (rootId.equals(mountPoint.getRoot() == null ? "" : mountPoint.getRoot()) && isEmpty(mountPoint.getLocation(false))) {
                return mountPoint;
            }
        }
        // When no such mount point exists, one is created and registered at once, so the next call
        // finds it instead of adding another.
        MountPoint mountPoint = new MountPoint(step.getProjectConfig());
        mountPoint.setRoot(rootId);
        mountPoint.setLocation("");
        getFileSettings().addMountPoint(mountPoint);
        return mountPoint;
    }

    private void addEntry(DistributionEntry entry, MountPoint mountPoint) {
        // The entry refers to its mount point by id only, which is how update places it in the
        // tree.
        entry.setMountPoint(mountPoint.getId());
        getFileSettings().addEntry(entry);
    }

    private void changed() {
        // Every change rebuilds the whole tree from the settings, since the nodes are never edited
        // directly.
        update();
        step.modified();
    }

    /**
     * Asks for the type of the new entry with the entry wizard; files and directories are then
     * chosen on disk.
     */
    private void addContent(MountPoint mountPoint) {
        EntryWizard wizard = new EntryWizard(SwingUtilities.getWindowAncestor(this), step.getProjectConfig(), null);
        wizard.setVisible(true);
        // A cancelled wizard adds nothing; for the directory and file types the wizard's entry is
        // not used, and the disk chooser creates the entry instead.
        if (wizard.isFinished()) {
            if (wizard.getEntryType() == EntryType.DIRECTORY) {
                addDirectory(mountPoint);
            } else if (wizard.getEntryType() == EntryType.FILE) {
                addFiles(mountPoint);
            } else {
                addEntry(wizard.getEntry(), mountPoint);
                changed();
            }
        }
    }

    private void addFolder(MountPoint parent) {
        String name = JOptionPane.showInputDialog(this, "Folder name:");
        if (!isEmpty(name)) {
            MountPoint mountPoint = new MountPoint(step.getProjectConfig());
            // The new folder takes over the parent's root, so it shows under the same Root node.
            mountPoint.setRoot(parent.getRoot());
            // Folder locations are slash-joined paths: name "ext" under location "lib" becomes
            // "lib/ext", and under an empty location it is just "ext".
            mountPoint.setLocation(isEmpty(parent.getLocation(false)) ? name : parent.getLocation(false) + "/" + name);
            getFileSettings().addMountPoint(mountPoint);
            changed();
        }
    }

    private void addFiles(MountPoint mountPoint) {
        // The chooser opens at the frame's base directory, and each selected file becomes its own
        // FileEntry with the chosen path.
        JFileChooser chooser = new JFileChooser(step.getFrame().getBaseDirectory());
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File file : chooser.getSelectedFiles()) {
                FileEntry entry = new FileEntry(step.getProjectConfig());
                entry.setFile(file.getPath());
                addEntry(entry, mountPoint);
            }
            // The tree is rebuilt once after all files are added, not once per file.
            changed();
        }
    }

    private void addDirectory(MountPoint mountPoint) {
        File dir = chooseDirectory();
        if (dir != null) {
            DirectoryEntry2 entry = new DirectoryEntry2(step.getProjectConfig());
            entry.setFile(dir.getPath());
            addEntry(entry, mountPoint);
            changed();
        }
    }

    private File chooseDirectory() {
        JFileChooser chooser = new JFileChooser(step.getFrame().getBaseDirectory());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    private File chooseFile(File start) {
        // A null start falls back to the base directory; editSelected passes the entry's current
        // file so that the chooser starts from it.
        JFileChooser chooser = new JFileChooser(start != null ? start : step.getFrame().getBaseDirectory());
        return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    private Object getSelectedObject() {
        TreePath path = tree.getSelectionPath();
        return path == null ? null : ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
    }

    /**
     * Removes the selected entries, or a selected folder with its entries. With toClipboard, the
     * removed entries can be pasted again.
     */
    private void removeSelected(boolean toClipboard) {
        // Cut empties the clipboard even when nothing is selected; a plain delete leaves the
        // clipboard untouched.
        if (toClipboard) {
            clipboard.clear();
        }
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null) {
            return;
        }
        for (TreePath path : paths) {
            Object object = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
            if (object instanceof DistributionEntry entry) {
                // Entries are removed by object from the settings list; the tree node goes away in
                // the rebuild that changed performs.
                getFileSettings().getEntries(false).remove(entry);
                if (toClipboard) {
                    clipboard.add(entry);
                }
            } else if (object instanceof MountPoint mountPoint) {
                // Deleting a folder removes every entry that refers to its id and then the mount
                // point itself; with cut, those entries also go to the clipboard.
                getFileSettings().getEntries(false).removeIf(entry -> {
                    boolean inFolder = mountPoint.getId().equals(entry.getMountPoint());
                    if (inFolder && toClipboard) {
                        clipboard.add(entry);
                    }
                    return inFolder;
                });
                getFileSettings().getMountPoints().remove(mountPoint);
            }
        }
        changed();
    }

    private void copySelected() {
        clipboard.clear();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                if (((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() instanceof DistributionEntry entry) {
                    // Copy clones each selected entry, so later edits to the originals do not
                    // change what is pasted; selected folders are not copied.
                    clipboard.add((DistributionEntry)entry.clone());
                }
            }
        }
    }

    private void paste(MountPoint mountPoint) {
        for (DistributionEntry entry : clipboard) {
            // Each paste clones again and assigns the target mount point, so pasting twice gives
            // two independent entries.
            addEntry((DistributionEntry)entry.clone(), mountPoint);
        }
        changed();
    }

    /**
     * Lets the user choose another file or directory for the selected entry.
     */
    private void editSelected() {
        Object object = getSelectedObject();
        // A variable entry is edited in the entry wizard, which returns an entry object that takes
        // the old entry's place in the list at the same index.
        if (object instanceof VariableEntry entry) {
            EntryWizard wizard = new EntryWizard(SwingUtilities.getWindowAncestor(this), step.getProjectConfig(), entry);
            wizard.setVisible(true);
            if (wizard.isFinished()) {
                DistributionEntry edited = wizard.getEntry();
                List<DistributionEntry> entries = getFileSettings().getEntries(false);
                entries.set(entries.indexOf(entry), edited);
                // If the wizard returned a directory or file entry, a disk chooser asks for the
                // path; cancelling it keeps the wizard's entry without a new path.
                if (edited instanceof DirectoryEntry2 || edited instanceof FileEntry) {
                    File file = edited instanceof DirectoryEntry2 ? chooseDirectory() : chooseFile(null);
                    if (file != null) {
                        edited.setFile(file.getPath());
                    }
                }
                changed();
            }
        } else if (object instanceof DirectoryEntry2 entry) {
            File dir = chooseDirectory();
            if (dir != null) {
                entry.setFile(dir.getPath());
                changed();
            }
        } else if (object instanceof FileEntry entry) {
            File file = chooseFile(new File(entry.getFile(true)));
            if (file != null) {
                entry.setFile(file.getPath());
                changed();
            }
        }
    }

    private void renameSelected() {
        // Only folders can be renamed, and the new text replaces the whole location, so entering
        // "ext" for "lib/ext" drops the lib part.
        if (getSelectedObject() instanceof MountPoint mountPoint) {
            String location = JOptionPane.showInputDialog(this, "Folder:", mountPoint.getLocation(false));
            if (!isEmpty(location)) {
                mountPoint.setLocation(location);
                changed();
            }
        }
    }

    /**
     * Selects the first node whose label contains the entered text.
     */
    private void quickSearch() {
        String text = JOptionPane.showInputDialog(this, "Search for:");
        if (isEmpty(text)) {
            return;
        }
        for (Enumeration<?> nodes = ((DefaultMutableTreeNode)treeModel.getRoot()).preorderEnumeration(); nodes.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
            // Matching is case-insensitive on each node's label and runs in preorder, so the
            // topmost match in display order wins; with no match the selection stays as it was.
            if (node.toString().toLowerCase().contains(text.toLowerCase())) {
                TreePath path = new TreePath(node.getPath());
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
                return;
            }
        }
    }

    /**
     * The getters return the same Action objects each time, so every caller shares one instance
     * per command.
     */
    public Action getNewContentAction() {
        return newContentAction;
    }

    public Action getNewFolderAction() {
        return newFolderAction;
    }

    public Action getAddFilesAction() {
        return addFilesAction;
    }

    public Action getAddDirectoryAction() {
        return addDirectoryAction;
    }

    public Action getDeleteAction() {
        return deleteAction;
    }

    public Action getEditAction() {
        return editAction;
    }

    public Action getRenameAction() {
        return renameAction;
    }

    public Action getQuickSearchAction() {
        return quickSearchAction;
    }

    public Action getCutAction() {
        return cutAction;
    }

    public Action getCopyAction() {
        return copyAction;
    }

    public Action getPasteAction() {
        return pasteAction;
    }
}
