/*
 * A text field for version strings whose user edits go through a TextUndoBinder to a bound getter
 * and setter. setText turns the binder off while the text is set from code, so display updates are
 * not written back.
 */
package com.install4j.searchsequence2;

import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.editor.binding.TextUndoBinder;
import com.install4j.editor.binding.ValueProvider;
import com.install4j.editor.binding.ValueSetter;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.variables.PathTextField;
import com.install4j.gui.ProjectContext;

import org.jetbrains.annotations.NotNull;

public class VersionTextField extends PathTextField {
    private TextUndoBinder versionField;

    public VersionTextField(ViewSelectorItem viewSelectorComponent, ProjectContext context) {
        // The binder is attached to this field, with an activator derived from the given view
        // selector item.
        versionField = new TextUndoBinder(this, ViewActivator.providerForViewSelectorItem(viewSelectorComponent, context), context);
        configure();
    }

    public void bind(@NotNull ValueProvider<String> valueProvider, @NotNull ValueSetter<String> valueSetter) {
        versionField.bind(valueProvider, valueSetter);
        // configure is applied again after binding.
        configure();
    }

    private void configure() {
        // Clearing the preferred size lets the width follow the 30 columns set next.
        setPreferredSize(null);
        setColumns(30);
    }

    @Override
    public void setText(String text) {
        // the binder is suppressed while the text is set programmatically
        versionField.setSuppressed(true);
        try {
            super.setText(text);
        }  finally {
            versionField.setSuppressed(false);
        }
    }
}
