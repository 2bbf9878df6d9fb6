/*
 * A code-editor keymap that adds default shortcuts for the insert and message actions named by the
 * constants here. It stores the keymap in keymaps.xml inside a sub-directory of the user config
 * directory. Each action name is paired with a key combined with MENU_SHORTCUT_MODIFIERS through
 * registerShortcut, which receives the schema and the list being built.
 */
package com.install4j.config.editor;

import com.welneria.codeeditor.base.CodeEditor;
import com.welneria.codeeditor.base.CodeEditorKeymap;
import com.install4j.config.ConfigPaths;
import com.install4j.runtime.util.UserDirs;
import com.jidesoft.shortcut.ShortcutSchema;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.KeyStroke;

public class VariableShortcutKeymap extends CodeEditorKeymap {

    public static final String INSERT_INSTALLER_RUNTIME_VARIABLE = "Insert Installer Runtime Variable";
    public static final String INSERT_COMPILER_VARIABLE = "Insert Compiler Variable";
    public static final String INSERT_TEXT_FILE_CONTENTS = "Insert Contents Of Text File";
    public static final String INSERT_FILE_PATH = "Insert File Path";
    public static final String INSERT_DIRECTORY_PATH = "Insert Directory Path";
    public static final String INSERT_I18N_MESSAGE = "Insert I18N Message";
    public static final String INSERT_ENVIRONMENT_VARIABLE = "Insert Environment Variable";
    public static final String INSERT_LAUNCHER_VARIABLE = "Insert Launcher Variable";
    public static final String CREATE_I18N_KEY = "Create I18N Key";
    public static final String INSERT_CONFIGURATION_COMPONENT_ID = "Insert ID Of Configuration Component";
    public static final String INSERT_FROM_CODE_GALLERY = "Insert From Code Gallery";
    public static final String OVERRIDE_SYSTEM_MESSAGE = "Override System Message";

    @Override
    protected File getKeymapFile() {
        // The path is config dir, then ConfigPaths.CONFIG_DIR_NAME, then keymaps.xml, and is
        // rebuilt on every call.
        return new File(new File(UserDirs.getConfigDir(), ConfigPaths.CONFIG_DIR_NAME), "keymaps.xml");
    }

    @Override
    protected void addDefaultShortcuts(List<String> list, ShortcutSchema shortcutSchema, CodeEditor editor) {
        // The base defaults are added first, so the entries below follow them in the list.
        super.addDefaultShortcuts(list, shortcutSchema, editor);
        // The digit keys 1 to 5 go to runtime variables, compiler variables, I18N messages,
        // environment variables and launcher variables. The letter keys follow the action names,
        // with F for the text-file-contents action.
        registerShortcut(INSERT_INSTALLER_RUNTIME_VARIABLE, KeyStroke.getKeyStroke(KeyEvent.VK_1, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(INSERT_COMPILER_VARIABLE, KeyStroke.getKeyStroke(KeyEvent.VK_2, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(INSERT_TEXT_FILE_CONTENTS, KeyStroke.getKeyStroke(KeyEvent.VK_F, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(INSERT_FILE_PATH, KeyStroke.getKeyStroke(KeyEvent.VK_P, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(INSERT_DIRECTORY_PATH, KeyStroke.getKeyStroke(KeyEvent.VK_D, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(INSERT_I18N_MESSAGE, KeyStroke.getKeyStroke(KeyEvent.VK_3, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(INSERT_ENVIRONMENT_VARIABLE, KeyStroke.getKeyStroke(KeyEvent.VK_4, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(INSERT_LAUNCHER_VARIABLE, KeyStroke.getKeyStroke(KeyEvent.VK_5, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(CREATE_I18N_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(INSERT_CONFIGURATION_COMPONENT_ID, KeyStroke.getKeyStroke(KeyEvent.VK_I, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        registerShortcut(INSERT_FROM_CODE_GALLERY, KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
        // this inherited action gets no default shortcut here
        registerShortcut(ACTION_WITHOUT_DEFAULT_SHORTCUT, null, shortcutSchema, list);
        // M is registered after the inherited action, so it comes last in the list.
        registerShortcut(OVERRIDE_SYSTEM_MESSAGE, KeyStroke.getKeyStroke(KeyEvent.VK_M, MENU_SHORTCUT_MODIFIERS), shortcutSchema, list);
    }
}
