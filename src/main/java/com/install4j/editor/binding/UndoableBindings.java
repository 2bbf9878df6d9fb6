/*
 * Undo manager for the configuration editor, capped at 50 edits. Static helpers store an undo
 * subject and an optional changed message as client properties on components, and changedText
 * builds edit descriptions from them. The bind methods compare the model value with the value read
 * from the component. When the two differ, they register an UndoableValueEdit (only when there is
 * a view activator) and then apply the new value through the setter. Registering an edit marks the
 * project as changed, and any editing in progress is stopped before an undo or redo.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.undo.UndoManagerBase;
import com.welneria.internal.gui.view.ViewSelectorItem;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UndoableBindings extends UndoManagerBase<ConfigUndoableEdit> {
    /**
     * Client-property keys, shared through the static helpers, under which a component's subject
     * and custom change message are stored.
     */
    public static final Object UNDO_SUBJECT = "undoSubject";
    public static final Object CHANGED_MESSAGE = "changedMessage";

    /**
     * Example: "Name" stores the subject "Name" and returns "Name:".
     */
    public static String withColon(String text, JComponent component) {
        setSubject(text, component);
        return text + ":";
    }

    public static String changedText(JComponent component) {
        String changedMessage = (String) component.getClientProperty(CHANGED_MESSAGE);
        // An explicit changed message takes priority; otherwise the text is Changed "subject", and
        // subjectOf throws if no subject was set.
        return changedMessage != null ? changedMessage : defaultChangedText(subjectOf(component));
    }

    @NotNull
    public static String defaultChangedText(String subject) {
        return "Changed \"" + subject + "\"";
    }

    /**
     * Despite the parameter name, the full message text is stored as given, unchanged.
     */
    public static void setChangedMessage(String subject, JComponent component) {
        component.putClientProperty(CHANGED_MESSAGE, subject);
    }

    public static String subjectOf(JComponent component) {
        Object o = component.getClientProperty(UNDO_SUBJECT);
        if (o == null) {
            throw new RuntimeException("Client property " + UNDO_SUBJECT + " not set for " + component);
        }
        return o.toString();
    }

    public static void setSubject(String subject, JComponent component) {
        component.putClientProperty(UNDO_SUBJECT, stripColon(subject));
    }

    private static String stripColon(String subject) {
        // Only one trailing colon is removed: "Path::" becomes "Path:".
        if (subject.endsWith(":")) {
            return subject.substring(0, subject.length() - 1);
        }
        return subject;
    }

    private BindingContext undoableConfigHandler;

    public UndoableBindings(BindingContext undoableConfigHandler) {
        this.undoableConfigHandler = undoableConfigHandler;
    }

    @Override
    public boolean isUndoEnabled() {
        return true;
    }

    /**
     * A registered edit marks the project changed.
     */
    @Override
    public synchronized boolean registerEdit(ConfigUndoableEdit edit) {
        boolean added = super.registerEdit(edit);
        // The project is marked changed whether or not the base class accepted the edit.
        undoableConfigHandler.setUndoSuppressed(true);
        return added;
    }

    @Override
    protected void beforeUndoRedo() {
        super.beforeUndoRedo();
        // Editing in progress is stopped before the stored values are changed by the undo or redo.
        undoableConfigHandler.stopEditing();
    }


    @Override
    protected int getUndoLimit() {
        // The base class uses this limit for the number of edits it keeps.
        return 50;
    }

    @Override
    @NotNull
    protected Class<ConfigUndoableEdit> getEditClass() {
        return ConfigUndoableEdit.class;
    }

    @Override
    @Nls
    @NotNull
    public String getUndoDescription() {
        return describe(Messages.getString("undo.description"), Messages.getString("undo.action"), getNextUndoEdit());
    }

    @Override
    @Nls
    @NotNull
    public String getRedoDescription() {
        return describe(Messages.getString("redo.description"), Messages.getString("redo.action"), getNextRedoEdit());
    }

    private String describe(String noEdits, String action, ConfigUndoableEdit edit) {
        if (edit != null) {
            // Example: the action text, a space, then the edit's presentation name; with no edit,
            // the text for no edits is returned.
            return action + " " + edit.getPresentationName();
        } else {
            return noEdits;
        }
    }

    public void bindToggle(@NotNull ValueProvider<Boolean> valueProvider, @NotNull ValueSetter<Boolean> setter, JToggleButton button, @Nullable ViewActivator tab) {
        // The new value is read from the button's selected state, and the description comes from
        // the button's client properties.
        bind(valueProvider, setter, button::isSelected, button::setSelected, tab, button, changedText(button));
    }

    public void bindText(@NotNull ValueProvider<String> valueProvider, @NotNull ValueSetter<String> setter, JTextComponent textComponent, @Nullable ViewActivator tab) {
        // Text is trimmed before comparing: model "a" and field text " a " count as equal, so
        // nothing is recorded or set.
        bind(valueProvider, setter, () -> textComponent.getText().trim(), textComponent::setText, tab, textComponent, changedText(textComponent));
    }

    public <T> void bindSelector(@NotNull ValueProvider<T> valueProvider, @NotNull ValueSetter<T> setter, @NotNull ValueSupplier<T> supplier, @NotNull ValueUpdater<T> updater, @Nullable ViewSelectorItem part, JComponent focusComponent, String message) {
        // The activator is derived from the view selector item, so a null item can still lead to a
        // null activator and therefore no recorded edit.
        bind(valueProvider, setter, supplier, updater, ViewActivator.forViewSelectorItem(part, undoableConfigHandler), focusComponent, message);
    }

    public <T> void bind(@NotNull ValueProvider<T> valueProvider, @NotNull ValueSetter<T> setter, @NotNull ValueSupplier<T> supplier, @NotNull ValueUpdater<T> updater, @Nullable ViewActivator tab, JComponent focusComponent, String message) {
        // The model is read unresolved and compared with Objects.equals; equal values record and
        // set nothing.
        T oldValue = valueProvider.get(false);
        T ne = supplier.get();
        if (!Objects.equals(oldValue, ne)) {
            // With no activator the new value is still applied, but it cannot be undone; the edit
            // is registered before the setter runs.
            if (tab != null) {
                registerEdit(new UndoableValueEdit<>(setter, oldValue, ne, updater, tab, focusComponent, message, undoableConfigHandler));
            }
            setter.set(ne);
        }
    }

    public void installShortcuts(JDialog dialog) {
        // Both actions are registered on the dialog's content pane, so the shortcuts work anywhere
        // inside the dialog.
        KeyBindings.registerAction(1, (JComponent) dialog.getContentPane(), getUndoAction());
        KeyBindings.registerAction(1, (JComponent) dialog.getContentPane(), getRedoAction());
    }
}
