/*
 * One shared fallback icon, loaded once through Icons when the class is first used.
 */
package com.welneria.internal.gui;

/**
 * Icons shared by actions that have none of their own.
 */
public class CommonIcons {
    public static final SvgIcon DEFAULT = Icons.loadIcon("info.svg");
}
