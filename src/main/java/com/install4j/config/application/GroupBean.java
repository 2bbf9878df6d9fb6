/*
 * Group-bean configuration that narrows the generic hooks of GroupConfig to Group, creating child
 * groups as new GroupBean instances on the same project file.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.api.beans.Bean;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.groups.Group;

@XsdComplexType
public class GroupBean extends GroupConfig {
    public GroupBean(ProjectFile config, Group group) {
        super(config, group);
    }

    public GroupBean(ProjectFile config) {
        super(config);
    }

    /**
     * A plain cast, so a non-Group object throws ClassCastException.
     */
    protected Group toGroup(Object o) {
        return (Group) o;
    }

    @Override
    protected GroupConfig<Group> createChildGroup() {
        return new GroupBean(getConfig());
    }

    @Override
    protected Bean toBean(Object obj) {
        return toGroup(obj);
    }
}
