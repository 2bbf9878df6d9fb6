/*
 * An enum radio group that records the user activating a button as an undoable edit. init can give
 * each button a component name. bind stores the model access, and the getter variant also selects
 * the current value under a guard. The overridden setSelected hands the new choice to the undo
 * manager once the button is actually selected.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.view.ViewSelectorItem;

import javax.swing.ButtonModel;

public class UndoableEnumRadioGroup<E extends Enum<E>> extends EnumRadioGroup<E> {
    private ViewActivatorProvider viewActivatorProvider;
    private BindingContext undoableConfigHandler;
    private ValueProvider<E> valueProvider;
    private ValueSetter<E> setter;
    /** Set while {@link #bind} selects the bound value so {@link #setSelected} records no undoable edit. */
    private boolean settingValue;

    public UndoableEnumRadioGroup(E[] values, ViewSelectorItem part, BindingContext undoableConfigHandler) {
        super(values);
        // init runs after the superclass constructor, so the buttons for each value already exist.
        init(values, ViewActivator.providerForViewSelectorItem(part, undoableConfigHandler), undoableConfigHandler);
    }

    public UndoableEnumRadioGroup(E[] values, ViewActivatorProvider tabProvider, BindingContext undoableConfigHandler) {
        super(values);
        init(values, tabProvider, undoableConfigHandler);
    }

    private void init(E[] values, ViewActivatorProvider viewActivatorProvider, BindingContext undoableConfigHandler) {
        this.viewActivatorProvider = viewActivatorProvider;
        this.undoableConfigHandler = undoableConfigHandler;
        String prefix = getNamePrefix();
        if (prefix != null) {
            for (E value : values) {
                // Example: prefix "mode." with constant FAST gives the button the name
                // "mode.FAST".
                getButton(value).setName(prefix + value.name());
            }
        }
    }

    /**
     * Prefix of the buttons' component names, which end with the constant's name; null names none.
     */
    protected String getNamePrefix() {
        return null;
    }

    public void bind(ValueGetter<E> getter, ValueSetter<E> setter) {
        // Only this variant shows the current value; the provider variant just stores the provider
        // and setter.
        bind(ValueProvider.ofPrimitive(getter), setter);
        settingValue = true;
        try {
            setSelectedValue(getter.get());
        } finally {
            settingValue = false;
        }
    }

    public void bind(ValueProvider<E> valueProvider, ValueSetter<E> setter) {
        this.valueProvider = valueProvider;
        this.setter = setter;
    }

    @Override
    public void setSelected(ButtonModel m, boolean b) {
        super.setSelected(m, b);
        // the group selects the new button from inside this call, while no button is selected
        if (!settingValue && m.isSelected()) {
            String description = "Activated \"" + describe(getSelectedValue()) + "\"";
            // The provider, setter, context and activator provider must all be set before the user
            // picks a button. The description looks like Activated "FAST", built through describe.
            undoableConfigHandler.getUndoManager().bind(valueProvider, setter, this::getSelectedValue, this::setSelectedValue, viewActivatorProvider.createViewActivator(), getFocusComponent(), description);
        }
    }

    /**
     * Subclasses can override this to show friendlier text than the enum constant's toString.
     */
    protected String describe(E value) {
        return value.toString();
    }
}
