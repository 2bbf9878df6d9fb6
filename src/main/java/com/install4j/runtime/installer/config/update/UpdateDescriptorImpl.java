/*
 * Pairs the update entries with the base URL of their media files.
 */
package com.install4j.runtime.installer.config.update;

import java.util.List;

/**
 * The contents of updates.xml: the base URL of the media files and one entry per media file.
 */
public class UpdateDescriptorImpl {
    private final List<? extends UpdateDescriptorEntryImpl> entries;
    private final String baseUrl;

    public UpdateDescriptorImpl(List<? extends UpdateDescriptorEntryImpl> entries, String baseUrl) {
        // Stores the list itself and not a copy, so any later change the caller makes to it shows
        // in getEntries.
        this.entries = entries;
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public List<? extends UpdateDescriptorEntryImpl> getEntries() {
        return entries;
    }
}
