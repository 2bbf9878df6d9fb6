/*
 * Carries the settings of a file property's chooser. They are set once in the constructor and read
 * back by the editor through getters, and every instance has the context name "file".
 */
package com.install4j.core.design.editor.editors;

import com.install4j.api.beaninfo.FileContentType;
import com.jidesoft.grid.EditorContext;

/**
 * Editor context of a file property: what the file chooser offers and what the property accepts.
 */
public class FileChooserEditorContext extends EditorContext {
    private final FileLocationMode locationMode;
    /**
     * A JFileChooser constant such as FILES_ONLY or DIRECTORIES_ONLY.
     */
    private final int fileSelectionMode;
    private final String filterDescription;
    /**
     * The caller's array is stored and returned as given, so later changes to it show through
     * getSuffixes. FileFilters.ALL_FILES, an empty array, offers all files.
     */
    private final String[] suffixes;
    private final FileContentType contentType;
    private final boolean emptyAllowed;
    private final String defaultPath;

    /**
     * @param fileSelectionMode a JFileChooser selection mode
     * @param suffixes the offered file name suffixes, none for all files
     * @param emptyAllowed whether the property may be left empty
     */
    public FileChooserEditorContext(FileLocationMode locationMode, int fileSelectionMode, String filterDescription, String[] suffixes,
                                    FileContentType contentType, boolean emptyAllowed, String defaultPath) {
        // All file contexts share this name; what sets them apart lies only in the fields below.
        super("file");
        this.locationMode = locationMode;
        this.fileSelectionMode = fileSelectionMode;
        this.filterDescription = filterDescription;
        this.suffixes = suffixes;
        this.contentType = contentType;
        this.emptyAllowed = emptyAllowed;
        this.defaultPath = defaultPath;
    }

    public FileLocationMode getLocationMode() {
        return locationMode;
    }

    public int getFileSelectionMode() {
        return fileSelectionMode;
    }

    public String getFilterDescription() {
        return filterDescription;
    }

    public String[] getSuffixes() {
        return suffixes;
    }

    public FileContentType getContentType() {
        return contentType;
    }

    public boolean isEmptyAllowed() {
        return emptyAllowed;
    }

    public String getDefaultPath() {
        return defaultPath;
    }
}
