/*
 * Builds a Swing tree of the files that a project's distribution settings place, as found on disk.
 * populate creates one FileTreeRoot per distribution root plus an unnamed default root. It then
 * places each selected entry under the directory its mount point gives, and lists directory
 * entries from disk recursively when expansion is on. The filter and the two flags decide which
 * files become nodes. The reload at the end tells listeners that the whole tree changed.
 */
package com.install4j.core.steps.tree.files;

import com.install4j.config.FileSettings;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.distribution.DistributionEntry;
import com.install4j.config.distribution.EntryMode;
import com.install4j.config.distribution.MountPoint;
import com.install4j.config.distribution.Root;
import com.install4j.core.steps.tree.nodes.ProjectTreeNode;
import com.install4j.gui.ProjectContext;
import com.install4j.launcher2.LauncherFiles;

import java.io.File;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeModel;

import org.jetbrains.annotations.Nullable;

/**
 * The files that the distribution tree yields, read from disk: one FileTreeRoot per distribution
 * root below an unnamed root node.
 */
public class FileTreeModel extends DefaultTreeModel {
    private final boolean expandDirectories;
    private final boolean directoriesOnly;
    @Nullable
    private FileFilter fileFilter;

    /**
     * With expandDirectories, directory entries add the files they contain; with directoriesOnly,
     * no files are added at all. The title is the text of the root node.
     */
    public FileTreeModel(ProjectContext context, @Nullable String title, boolean expandDirectories, boolean directoriesOnly) {
        // A null title becomes an empty root text.
        super(new FileTreeNode(title == null ? "" : title, null));
        this.expandDirectories = expandDirectories;
        this.directoriesOnly = directoriesOnly;
    }

    /**
     * Files the filter rejects are left out; directories are always added.
     */
    public void setFileFilter(@Nullable FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    /**
     * Rebuilds the tree from the project of the given distribution tree root. Excluded suffixes
     * of directory entries and the global ones apply unless includeExcluded is set; entryFilter,
     * if given, selects the entries. With clear, the previous nodes are removed first.
     */
    public void populate(ProjectTreeNode projectNode, boolean includeExcluded, @Nullable Predicate<DistributionEntry> entryFilter, boolean clear) {
        FileTreeNode root = (FileTreeNode)getRoot();
        if (clear) {
            // Without clear, existing roots are reused by name, so a second populate adds to the
            // nodes already there.
            root.removeAllChildren();
        }
        FileSettings fileSettings = projectNode.getProject().getFileSettings();
        // The default root is named "" and labeled with the project node's text. It takes entries
        // that have no mount point, or whose mount point's root is not found.
        FileTreeRoot defaultRoot = getOrCreateRoot("", projectNode.toString());
        for (Root distributionRoot : fileSettings.getRoots()) {
            // Every distribution root gets a node, even one that has no entries.
            getOrCreateRoot(distributionRoot.toString(), distributionRoot.getLocation(true));
        }
        for (DistributionEntry entry : fileSettings.getEntries(true)) {
            if (entryFilter != null && !entryFilter.test(entry)) {
                continue;
            }
            FileTreeRoot fileTreeRoot = defaultRoot;
            String location = "";
            MountPoint mountPoint = fileSettings.findMountPoint(entry.getMountPoint());
            if (mountPoint != null) {
                location = mountPoint.getLocation(true);
                Root distributionRoot = fileSettings.findRoot(mountPoint.getRoot());
                if (distributionRoot != null) {
                    fileTreeRoot = getOrCreateRoot(distributionRoot.toString(), distributionRoot.getLocation(true));
                }
            }
            FileTreeNode target = fileTreeRoot.getDirectory().getOrCreateDirectory(location);
            File file = LauncherFiles.resolveFile(entry.getFile(true), entry);
            if (entry instanceof DirectoryEntry2 dirEntry) {
                // Only SUBDIR entries get an extra level named by their effective subdirectory;
                // entries in other modes list their content straight into the target.
                if (dirEntry.getEntryMode() == EntryMode.SUBDIR) {
                    target = target.getOrCreateDirectory(dirEntry.getEffectiveSubDirectory(true));
                }
                if (expandDirectories) {
                    // With includeExcluded the suffix set is empty, so nothing is skipped.
                    addDirectory(target, file, includeExcluded ? Set.of() : dirEntry.collectSuffixes(true, true));
                }
            } else if (!directoriesOnly && accepts(file)) {
                target.getOrCreateChild(file.getName(), file);
            }
        }
        // Needed because the nodes were changed directly, which fires no model events.
        reload();
    }

    private FileTreeRoot getOrCreateRoot(String name, String location) {
        FileTreeNode root = (FileTreeNode)getRoot();
        // A linear search among the top-level children. The first FileTreeRoot with that name
        // wins, and an existing root keeps its old location.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof FileTreeRoot fileTreeRoot && fileTreeRoot.getName().equals(name)) {
                return fileTreeRoot;
            }
        }
        FileTreeRoot fileTreeRoot = new FileTreeRoot(name, location);
        root.add(fileTreeRoot);
        return fileTreeRoot;
    }

    private void addDirectory(FileTreeNode target, File dir, Set<String> excludedSuffixes) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error; such a directory adds
        // nothing and raises no error.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A suffix matches on the name ending, so ".bak" skips both "a.bak" and a directory
            // named "old.bak". Empty suffixes are ignored, since every name ends with "".
            if (excludedSuffixes.stream().anyMatch(suffix -> !suffix.isEmpty() && file.getName().endsWith(suffix))) {
                continue;
            }
            if (file.isDirectory()) {
                // Directories are always entered, even with directoriesOnly, and the file filter
                // is never applied to them.
                addDirectory(target.getOrCreateChild(file.getName(), file), file, excludedSuffixes);
            } else if (!directoriesOnly && accepts(file)) {
                target.getOrCreateChild(file.getName(), file);
            }
        }
    }

    private boolean accepts(File file) {
        // With no filter, every file is accepted.
        return fileFilter == null || fileFilter.accept(file);
    }
}
