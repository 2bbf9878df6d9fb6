/*
 * Immutable pair of a small and a large icon, set once in the constructor; either may be null,
 * because nothing checks them.
 */
package com.install4j.runtime.beans.common;

import javax.swing.Icon;

/**
 * The small and the large icon of a bean type.
 */
public class BeanIconHolder {
    private final Icon smallIcon;
    private final Icon largeIcon;

    public BeanIconHolder(Icon smallIcon, Icon largeIcon) {
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
    }

    public Icon getSmallIcon() {
        return smallIcon;
    }

    public Icon getLargeIcon() {
        return largeIcon;
    }
}
