/*
 * Notice telling the user that a bean's settings span several tabs; whether it is hidden is read
 * from, and saved to, the ConfigPaths singleton.
 */
package com.install4j.beancatalog;

import com.install4j.config.ConfigPaths;
import com.install4j.config.application.BeanType;

public class MultipleTabsNotice extends NoticeBase {

    public MultipleTabsNotice(BeanType beanType, boolean isGroup) {
        // For a group, " group" follows the bean type's singular display name.
        super("There are <b>multiple tabs</b> for the configuration of this " + beanType.getDisplayName(false) + (isGroup?" group":"") +
                ". Please click on the tab buttons below to see all configuration options.");
    }

    @Override
    protected boolean isHidden() {
        return ConfigPaths.getInstance().isMultipleTabsNoticeHidden();
    }

    @Override
    protected void saveHidden() {
        ConfigPaths.getInstance().setMultipleTabsNoticeShown(false);
    }

}
