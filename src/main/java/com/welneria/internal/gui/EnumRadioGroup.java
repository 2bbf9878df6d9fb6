/*
 * Keeps one radio button per enum value in an EnumMap, so buttons iterate in declaration order
 * whatever order the array had. A private ButtonGroup subclass routes every selection change
 * through the public setSelected(ButtonModel, boolean), which a subclass may override to act on
 * changes, before ButtonGroup does the actual switch. Buttons can be placed all at once by addTo
 * or one by one with a shared constraint prefix.
 */
package com.welneria.internal.gui;

import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * One radio button for each value of an enum, in one button group. The buttons show the values'
 * labels; the first value is selected initially.
 */
public class EnumRadioGroup<E extends Enum<E>> {
    private final Map<E, JRadioButton> buttons;
    private final Group group = new Group();
    private String constraints = "";
    private String title = "";

    public EnumRadioGroup(E[] values) {
        // An empty array fails here, since the enum class is taken from values[0].
        buttons = new EnumMap<>(values[0].getDeclaringClass());
        for (E value : values) {
            // Only the first value starts selected; the group takes that button as its selection
            // when it is added.
            JRadioButton button = new JRadioButton(getLabel(value), value == values[0]);
            button.putClientProperty(RadioButtonSupport.GROUP_KEY, group);
            group.add(button);
            buttons.put(value, button);
        }
    }

    /**
     * Adds the buttons to the panel, the first with firstConstraints and the others with
     * otherConstraints.
     */
    public void addTo(JPanel panel, String firstConstraints, String otherConstraints) {
        boolean first = true;
        // With a title, the label takes firstConstraints and every button takes otherConstraints;
        // without one, addTo(panel, "split 3", "") puts "split 3" on the first button only.
        if (!title.isEmpty()) {
            panel.add(new JLabel(title), firstConstraints);
            first = false;
        }
        for (JRadioButton button : buttons.values()) {
            panel.add(button, first ? firstConstraints : otherConstraints);
            first = false;
        }
    }

    /**
     * Adds the buttons to the panel with the panel's default constraints.
     */
    public void addTo(JPanel panel) {
        addTo(panel, "", "");
    }

    /**
     * A label that addTo puts before the buttons; an empty title adds none.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Constraints put before the constraints of each button added on its own.
     */
    public void setConstraints(String constraints) {
        this.constraints = constraints;
    }

    /**
     * Adds the button of one value to the panel.
     */
    public void addTo(JPanel panel, E value, String constraints) {
        // After setConstraints("gapleft 20"), addTo(panel, value, "wrap") adds the button with
        // "gapleft 20, wrap"; an empty prefix passes the constraints unchanged.
        panel.add(buttons.get(value), this.constraints.isEmpty() ? constraints : this.constraints + ", " + constraints);
    }

    /**
     * The text of the value's button; called while the group is constructed.
     */
    protected String getLabel(E value) {
        return value.toString();
    }

    public List<JRadioButton> getButtons() {
        // An unmodifiable copy in declaration order; changing the group's buttons through it is
        // not possible.
        return List.copyOf(buttons.values());
    }

    public JRadioButton getButton(E value) {
        return buttons.get(value);
    }

    public E getSelected() {
        // Null when no button is selected.
        for (Map.Entry<E, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

    public E getSelectedValue() {
        return getSelected();
    }

    public void setSelected(E value) {
        // The value must be one of the constructor's values; any other has no button, so get
        // returns null.
        buttons.get(value).setSelected(true);
    }

    public void setSelectedValue(E value) {
        setSelected(value);
    }

    /**
     * Every selection change of the buttons passes through here.
     */
    public void setSelected(ButtonModel model, boolean selected) {
        // Delegates to ButtonGroup's own selection logic, which deselects the previously selected
        // button.
        group.select(model, selected);
    }

    /**
     * The selected button, or the first one.
     */
    public JComponent getFocusComponent() {
        E selected = getSelected();
        return selected != null ? buttons.get(selected) : buttons.values().iterator().next();
    }

    public boolean isSelected(E value) {
        return buttons.get(value).isSelected();
    }

    public void addActionListener(ActionListener listener) {
        for (JRadioButton button : buttons.values()) {
            // The same listener goes on every button, so it sees an action on any value.
            button.addActionListener(listener);
        }
    }

    /**
     * Tells whether the object is one of the buttons.
     */
    public boolean contains(Object button) {
        return buttons.containsValue(button);
    }

    /**
     * Keeps the buttons enabled only while the source is enabled and selected.
     */
    public void setEnabledBy(JComponent source) {
        for (JRadioButton button : buttons.values()) {
            GuiUtil.linkEnabled(button, source);
        }
    }

    public void setButtonsEnabled(boolean enabled) {
        for (JRadioButton button : buttons.values()) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Selection calls from the buttons' models arrive at the overridden setSelected, which sends
     * them to the outer setSelected; select then reaches ButtonGroup's own setSelected without
     * looping back.
     */
    private class Group extends ButtonGroup {
        @Override
        public void setSelected(ButtonModel model, boolean selected) {
            EnumRadioGroup.this.setSelected(model, selected);
        }

        void select(ButtonModel model, boolean selected) {
            super.setSelected(model, selected);
        }
    }
}
