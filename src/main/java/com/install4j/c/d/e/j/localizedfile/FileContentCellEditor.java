/*
 * Table cell editor for localized external files that keeps a separate dialog cache per file
 * content type. A text-type and an HTML-type property on the same host therefore get different
 * dialogs, each a LocalizedExternalFileEditDialog for the current property's content type.
 */
package com.install4j.c.d.e.j.localizedfile;

import com.welneria.internal.gui.BaseDialog;
import com.install4j.api.beaninfo.FileContentType;
import com.install4j.ide.gui.config.beans.CellEditorHost;
import com.install4j.ide.gui.config.editors.BaseCellEditor;
import com.install4j.ide.gui.config.editors.ContentTypeContext;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class FileContentCellEditor extends BaseCellEditor {

    private static Map<FileContentType, WeakHashMap<CellEditorHost, LocalizedExternalFileEditDialog>> contentTypeCaches = new HashMap<>();

    public FileContentCellEditor(CellEditorHost cellEditorHost) {
        super(cellEditorHost, false);
    }

    @Override
    protected WeakHashMap<CellEditorHost, LocalizedExternalFileEditDialog> getCache() {
        FileContentType contentType = getContentType();
        // The inner map for a content type is created on first request. The content type comes
        // from the property's editor context, so a property must be set before the cache is asked
        // for.
        return contentTypeCaches.computeIfAbsent(contentType, t -> new WeakHashMap<>());
    }

    protected LocalizedExternalFileEditDialog createEditor() {
        CellEditorHost host = getHost();
        FileContentType contentType = getContentType();
        // The host serves as owner, component factory and modification listener; the null file
        // browser makes the dialog create its own FileEditorHelper.
        return new LocalizedExternalFileEditDialog(host, host, host, contentType, null);
    }

    private FileContentType getContentType() {
        return ((ContentTypeContext) getProperty().getEditorContext()).getContentType();
    }

    @Override
    protected BaseDialog createComponent() {
        return createEditor();
    }
}
