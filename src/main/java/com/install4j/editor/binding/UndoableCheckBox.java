/*
 * A check box whose user clicks become undoable model changes through the undo manager's
 * bindToggle. The label text doubles as the undo subject. bind loads the model value, and the
 * overridden setSelected raises a guard so that programmatic changes never reach the action
 * listener.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.view.ViewSelectorItem;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.NotNull;

public class UndoableCheckBox extends JCheckBox {
    private ValueProvider<Boolean> valueProvider;
    private ValueSetter<Boolean> setter;
    /** Set while {@link #setSelected} runs so the action listener ignores programmatic selection changes. */
    private boolean settingValue;

    public UndoableCheckBox(String text, ViewSelectorItem part, BindingContext undoableConfigHandler) {
        this(text, ViewActivator.providerForViewSelectorItem(part, undoableConfigHandler), undoableConfigHandler);
    }

    public UndoableCheckBox(String text, ViewActivatorProvider tabProvider, BindingContext undoableConfigHandler) {
        super(text);
        // Setting the subject here lets changedText describe the edit as Changed "label".
        UndoableBindings.setSubject(text, this);
        addActionListener(e -> {
            if (settingValue) {
                return;
            }
            // bind must be called before the user can click, or the listener throws.
            if (valueProvider == null || setter == null) {
                throw new RuntimeException("Checkbox component config was not initialized");
            }
            // A new activator is created per click; if it is null, the value is still applied but
            // no edit is recorded.
            undoableConfigHandler.getUndoManager().bindToggle(valueProvider, setter, this, tabProvider.createViewActivator());
        });
    }

    public void bind(@NotNull ValueProvider<Boolean> valueProvider, @NotNull ValueSetter<Boolean> setter) {
        this.valueProvider = valueProvider;
        this.setter = setter;
        // This goes through the overridden setSelected, so loading the model value is not treated
        // as a user change.
        setSelected(valueProvider.get(false));
    }

    public void bind(@NotNull ValueGetter<Boolean> getter, @NotNull ValueSetter<Boolean> setter) {
        bind(
                ValueProvider.ofPrimitive(getter),
                setter
        );
    }

    @Override
    public void setSelected(boolean b) {
        settingValue = true;
        try {
            super.setSelected(b);
        } finally {
            settingValue = false;
        }
    }
}
