package com.welneria.internal.gui;

import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * One radio button for each value of an enum, in one button group. The buttons show the values'
 * toString; the first value is selected initially.
 */
public class EnumRadioGroup<E extends Enum<E>> {
    private final Map<E, JRadioButton> buttons;

    public EnumRadioGroup(E[] values) {
        buttons = new EnumMap<>(values[0].getDeclaringClass());
        ButtonGroup group = new ButtonGroup();
        for (E value : values) {
            JRadioButton button = new JRadioButton(value.toString(), value == values[0]);
            group.add(button);
            buttons.put(value, button);
        }
    }

    public List<JRadioButton> getButtons() {
        return List.copyOf(buttons.values());
    }

    public JRadioButton getButton(E value) {
        return buttons.get(value);
    }

    public E getSelected() {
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
        buttons.get(value).setSelected(true);
    }

    public void setSelectedValue(E value) {
        setSelected(value);
    }

    public boolean isSelected(E value) {
        return buttons.get(value).isSelected();
    }

    public void addActionListener(ActionListener listener) {
        for (JRadioButton button : buttons.values()) {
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
}
