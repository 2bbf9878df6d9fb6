/*
 * Carries a FileContentType inside an editor context whose name is derived from the enum constant,
 * so file editors can tell what a property's files hold.
 */
package com.install4j.ide.gui.config.editors;

import com.install4j.api.beaninfo.FileContentType;
import com.jidesoft.grid.EditorContext;

/**
 * Editor context of a property that holds files with the given content.
 */
public class ContentTypeContext extends EditorContext {
    private final FileContentType contentType;

    public ContentTypeContext(FileContentType contentType) {
        // For example, HTML gives the name "fileContent.HTML"; a null contentType throws
        // NullPointerException here.
        super("fileContent." + contentType.name());
        this.contentType = contentType;
    }

    public FileContentType getContentType() {
        return contentType;
    }
}
