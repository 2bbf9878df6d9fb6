package com.welneria.internal.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Binds key strokes to listeners through the input and action maps.
 */
public class KeyBindings {
    /**
     * Binds the key in the given focus condition of the component; the listener gets events with
     * the source as their source.
     */
    public static void bindKey(int condition, JComponent component, Object source, ActionListener listener, int keyCode, int modifiers) {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
        Object key = "keyBinding " + keyStroke;
        component.getInputMap(condition).put(keyStroke, key);
        component.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                listener.actionPerformed(new ActionEvent(source, e.getID(), e.getActionCommand(), e.getModifiers()));
            }
        });
    }

    /**
     * Binds a shortcut of a button in the component where it is typed.
     */
    public static void bindShortcut(int condition, JComponent button, JComponent component, ActionListener listener, int keyCode, int modifiers) {
        bindKey(condition, component, button, listener, keyCode, modifiers);
    }

    /**
     * Text to append to a tooltip, like " (Shift+Enter)".
     */
    public static String getShortcutText(KeyStroke keyStroke) {
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        String key = java.awt.event.KeyEvent.getKeyText(keyStroke.getKeyCode());
        return " (" + (modifiers.isEmpty() ? "" : modifiers + "+") + key + ")";
    }
}
