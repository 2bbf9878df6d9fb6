/*
 * Shared action icons, each loaded once through Icons when the class is first used, so every
 * action that refers to a constant gets the same icon object.
 */
package com.welneria.internal.gui;

/**
 * Icons of actions, bound to an action with bind.
 */
public class Actions {
    public static final SvgIcon ADD = loadIcon("add.svg");
    public static final SvgIcon EDIT = loadIcon("edit.svg");
    public static final SvgIcon DUPLICATE = loadIcon("duplicate.svg");
    public static final SvgIcon REMOVE = loadIcon("remove.svg");
    public static final SvgIcon MOVE_UP = loadIcon("move_up.svg");
    public static final SvgIcon MOVE_DOWN = loadIcon("move_down.svg");
    public static final SvgIcon HELP = loadIcon("help.svg");
    public static final SvgIcon WEBSITE = loadIcon("website.svg");
    public static final SvgIcon TOOLS = loadIcon("tools.svg");
    public static final SvgIcon REQUEST = loadIcon("request.svg");
    public static final SvgIcon LICENSE_KEY = loadIcon("license_key.svg");

    /**
     * Passes the name straight to Icons.loadIcon; the constants above are built through it.
     */
    public static SvgIcon loadIcon(String name) {
        return Icons.loadIcon(name);
    }
}
