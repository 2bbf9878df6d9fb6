/*
 * A decorated text field whose edits are bound to a model value through a TextUndoBinder. The
 * overridden setText suppresses the binder around the change, so programmatic text is not
 * recorded. setTextDirect sets text without that suppression.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.DecoratedTextField;
import com.welneria.internal.gui.view.ViewSelectorItem;

import org.jetbrains.annotations.NotNull;

public class UndoableTextField extends DecoratedTextField {
    private TextUndoBinder textBinding;

    public UndoableTextField(int cols, ViewSelectorItem part, BindingContext undoableConfigHandler) {
        super(cols);
        textBinding = new TextUndoBinder(this, ViewActivator.providerForViewSelectorItem(part, undoableConfigHandler), undoableConfigHandler);
    }

    public void bind(@NotNull ValueProvider<String> valueProvider, @NotNull ValueSetter<String> setter) {
        textBinding.bind(valueProvider, setter);
    }

    public void setTextDirect(String t) {
        super.setText(t);
    }

    @Override
    public void setText(String t) {
        // The finally block turns recording back on even if setting the text throws.
        textBinding.setSuppressed(true);
        try {
            super.setText(t);
        } finally {
            textBinding.setSuppressed(false);
        }
    }
}
