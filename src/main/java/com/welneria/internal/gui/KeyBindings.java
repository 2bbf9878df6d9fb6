/*
 * Puts each key stroke into a component's InputMap for a focus condition and a matching Action
 * into its ActionMap under the same key, which is how Swing dispatches key bindings. bindKey wraps
 * an ActionListener so that the event it receives names a chosen source, such as the button the
 * shortcut stands for. The other bind and register methods either pass through to bindKey or
 * register an Action under its own accelerator. getShortcutText formats a key stroke for tooltips.
 */
package com.welneria.internal.gui;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Binds key strokes to listeners through the input and action maps.
 */
public class KeyBindings {
    /**
     * Modifier of menu shortcuts: Command on macOS, Ctrl elsewhere.
     */
    public static final int MENU_MASK = menuMask();

    public static final KeyStroke ADD = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);

    private static int menuMask() {
        try {
            // getMenuShortcutKeyMaskEx returns an extended DOWN mask, the kind
            // KeyStroke.getKeyStroke expects. Headless environments throw here, so Ctrl is used
            // there.
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (HeadlessException e) {
            return InputEvent.CTRL_DOWN_MASK;
        }
    }

    /**
     * Binds the key in the given focus condition of the component; the listener gets events with
     * the source as their source.
     */
    public static void bindKey(int condition, JComponent component, Object source, ActionListener listener, int keyCode, int modifiers) {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
        // The key is built from the key stroke's text. Binding the same stroke again on the
        // component therefore replaces the earlier action instead of adding a second one.
        Object key = "keyBinding " + keyStroke;
        component.getInputMap(condition).put(keyStroke, key);
        component.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new event is built so the listener sees the given source, while the id,
                // command and modifiers of the key action are kept.
                listener.actionPerformed(new ActionEvent(source, e.getID(), e.getActionCommand(), e.getModifiers()));
            }
        });
    }

    /**
     * Binds a shortcut of a button in the component where it is typed.
     */
    public static void bindShortcut(int condition, JComponent button, JComponent component, ActionListener listener, int keyCode, int modifiers) {
        // The button serves only as the event source; the binding lives in the component's maps.
        // The six-argument registerAction below does exactly the same.
        bindKey(condition, component, button, listener, keyCode, modifiers);
    }

    public static void registerAction(int condition, JComponent button, JComponent component, ActionListener listener, int keyCode, int modifiers) {
        bindKey(condition, component, button, listener, keyCode, modifiers);
    }

    /**
     * Binds the action's accelerator key to the action in the given focus condition.
     */
    public static void registerAction(int condition, JComponent component, Action action) {
        // The action object itself is the map key, so registering the same action again replaces
        // its entry instead of duplicating it.
        KeyStroke keyStroke = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
        component.getInputMap(condition).put(keyStroke, action);
        component.getActionMap().put(action, action);
    }

    public static String toDisplayText(KeyStroke keyStroke) {
        return getShortcutText(keyStroke);
    }

    /**
     * Text to append to a tooltip, like " (Shift+Enter)".
     */
    public static String getShortcutText(KeyStroke keyStroke) {
        // Shift with Enter gives " (Shift+Enter)", and with no modifiers only the key name goes
        // inside the parentheses. Both texts come from AWT, so they follow its locale and platform
        // names.
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
        return " (" + (modifiers.isEmpty() ? "" : modifiers + "+") + key + ")";
    }
}
