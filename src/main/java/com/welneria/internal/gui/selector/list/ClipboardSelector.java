/*
 * Selector that can also paste elements from clipboard text and give a user-visible description.
 */
package com.welneria.internal.gui.selector.list;

import com.welneria.internal.gui.selector.Selector;

import org.jetbrains.annotations.Nls;

/**
 * Selector that can add elements from text on the clipboard.
 */
public interface ClipboardSelector extends Selector {
    void pasteFromClipboard();

    @Nls
    String getDescription();
}
