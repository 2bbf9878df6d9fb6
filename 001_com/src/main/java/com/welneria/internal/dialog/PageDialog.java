package com.welneria.internal.dialog;

/**
 * Dialog that shows pages and keeps whether the user modified them.
 */
public abstract class PageDialog {
    private final InsetsManager owner;
    private final String title;
    private boolean modified;

    protected PageDialog(InsetsManager owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
