/*
 * Renders group beans with a fixed group icon and, after the label, a bold child count in
 * parentheses followed by the type's display name.
 */
package com.install4j.beancatalog;

import com.install4j.GuiSupport;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanHolder;
import com.install4j.config.application.BeanType;
import com.install4j.config.application.GroupConfig;
import com.install4j.gui.ProjectContext;
import com.install4j.runtime.beans.common.BeanIconHolder;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Font;

public class GroupCountRenderer extends BeanPropertyRenderer {

    public static final BeanIconHolder GROUP_ICON = GuiSupport.loadBeanIcon("group.svg");

    public GroupCountRenderer(boolean graphicsInstalled, ProjectContext project) {
        super(graphicsInstalled, project);
    }

    @Override
    public BeanIconHolder getIcon(Object value, BeanConfig object) {
        return GROUP_ICON;
    }

    @Override
    protected void appendChildCount(StyledLabelBuilder builder, BeanHolder beanHolder, int cellWidth) {
        // A negative cell width skips the count entirely.
        if (cellWidth < 0) {
            return;
        }
        // The holder must wrap a GroupConfig or the cast fails.
        GroupConfig groupConfig = (GroupConfig) beanHolder.getBeanConfig();
        BeanType beanType = groupConfig.getType();
        int childCount = BeanChildCounter.countChildren(beanHolder, beanType);
        // Nothing is appended for an empty group.
        if (childCount > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(" (");
            sb.append(childCount);
            sb.append(" ");
            // The plural form is asked for only above one child, so 1 child gives the singular
            // name and 3 give the plural.
            sb.append(beanType.getDisplayName(childCount > 1));
            sb.append(")");
            builder.add(sb.toString(), Font.BOLD);
        }
    }

}
