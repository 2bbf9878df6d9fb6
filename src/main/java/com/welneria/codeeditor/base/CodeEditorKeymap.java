/*
 * Builds the code editor's list of action names and their default key strokes in a JIDE
 * ShortcutSchema. addDefaultShortcuts registers the base actions. Each registration lists the
 * action and, when a stroke is given, also binds it.
 */
package com.welneria.codeeditor.base;

import com.jidesoft.shortcut.ShortcutSchema;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * The key bindings of the code editor. Subclasses add their own actions in addDefaultShortcuts and
 * name the file in which user changes are kept.
 */
public abstract class CodeEditorKeymap {
    /**
     * Read once at class load from the default toolkit: the platform's menu shortcut modifier,
     * Ctrl on Windows and Linux and Command on macOS.
     */
    public static final int MENU_SHORTCUT_MODIFIERS = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    public static final String COMPLETE_CODE = "Complete Code";
    public static final String UNDO = "Undo";
    public static final String REDO = "Redo";
    public static final String ACTION_WITHOUT_DEFAULT_SHORTCUT = "Show Javadoc";

    protected abstract File getKeymapFile();

    /**
     * Registers the default key strokes in the schema and the action names in list.
     */
    protected void addDefaultShortcuts(List<String> list, ShortcutSchema shortcutSchema, CodeEditor editor) {
        // Completion uses Ctrl+Space on every platform, whereas Undo and Redo use the menu
        // modifier; Redo is Undo's stroke plus Shift.
        registerShortcut(COMPLETE_CODE, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), shortcutSchema, list);
        registerShortcut(UNDO, KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(REDO, KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_SHORTCUT_MODIFIERS | InputEvent.SHIFT_DOWN_MASK), shortcutSchema, list);
    }

    /**
     * Adds the action to list; a non-null key stroke is bound to it in the schema.
     */
    protected void registerShortcut(String actionName, KeyStroke keyStroke, ShortcutSchema shortcutSchema, List<String> list) {
        // The action is listed even when no stroke is given, so an action without a default
        // binding still appears in the list.
        list.add(actionName);
        if (keyStroke != null) {
            shortcutSchema.addShortcut(actionName, keyStroke);
        }
    }
}
