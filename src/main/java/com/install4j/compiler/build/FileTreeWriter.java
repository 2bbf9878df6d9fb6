/*
 * Writes a FileTreeNode subtree into an ArchiveBuilder, or runs an entry processor over its files,
 * with an optional FileEntryRule that filters nodes and picks modes. writeTree walks the children
 * in name order, recurses into directories when asked, and checks the monitor for cancellation
 * before each child. processTree walks depth first and stores any replacement file the processor
 * sets back into the node. Because writeTree archives child.getFile(), a writeTree over the same
 * tree after processTree writes the processed files.
 */
package com.install4j.compiler.build;

import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Writes the nodes below a tree node into an archive, under a path prefix.
 */
public final class FileTreeWriter {
    private FileTreeWriter() {
    }

    /**
     * Children go in name order. Directory entries are backed by dirFile for their time stamp.
     * With linking, symlinks become link entries, otherwise their files are written. A rule
     * leaves out nodes and gives the modes; without one the archive's defaults apply.
     */
    public static void writeTree(ArchiveBuilder archive, FileTreeNode node, String prefix, boolean recursive, @Nullable FileEntryRule rule,
                                 ArchiveCallbacks.Monitor monitor, char separator, File dirFile, boolean linking) throws IOException, InterruptedException {
        // Sorting a copy leaves the node's own child order alone. The order is the natural String
        // order of getName2, so "Zeta" comes before "alpha".
        List<FileTreeNode> children = new ArrayList<>(node.getChildren());
        children.sort(Comparator.comparing(FileTreeNode::getName2));
        for (FileTreeNode child : children) {
            // Cancellation is checked once per child, including inside the recursion, and surfaces
            // as InterruptedException. This method removes nothing that was already added.
            if (monitor != null && monitor.isCanceled()) {
                throw new InterruptedException();
            }
            // An excluded directory drops its whole subtree, because the recursion below is never
            // reached.
            if (rule != null && !rule.includes(child)) {
                continue;
            }
            String name = prefix + child.getName2();
            // Without linking, a symlink falls through to the branches below and is written as
            // whatever isDirectory and getFile report for it. The link target prefers
            // getLinkTarget and falls back to getSymlinkTarget; the mode defaults to 0777.
            if (linking && child.isSymlink()) {
                archive.addEntry(new SymlinkArchiveEntry(name, rule != null ? rule.getMode(child) : 0777, child.getLinkTarget() != null ? child.getLinkTarget() : child.getSymlinkTarget()));
            } else if (child.isDirectory()) {
                // Directory names get a trailing separator, e.g. prefix "lib/" and child "ext"
                // give "lib/ext/". That same string is the prefix handed to the recursion.
                archive.addEntry(new ArchiveEntry2(name + separator, rule != null ? rule.getDirectoryMode(child) : 0755, dirFile));
                if (recursive) {
                    writeTree(archive, child, name + separator, true, rule, monitor, separator, dirFile, linking);
                }
            } else {
                // Only the rule case passes a mode; the two-argument constructor leaves the mode
                // to ArchiveEntry2.
                archive.addEntry(rule != null ? new ArchiveEntry2(name, rule.getMode(child), child.getFile()) : new ArchiveEntry2(name, child.getFile()));
            }
        }
    }

    /**
     * Passes every included file below the node to the processor, as an entry named by its path
     * below the node. A file that the processor replaces is replaced in the tree as well.
     */
    public static void processTree(ArchiveBuilder.EntryProcessor processor, FileEntryRule rule, FileTreeNode node) throws IOException {
        // Children are visited in the node's own order, not sorted as in writeTree.
        for (FileTreeNode child : node.getChildren()) {
            // Symlinks are never processed here, whatever the rule says, and an excluded directory
            // skips its whole subtree.
            if (!rule.includes(child) || child.isSymlink()) {
                continue;
            }
            if (child.isDirectory()) {
                processTree(processor, rule, child);
            } else {
                ArchiveEntry2 entry = new ArchiveEntry2(child.getPath('/'), rule.getMode(child), child.getFile());
                // Unlike PathUtil.applyPermissions, no node is passed to the processor.
                processor.process(entry, null);
                // This is an identity comparison: only a different File object set on the entry
                // counts as a replacement.
                if (entry.getFile() != child.getFile()) {
                    child.setFile(entry.getFile());
                }
            }
        }
    }
}
