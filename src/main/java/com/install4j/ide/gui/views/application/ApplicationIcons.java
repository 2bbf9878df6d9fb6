/*
 * Holds the application icon, loaded once from package.svg when the class is initialized, and
 * hands out its small variant through the nested Size class.
 */
package com.install4j.ide.gui.views.application;

import com.install4j.GuiSupport;
import com.install4j.runtime.beans.common.BeanIconHolder;

import javax.swing.Icon;

/**
 * Icons of the installer applications.
 */
public final class ApplicationIcons {
    private static final BeanIconHolder APPLICATION = GuiSupport.loadBeanIcon("package.svg");

    private ApplicationIcons() {
    }

    public static final class Size {
        private Size() {
        }

        public static Icon small() {
            return APPLICATION.getSmallIcon();
        }
    }
}
