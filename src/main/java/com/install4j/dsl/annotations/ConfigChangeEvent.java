/*
 * Carries a project configuration swap to listeners: the source, the previous and the next
 * ProjectFile, and whether the change was forced.
 */
package com.install4j.dsl.annotations;

import java.util.EventObject;

public class ConfigChangeEvent extends EventObject {

    private ProjectFile oldConfig;
    private ProjectFile newConfig;
    private boolean forced;

    public ConfigChangeEvent(Object source, ProjectFile oldConfig, ProjectFile newConfig, boolean forced) {
        super(source);

        this.oldConfig = oldConfig;
        this.newConfig = newConfig;
        this.forced = forced;
    }

    /**
     * False only when the event was built with a null new config; the old config is not checked
     * and may also be null.
     */
    public boolean hasNewConfig() {
        return newConfig != null;
    }

    public ProjectFile getOldConfig() {
        return oldConfig;
    }

    public ProjectFile getNewConfig() {
        return newConfig;
    }

    public boolean isForced() {
        return forced;
    }
}
