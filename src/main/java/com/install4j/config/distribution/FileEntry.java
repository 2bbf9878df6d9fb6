/*
 * A distribution entry for a single file. The extra constructors preset a mode and turn on its
 * override flag, so the effective getters use the given values instead of the project defaults.
 * The contents map and the loaded flag are transient, so they are not part of Java serialization,
 * and the inherited XML methods never touch them.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.PropertyChangeListener;
import java.util.Map;

@XsdComplexType
public class FileEntry extends DistributionEntry {

    @XsdElementName
    @XsdDoc("Distribution tree entry for an individual file. → doc/concepts/files.md (Distribution tree)")
    public static final String FILE_ENTRY_ELEMENT = "fileEntry";

    /**
     * setContents stores the map reference exactly as given. getContents returns null until it is
     * set.
     */
    private transient Map<String, byte[]> contents;
    private transient boolean contentsLoaded;

    public FileEntry(ProjectFile projectFile) {
        super(projectFile, FILE_ENTRY_ELEMENT);
    }

    public FileEntry(ProjectFile projectFile, String fileMode) {
        super(projectFile, FILE_ENTRY_ELEMENT);
        setFileMode(fileMode);
        setOverrideFileMode(true);
    }

    public FileEntry(ProjectFile projectFile, OverwriteMode overwriteMode, UninstallMode uninstallMode) {
        super(projectFile, FILE_ENTRY_ELEMENT);
        setOverwriteMode(overwriteMode);
        setUninstallMode(uninstallMode);
        setOverrideOverwriteMode(true);
        setOverrideUninstallMode(true);
    }

    public void setContents(Map<String, byte[]> contents) {
        this.contents = contents;
    }

    public Map<String, byte[]> getContents() {
        return contents;
    }

    public boolean isContentsLoaded() {
        return contentsLoaded;
    }

    public void setContentsLoaded(boolean contentsLoaded) {
        this.contentsLoaded = contentsLoaded;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
    }
}
