package com.install4j.report;

/**
 * What the project summary shows beyond the settings.
 */
public class ReportOptions {
    private final boolean showIds;

    public ReportOptions(boolean showIds) {
        this.showIds = showIds;
    }

    /**
     * Whether items are listed with their IDs.
     */
    public boolean showIds() {
        return showIds;
    }
}
