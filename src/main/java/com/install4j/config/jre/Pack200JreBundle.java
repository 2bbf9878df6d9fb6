package com.install4j.config.jre;

import com.install4j.dsl.annotations.ProjectFile;

/**
 * JRE bundle whose pack200 option is enabled by default.
 */
public class Pack200JreBundle extends JreBundle {

    public Pack200JreBundle(ProjectFile projectFile) {
        super(projectFile);
    }

    /**
     * Returning true makes usePack200 start as true and makes true its write default.
     */
    @Override
    protected boolean createModules() {
        return true;
    }
}
