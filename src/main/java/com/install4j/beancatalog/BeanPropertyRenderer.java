/*
 * Fills one reused label for each list cell and returns that label. The label gets the value's
 * display name, optional extra text from appendChildCount for holders, and then the icon and
 * selection colours. Subclasses supply icons and child counts through the two hooks, which return
 * null or do nothing here.
 */
package com.install4j.beancatalog;

import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanHolder;
import com.install4j.gui.ProjectContext;
import com.install4j.runtime.beans.common.BeanIconHolder;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List renderer of beans: the bean's icon when graphics are installed, its name and, for beans
 * that hold others, what appendChildCount adds.
 */
public class BeanPropertyRenderer extends StyledLabel implements ListCellRenderer<Object> {
    private final boolean graphicsInstalled;
    private final ProjectContext project;

    public BeanPropertyRenderer(boolean graphicsInstalled, ProjectContext project) {
        this.graphicsInstalled = graphicsInstalled;
        this.project = project;
        setOpaque(true);
    }

    public ProjectContext getProject() {
        return project;
    }

    /**
     * The icon of the bean, or null for none.
     */
    public BeanIconHolder getIcon(Object value, BeanConfig object) {
        // Returns null here, so cells show no icon unless this method is overridden.
        return null;
    }

    /**
     * Adds text after the name of a bean that holds others; a negative cell width asks for none.
     */
    protected void appendChildCount(StyledLabelBuilder builder, BeanHolder beanHolder, int cellWidth) {
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // A holder is unwrapped to its configuration and a configuration is used as it is;
        // anything else leaves null, and String.valueOf supplies the text instead.
        BeanConfig beanConfig = value instanceof BeanHolder holder ? holder.getBeanConfig() : value instanceof BeanConfig config ? config : null;
        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add(beanConfig != null ? beanConfig.getDisplayName() : String.valueOf(value), Font.PLAIN);
        if (value instanceof BeanHolder holder) {
            // Passes the list's current width, which is 0 until the list has been laid out.
            appendChildCount(builder, holder, list.getWidth());
        }
        // The text is applied first; the icon and colours are then set on every call, because the
        // same label serves every cell.
        builder.configure(this);
        BeanIconHolder icon = graphicsInstalled ? getIcon(value, beanConfig) : null;
        setIcon(icon != null ? icon.getSmallIcon() : null);
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        return this;
    }
}
