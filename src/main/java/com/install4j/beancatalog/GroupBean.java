/*
 * Base for configuration beans backed by a group config: it reports the group bean type and counts
 * as a group container only while its parent node in the editor tree is a group node.
 */
package com.install4j.beancatalog;

import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanType;
import com.install4j.config.application.GroupConfig;
import com.install4j.ide.editor.beans.nodes.GroupNode;

public abstract class GroupBean<T extends GroupConfig> extends ConfigBeanBase<T> {

    protected GroupBean(ConfigBeanContext cb) {
        super(cb);
    }

    @Override
    public BeanType getType() {
        return BeanType.GROUP;
    }

    @Override
    public void initBean(BeanConfig beanConfig) {
        super.initBean(beanConfig);
    }

    @Override
    protected boolean isGroupContainer() {
        return getParentNode() instanceof GroupNode;
    }

}
