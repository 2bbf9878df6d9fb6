/*
 * Builds a form for an entry that holds one path: a label, a text field, a chooser button and a
 * note below. initPanel must run before the value methods, because it creates the text field and
 * stores the dialog that they and subclasses use. Subclasses supply the chooser action and its
 * title. loadValue and saveValue cast the section to PathEntry, so they fail on any other section
 * type.
 */
package com.install4j.editor.model;

import com.welneria.internal.annotations.UiText;
import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.InfoLabel;
import com.welneria.internal.gui.text.VariableTextField;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.variables.ComponentFactory;

public abstract class ChooserPanel extends FormPanel {
    /**
     * Assigned with setName in initPanel, to the text field and to the chooser button.
     */
    public static final String ENTRY_TEXT_FIELD_NAME = "entryTextField";
    public static final String ENTRY_CHOOSER_BUTTON_NAME = "entryChooserButton";

    @UiText
    public final static String NOTE_TEXT = "<p>Note: It is highly recommended to enter a relative path. Paths are always " +
            "interpreted relative to the distribution source directory.</p>";

    private String label;
    @UiText
    private String note;

    private JTextField textField;
    private JButton chooserButton;
    /**
     * Null until initPanel runs. Subclasses reach the owning dialog through getDialog.
     */
    private EntryTypeDialog dialog;

    protected ChooserPanel(String label, @UiText String note) {
        this.label = label;
        this.note = note;
    }

    protected abstract void chooseEntry();

    protected abstract String getChooserTitle();

    @UiText
    protected String getNote() {
        return note;
    }

    protected EntryTypeDialog getDialog() {
        return dialog;
    }

    protected JTextField getTextField() {
        return textField;
    }

    @Override
    public void initPanel(@NotNull EntryTypeDialog dialog) {
        this.dialog = dialog;

        textField = new VariableTextField();
        // The client property carries the result of showsVariables, which is false unless a
        // subclass overrides it.
        textField.putClientProperty(ComponentFactory.ENVIRONMENT_VARIABLES_KEY, showsVariables());
        textField.setName(ENTRY_TEXT_FIELD_NAME);

        chooserButton = FileChooserUtil.createChooseButton();
        chooserButton.addActionListener(e -> chooseEntry());
        chooserButton.setName(ENTRY_CHOOSER_BUTTON_NAME);

        // Three columns: the label, a growing field, then the button. The zero gap before the
        // button keeps the field and button flush.
        setLayout(new MigLayout("insets 0", "[][grow]0[]"));
        add(new JLabel(label));
        // The component factory wraps the text field, and it is the wrapper that goes into the
        // layout.
        add(dialog.getComponentFactory().createComponent(textField), "growx");
        add(chooserButton);
        // Hook for extra controls. They are placed after the button and before the note row.
        addExtraControls();

        // newline unrel starts a new row after an unrelated gap, and spanx stretches it over all
        // columns. w 100 keeps the label's own width small, so grow fits it to the row.
        add(new InfoLabel(getNote()), "newline unrel, push, grow, spanx, w 100");
    }

    protected boolean showsVariables() {
        return false;
    }

    protected void addExtraControls() {
    }

    @Override
    public void loadValue(@NotNull ConfigSection configSection) {
        PathEntry pathEntry = (PathEntry) configSection;
        getTextField().setText(pathEntry.resolveLocation(false));
    }

    /**
     * The text is trimmed before it is stored, so " lib/a.jar " is saved as "lib/a.jar".
     */
    @Override
    public void saveValue(@NotNull ConfigSection configSection) {
        ((PathEntry) configSection).setLocation(getTextField().getText().trim());
    }

    @Override
    public void clearValue() {
        // The dialog calls this before each new entry. It uses the field that initPanel creates.
        textField.setText("");
    }
}
