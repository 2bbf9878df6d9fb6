/*
 * Decides what the project summary includes: whether IDs are shown and, through matches, whether a
 * tree node belongs in the report for one media platform. A node passes when no platform is set,
 * when it is not one of the four checked config types, or when at least one media file of that
 * platform keeps it. Distribution entries and mount points are traced up to their root, so the
 * root's file set decides for them. matches fits the node filter that TableWriter.writeTree takes.
 */
package com.install4j.report;

import com.install4j.config.FileSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.component.ComponentNode;
import com.install4j.config.distribution.DistributionEntry;
import com.install4j.config.distribution.MountPoint;
import com.install4j.config.distribution.Root;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.runtime.installer.MediaPlatformType;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.Nullable;

/**
 * What the project summary shows beyond the settings, and the OS template: the platform whose
 * media files the file and component trees are written for, or null for all.
 */
public class ReportOptions {
    private final boolean showIds;
    /**
     * Null means no platform filter, so matches accepts every node.
     */
    @Nullable
    private final MediaPlatformType platform;

    /**
     * Builds options without a platform, so every node matches.
     */
    public ReportOptions(boolean showIds) {
        this(showIds, null);
    }

    public ReportOptions(boolean showIds, @Nullable MediaPlatformType platform) {
        this.showIds = showIds;
        this.platform = platform;
    }

    /**
     * Whether items are listed with their IDs.
     */
    public boolean showIds() {
        return showIds;
    }

    /**
     * Whether a node of the distribution or component tree goes into a media file of the
     * template's platform: one that excludes neither the component nor the file set of the
     * entry, mount point or root (".i4j_fileset_" and the file set id in its exclusions).
     */
    public boolean matches(Object node) {
        // Only the user objects of DefaultMutableTreeNode are inspected; any other node yields
        // null, which the next check lets through.
        Object item = node instanceof DefaultMutableTreeNode treeNode ? treeNode.getUserObject() : null;
        if (platform == null || !(item instanceof ComponentNode || item instanceof DistributionEntry || item instanceof MountPoint || item instanceof Root)) {
            return true;
        }
        // The four accepted types are cast to ConfigSection to reach the project that owns them.
        ProjectConfig project = (ProjectConfig) ((ConfigSection) item).getConfig();
        FileSettings files = project.getFileSettings();
        // An entry is resolved to its mount point and a mount point to its root, so entries, mount
        // points and roots all end at the root whose file set is checked; a component keeps itself
        // and never uses the prefix.
        Object owner = item instanceof DistributionEntry entry ? files.findMountPoint(entry.getMountPoint()) : item;
        owner = owner instanceof MountPoint mountPoint ? files.findRoot(mountPoint.getRoot()) : owner;
        // For a root with file set id "abc" this gives ".i4j_fileset_abc".
        String fileSet = ".i4j_fileset_" + (owner instanceof Root root ? root.getFileset() : "");
        // One media file of the platform that keeps the node is enough; if no media file has that
        // platform, the node is dropped.
        for (InstallerConfigBase mediaFile : project.getInstallers().getItems()) {
            if (mediaFile.getPlatformType() == platform && (item instanceof ComponentNode component
                    ? !mediaFile.getExcludedComponents().contains(component.getId())
                    : mediaFile.getMediaVariables().getEntries().stream().noneMatch(excluded -> excluded.resolveLocation(true).equals(fileSet)))) {
                return true;
            }
        }
        return false;
    }
}
