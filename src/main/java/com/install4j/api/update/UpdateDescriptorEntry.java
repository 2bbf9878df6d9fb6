/*
 * Read-only view of one media file in an update descriptor. It gives the range of installed
 * versions it updates, the new version and media file id, the download name, size and checksums,
 * and JRE requirements.
 */
package com.install4j.api.update;

/**
 * One media file offered in an update descriptor (updates.xml).
 */
public interface UpdateDescriptorEntry {
    String getTargetMediaFileId();

    String getUpdatableVersionMin();

    String getUpdatableVersionMax();

    String getFileName();

    String getNewVersion();

    String getNewMediaFileId();

    long getFileSize();

    String getMd5Sum();

    String getSha256Sum();

    String getBundledJre();

    String getJreMinVersion();

    String getJreMaxVersion();

    boolean isArchive();

    boolean isSingleBundle();
}
