// Stands in for com.jidesoft.shortcut.ShortcutSchema of the commercial JIDE shortcut editor: a
// named set of key bindings, one list of key strokes per action name.
package com.jidesoft.shortcut;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

public class ShortcutSchema {
    private final String name;
    private final Map<String, List<KeyStroke>> shortcuts = new LinkedHashMap<>();

    public ShortcutSchema(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addShortcut(String actionName, KeyStroke keyStroke) {
        shortcuts.computeIfAbsent(actionName, k -> new ArrayList<>()).add(keyStroke);
    }

    public List<KeyStroke> getShortcuts(String actionName) {
        return shortcuts.getOrDefault(actionName, List.of());
    }
}
