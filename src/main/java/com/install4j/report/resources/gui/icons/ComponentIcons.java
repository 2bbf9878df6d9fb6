/*
 * Holds the component tree icon as a constant that is loaded once, when the class is initialized.
 */
package com.install4j.report.resources.gui.icons;

import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.SvgIcon;

/**
 * Icons of the installation component tree.
 */
public class ComponentIcons {
    public static final SvgIcon COMPONENT = Icons.loadIcon("component.svg");

    private ComponentIcons() {
    }
}
