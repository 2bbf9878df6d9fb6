/*
 * Panel that pairs a four-column bound text field with an example hint for its target. Binding,
 * access to the field and the error message all go through this panel, and callers wire in the
 * data with bind after construction.
 */
package com.install4j.gui.steps.fields;

import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.ValueGetter;
import com.install4j.editor.binding.ValueSetter;
import com.welneria.internal.gui.view.ViewSelectorItem;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Text field for a three-digit octal Unix mode, like 644, with a hint.
 */
public class ModeField extends JPanel {
    private final FileModeTarget target;
    private final BoundTextField value;

    public ModeField(FileModeTarget target, ViewSelectorItem part, BindingContext context) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.target = target;
        this.value = new BoundTextField(4, part, context);
        add(value);
        // Only FILE gets the 644 example; DIRECTORY and EXECUTABLE both show 755.
        add(new JLabel(" (octal, for example " + (target == FileModeTarget.FILE ? "644" : "755") + ")"));
    }

    public void bind(ValueGetter<String> getter, ValueSetter<String> setter) {
        value.bind(getter, setter);
    }

    /**
     * The field that holds the mode.
     */
    public BoundTextField getValue() {
        return value;
    }

    /**
     * The message shown when the mode is not valid.
     */
    public String getText() {
        // The target prints through FileModeTarget.toString, so FILE gives "The default Unix file
        // mode must have three octal digits."
        return "The default Unix " + target + " mode must have three octal digits.";
    }
}
