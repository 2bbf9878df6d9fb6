/*
 * Editor panel for elements that can be validated, with one extra duty: showing where a failed
 * validation points.
 */
package com.welneria.internal.gui.selector.table;

import com.welneria.internal.util.ValidatableElement;

/**
 * Element editor that can point out the part of its element that failed validation.
 */
public abstract class ValidatingEditorPanel<E extends ValidatableElement> extends ElementEditorPanel<E> {
    public ValidatingEditorPanel(ListEditor<E> editor) {
        super(editor);
    }

    /**
     * Shows the detail of a failed validation, for example by focusing the field it names.
     */
    public abstract void showDetail(String detail);
}
