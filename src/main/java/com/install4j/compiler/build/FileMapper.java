/*
 * Builds the file tree of a media set from the project's distribution entries and keeps a lookup
 * from source files to their tree nodes. applyTo must run first to fill the store. mapFiles then
 * walks the finished store and records each file's node in fileMappings, which getFileMappings
 * returns directly. mapRoot, mapName and remapPath translate between root ids, merged projects'
 * roots and root locations, for example when building messages.
 */
package com.install4j.compiler.build;

import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.FileSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.distribution.DistributionEntry;
import com.install4j.config.distribution.EntryMode;
import com.install4j.config.distribution.MountPoint;
import com.install4j.config.distribution.Root;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.launcher2.LauncherFiles;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Places the project's distribution tree into the file store of a media set. Files below the
 * installation directory go to the top of the store, files of other roots below
 * ".i4j_external_&lt;root id&gt;/".
 */
public class FileMapper {
    private static final String EXTERNAL_PREFIX = ".i4j_external_";

    private final MediaSetCompiler compiler;
    private final Map<File, FileTreeNode> fileMappings = new HashMap<>();

    public FileMapper(MediaSetCompiler compiler) {
        this.compiler = compiler;
    }

    /**
     * Adds every distribution entry below its mount point. Directory entries add their contents,
     * leaving out files with an excluded suffix.
     */
    public void applyTo(FileTreeNode fileStore) throws IOException {
        FileSettings fileSettings = compiler.getProjectConfig().getFileSettings();
        for (DistributionEntry entry : fileSettings.getEntries(true)) {
            // An empty root id means the entry sits below the installation directory, which is
            // never checked for exclusion.
            String rootId = mountPointRoot(fileSettings, entry);
            if (!rootId.isEmpty() && compiler.isExcludedFromBuild(findRoot(rootId))) {
                continue;
            }
            // For example, a mount point on root "r1" at location "lib" gives
            // ".i4j_external_r1/lib", while an entry with no known mount point goes to the top of
            // the store.
            FileTreeNode target = fileStore.getOrCreateDirectory(getMountPath(fileSettings, entry));
            File file = LauncherFiles.resolveFile(entry.getFile(true), entry);
            if (entry instanceof DirectoryEntry2 dirEntry) {
                // In SUBDIR mode the contents go into the entry's effective subdirectory,
                // otherwise straight into the mount directory.
                if (dirEntry.getEntryMode() == EntryMode.SUBDIR) {
                    target = target.getOrCreateDirectory(dirEntry.getEffectiveSubDirectory(true));
                }
                addDirectory(target, file, dirEntry, dirEntry.collectSuffixes(true, true));
            } else {
                target.addEntry(file.getName(), file).setTree(entry);
            }
        }
    }

    private void addDirectory(FileTreeNode target, File dir, DirectoryEntry2 entry, Set<String> excludedSuffixes) {
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be read, and then
        // nothing is added.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Empty suffixes are skipped because every name ends with "". A suffix like ".bak"
            // drops "a.bak", and it applies to directories as well as files.
            if (excludedSuffixes.stream().anyMatch(suffix -> !suffix.isEmpty() && file.getName().endsWith(suffix))) {
                continue;
            }
            FileTreeNode node = target.addEntry(file.getName(), file);
            // Directories take the entry's directory mode, files the entry itself.
            node.setTree(node.isDirectory() ? new FileTreeNode.StringNodeInfo(entry.getEffectiveDirMode(node)) : entry);
            // Symlinked directories are added as nodes but not descended into, so links back up
            // the tree cannot cause endless recursion.
            if (node.isDirectory() && !node.isSymlink()) {
                addDirectory(node, file, entry, excludedSuffixes);
            }
        }
    }

    private static String mountPointRoot(FileSettings fileSettings, DistributionEntry entry) {
        MountPoint mountPoint = fileSettings.findMountPoint(entry.getMountPoint());
        return mountPoint == null ? "" : mountPoint.getRoot();
    }

    private static String getMountPath(FileSettings fileSettings, DistributionEntry entry) {
        MountPoint mountPoint = fileSettings.findMountPoint(entry.getMountPoint());
        if (mountPoint == null) {
            return "";
        }
        String rootId = mountPoint.getRoot();
        return (rootId.isEmpty() ? "" : EXTERNAL_PREFIX + rootId + "/") + mountPoint.getLocation(true);
    }

    /**
     * Records which node each file of the store ended up in.
     */
    public void mapFiles(FileTreeNode fileStore, InstallerConfigBase mediaSet, ProjectConfig projectConfig) {
        for (FileTreeNode node : fileStore.getChildren()) {
            if (node.isDirectory()) {
                mapFiles(node, mediaSet, projectConfig);
            } else if (node.getFile() != null) {
                // Only nodes with a file are recorded, and if one file appears in several nodes,
                // the last one visited wins.
                fileMappings.put(node.getFile(), node);
            }
        }
    }

    public Map<File, FileTreeNode> getFileMappings() {
        return fileMappings;
    }

    public Root findRoot(String rootId) {
        return compiler.getProjectConfig().getFileSettings().findRoot(rootId);
    }

    /**
     * A root of a merged project maps to the root of this project with the same location.
     */
    public Root mapRoot(Root root) {
        for (Root ownRoot : compiler.getProjectConfig().getFileSettings().getRoots()) {
            // The first own root that is the same object, or has an equal location, is returned;
            // with no match, the given root comes back unchanged.
            if (ownRoot == root || ownRoot.getLocation(true).equals(root.getLocation(true))) {
                return ownRoot;
            }
        }
        return root;
    }

    /**
     * ".i4j_external_&lt;id&gt;" gives the location of that root.
     */
    public String mapName(String dirName, ProjectConfig projectConfig) {
        // The prefix is cut off without checking that it is present, so ".i4j_external_abc" looks
        // up root "abc". An unknown id returns dirName unchanged.
        Root root = projectConfig.getFileSettings().findRoot(dirName.substring(EXTERNAL_PREFIX.length()));
        return root == null ? dirName : root.getLocation(true);
    }

    /**
     * For messages: ".i4j_external_&lt;id&gt;/lib/a.jar" gives "&lt;root location&gt;/lib/a.jar".
     */
    public String remapPath(String path) {
        if (!path.startsWith(EXTERNAL_PREFIX)) {
            return path;
        }
        int slash = path.indexOf('/');
        // A path with no slash is a bare root directory, e.g. ".i4j_external_abc" maps to just
        // that root's location.
        String dirName = slash == -1 ? path : path.substring(0, slash);
        return mapName(dirName, compiler.getProjectConfig()) + (slash == -1 ? "" : path.substring(slash));
    }
}
