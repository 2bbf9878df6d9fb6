/*
 * Holds the values of one update descriptor entry and serves them through the
 * UpdateDescriptorEntry API. Every value is set in the constructor. Afterwards only the target
 * media file ID can be changed through a public setter. The size and the checksums are protected
 * and non-final, so a subclass can replace them. An UpdateDescriptorImpl groups these entries with
 * a base URL.
 */
package com.install4j.runtime.installer.config.update;

import com.install4j.api.update.UpdateDescriptorEntry;

/**
 * An entry of an update descriptor as the build writes it.
 */
public class UpdateDescriptorEntryImpl implements UpdateDescriptorEntry {
    /**
     * Not final, because it is the one value a caller can replace after construction, through
     * setTargetMediaFileId.
     */
    private String targetMediaFileId;
    private final String newMediaFileId;
    private final String bundledJre;
    /**
     * The size and both checksums are protected and non-final, unlike the other values, so a
     * subclass can change them after construction.
     */
    protected long fileSize;
    private final String fileName;
    private final String newVersion;
    protected String md5Sum;
    protected String sha256Sum;
    private final String jreMinVersion;
    private final boolean archive;
    private final boolean singleBundle;
    private final String updatableVersionMin;
    private final String updatableVersionMax;

    /**
     * Takes every value of the entry in declaration order. Strings are stored as given, null
     * included, and the getters return them unchanged.
     */
    public UpdateDescriptorEntryImpl(String targetMediaFileId, String newMediaFileId, String bundledJre, long fileSize, String fileName, String newVersion,
                                     String md5Sum, String sha256Sum, String jreMinVersion, boolean archive, boolean singleBundle,
                                     String updatableVersionMin, String updatableVersionMax) {
        this.targetMediaFileId = targetMediaFileId;
        this.newMediaFileId = newMediaFileId;
        this.bundledJre = bundledJre;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.newVersion = newVersion;
        this.md5Sum = md5Sum;
        this.sha256Sum = sha256Sum;
        this.jreMinVersion = jreMinVersion;
        this.archive = archive;
        this.singleBundle = singleBundle;
        this.updatableVersionMin = updatableVersionMin;
        this.updatableVersionMax = updatableVersionMax;
    }

    @Override
    public String getTargetMediaFileId() {
        return targetMediaFileId;
    }

    /**
     * Replacing the target leaves every other value of the entry as it was.
     */
    public void setTargetMediaFileId(String targetMediaFileId) {
        this.targetMediaFileId = targetMediaFileId;
    }

    @Override
    public String getUpdatableVersionMin() {
        return updatableVersionMin;
    }

    @Override
    public String getUpdatableVersionMax() {
        return updatableVersionMax;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getNewVersion() {
        return newVersion;
    }

    @Override
    public String getNewMediaFileId() {
        return newMediaFileId;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String getMd5Sum() {
        return md5Sum;
    }

    @Override
    public String getSha256Sum() {
        return sha256Sum;
    }

    @Override
    public String getBundledJre() {
        return bundledJre;
    }

    @Override
    public String getJreMinVersion() {
        return jreMinVersion;
    }

    /**
     * The build gives only a minimum; any later Java fits.
     */
    @Override
    public String getJreMaxVersion() {
        return "";
    }

    @Override
    public boolean isArchive() {
        return archive;
    }

    @Override
    public boolean isSingleBundle() {
        return singleBundle;
    }
}
