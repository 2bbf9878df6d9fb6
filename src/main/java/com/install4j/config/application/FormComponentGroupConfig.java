/*
 * Config for a group of form components. It fixes the bean type to FormComponentGroup, and through
 * createChildGroup nested groups read from XML get this same type and project file.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.groups.FormComponentGroup;

@XsdComplexType
public class FormComponentGroupConfig extends GroupConfig<FormComponentGroup> {
    public FormComponentGroupConfig(ProjectFile projectFile, FormComponentGroup group) {
        super(projectFile, group);
    }

    public FormComponentGroupConfig(ProjectFile projectFile) {
        super(projectFile);
    }

    /**
     * Creates a config with no bean bound, sharing this config's project file.
     */
    protected FormComponentGroupConfig newInstance() {
        return new FormComponentGroupConfig(getConfig());
    }

    @Override
    protected FormComponentGroup toBean(Object bean) {
        return (FormComponentGroup) bean;
    }

    @Override
    protected GroupConfig<FormComponentGroup> createChildGroup() {
        return newInstance();
    }
}
