/*
 * Decides, for each file tree node, whether it is included, which Unix permission bits it gets,
 * and whether it must never be overwritten. Modes are parsed from octal strings, and node-specific
 * info overrides the directory and file defaults.
 */
package com.install4j.compiler.build;

import com.install4j.config.distribution.DistributionEntry;
import com.install4j.config.distribution.OverwriteMode;

import java.util.Set;

public class FileModeRule extends FileEntryRule {

    /**
     * Parses in base 8: "755" gives 493 and "644" gives 420; a digit 8 or 9 makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static int parseOctalMode(String mode) {
        return Integer.parseInt(mode, 8);
    }

    public static final int executableMode = parseOctalMode("755");
    public static final int regularMode = parseOctalMode("644");

    private FileTreeNode archive;
    private final FileComponentMapper modeMap;
    private final Set<Integer> exemptModes;

    public FileModeRule(FileTreeNode archive, FileComponentMapper modeMap, Set<Integer> exemptModes) {
        this.archive = archive;
        this.modeMap = modeMap;
        this.exemptModes = exemptModes;
    }

    @Override
    public boolean includes(FileTreeNode node) {
        // A node under the archive is excluded when every component mapped to its path is exempt;
        // an empty non-null set also excludes it, because containsAll is then true.
        Set components = null;
        if (modeMap != null && node.hasAncestor(archive)) {
            String path = node.getPath();
            components = modeMap.getFileComponents(path);
        }

        if (components != null && exemptModes.containsAll(components)) {
            return false;
        }

        return !node.getName2().startsWith(".i4j_external_");
    }

    @Override
    public int getMode(FileTreeNode node) {

        // Backslashes are normalised first, so any node inside a macOS bundle's Contents/MacOS
        // folder gets 755, whatever its node info says.
        if (node.getPath().replace('\\', '/').contains("/Contents/MacOS/")) {
            return executableMode;
        }

        // Directories default to 755 and files to 644. A string node value or a distribution
        // entry's effective mode replaces that default.
        int mode = node.isDirectory() ? executableMode : regularMode;

        FileTreeNode.NodeInfo resolver = node.getTree();
        if (resolver instanceof FileTreeNode.StringNodeInfo) {
            FileTreeNode.StringNodeInfo stringNodeInfo = (FileTreeNode.StringNodeInfo)resolver;
            mode = parseOctalMode(stringNodeInfo.getValue());
        } else if (resolver instanceof DistributionEntry) {
            mode = Integer.parseInt(((DistributionEntry) resolver).getEffectiveFileMode(node), 8);
        }
        return mode;
    }

    @Override
    public boolean isNeverOverwrite(FileTreeNode node) {
        // Only file nodes whose tree info is a DistributionEntry can be marked never-overwrite.
        if (node.isFile()) {
            FileTreeNode.NodeInfo resolver = node.getTree();
            if (resolver instanceof DistributionEntry) {
                DistributionEntry entry = (DistributionEntry) resolver;
                return entry.getEffectiveOverwriteMode() == OverwriteMode.NEVER;
            }
        }
        return false;
    }

}
