/*
 * An undoable edit that stores a value's old and new state along with a setter for the model and
 * an updater for the component. Undo and redo write the chosen value first to the model and then
 * to the component. A later edit on the same supported component for the same edited object is
 * merged into this one, so a run of changes, such as typing, undoes in one step. If the merged
 * value ends up equal to the original, the combined edit can be discarded.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.RadioButtonSupport;
import com.welneria.internal.gui.undo.UndoableEditBase;

import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class UndoableValueEdit<T> extends ConfigUndoableEdit {
    private ValueSetter<T> setter;
    private T oldValue;
    private T newValue;
    private ValueUpdater<T> updater;

    public UndoableValueEdit(ValueSetter<T> setter, T oldValue, T newValue, ValueUpdater<T> updater,
                             ViewActivator viewActivator, JComponent focusComponent, String description,
                             BindingContext undoableConfigHandler) {
        super(description, viewActivator, focusComponent, undoableConfigHandler);
        this.setter = setter;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.updater = updater;
    }

    @Override
    protected void undoChange() throws CannotUndoException {
        applyValue(oldValue);
    }

    @Override
    protected void redoChange() throws CannotRedoException {
        applyValue(newValue);
    }

    @Override
    public boolean addEdit(UndoableEdit anEdit) {
        // Merging here only takes over the other edit's description; the new value is taken over
        // in isCombineAndDiscard.
        if (anEdit instanceof UndoableValueEdit other && canMerge(other)) {
            replaceDescription(other);
            return true;
        }
        return super.addEdit(anEdit);
    }

    private boolean canMerge(UndoableValueEdit other) {
        JComponent c = getFocusComponent();
        JComponent otherC = other.getFocusComponent();
        // Merging requires a supported component and the same target; both edits' view activators
        // must not be null, since each is asked for its edited object.
        return isSupportedComponent(c)
                && sameTarget(c, otherC)
                && Objects.equals(getViewActivator().getEditedObject(), other.getViewActivator().getEditedObject());
    }

    private boolean sameTarget(JComponent c, JComponent otherC) {
        // Radio buttons count as one target when they belong to the same group, so switching
        // between buttons in a group merges.
        if (c instanceof JRadioButton && otherC instanceof JRadioButton) {
            return Objects.equals(c.getClientProperty(RadioButtonSupport.GROUP_KEY), otherC.getClientProperty(RadioButtonSupport.GROUP_KEY));
        }
        return c == otherC;
    }

    private boolean isSupportedComponent(JComponent c) {
        return c instanceof JTextComponent || c instanceof JCheckBox || c instanceof JComboBox
                || c instanceof JRadioButton || c instanceof JSpinner;
    }

    private T cast(Object o) {
        return (T) o;
    }

    private void applyValue(T value) {
        // The model is set before the component is updated, so the component shows the value the
        // model now holds.
        setter.set(value);
        updater.update(value);
    }

    @Override
    public <I extends UndoableEditBase> boolean isCombineAndDiscard(I anEdit) {
        if (anEdit instanceof UndoableValueEdit other && canMerge(other)) {
            // Example: old "a", this edit's new "ab", the other's new "a" gives newValue "a",
            // which equals the old value, so the result is true and the edit can be discarded.
            newValue = cast(other.newValue);
            return Objects.equals(newValue, oldValue);
        }
        return super.isCombineAndDiscard(anEdit);
    }
}
