/*
 * Subclasses decide inclusion, mode and never-overwrite per node; directories use getMode unless
 * getDirectoryMode is overridden.
 */
package com.install4j.compiler.build;

/**
 * Decides which tree nodes go into a media archive and with which Unix mode.
 */
public abstract class FileEntryRule {

    public abstract boolean includes(FileTreeNode node);

    public abstract int getMode(FileTreeNode node);

    public abstract boolean isNeverOverwrite(FileTreeNode node);

    public int getDirectoryMode(FileTreeNode node) {
        return getMode(node);
    }
}
