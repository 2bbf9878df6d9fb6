/*
 * A list cell renderer that shows each value by the text after its last dot. It also keeps the
 * bean info of the list it renders, for callers to read back.
 */
package com.install4j.screens.wizard;

import com.install4j.beancatalog.BeanPropertyRenderer;
import com.install4j.core.design.editor.beancatalog.lists.AbstractBeanListBeanInfo;

import java.awt.Component;

import javax.swing.JList;

/**
 * Renders the screen classes of a bean catalog list by their simple names.
 */
public class ScreenBeanList extends BeanPropertyRenderer {
    private final AbstractBeanListBeanInfo beanInfo;

    public ScreenBeanList(boolean graphicsInstalled, AbstractBeanListBeanInfo beanInfo) {
        super(graphicsInstalled, null);
        this.beanInfo = beanInfo;
    }

    public AbstractBeanListBeanInfo getBeanInfo() {
        return beanInfo;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String className = String.valueOf(value);
        // "a.b.Screen" shows "Screen". With no dot, lastIndexOf gives -1 and the whole text is
        // kept. A null value shows "null" through String.valueOf.
        return super.getListCellRendererComponent(list, className.substring(className.lastIndexOf('.') + 1), index, isSelected, cellHasFocus);
    }
}
