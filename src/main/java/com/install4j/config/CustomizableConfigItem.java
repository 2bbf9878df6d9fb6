/*
 * Adds an optional customized id on top of the generated id, used for display and lookup while the
 * generated id stays the reference. An empty string means unset, so getDisplayedId falls back to
 * getId. Copies and clones get an empty customized id plus a fresh generated id, and attaching as
 * a root clears it through the setter so listeners hear of it.
 */
package com.install4j.config;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.dsl.annotations.LaunchHandler;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public class CustomizableConfigItem extends ConfigItem {
    private static final @XsdDoc("Optional human-friendly id shown in the install4j IDE. When set, this is used as the displayed id while 'id' remains the stable internal reference.") String CUSTOMIZED_ID_ATTRIBUTE = "customizedId";
    
    private static final String DEFAULT_CUSTOMIZED_ID = "";

    private String customizedId = DEFAULT_CUSTOMIZED_ID;

    public CustomizableConfigItem(ProjectFile project, String name) {
        super(project, name);
    }

    public CustomizableConfigItem(ProjectFile project, String name, String id) {
        super(project, name, id);
    }

    public CustomizableConfigItem(LaunchHandler launchHandlerItem, String name) {
        super(launchHandlerItem, name);
    }

    public String getCustomizedId() {
        return customizedId;
    }

    public String getDisplayedId() {
        return customizedId.isEmpty() ? getId() : customizedId;
    }

    public void setCustomizedId(String customizedId) {
        // The event is fired before the field changes, so listeners receive the old and new values
        // while the getter still returns the old one.
        this.firePropertyChange(CUSTOMIZED_ID_ATTRIBUTE, this.customizedId, customizedId);
        this.customizedId = customizedId;
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        customizedId = this.readAttribute(element, CUSTOMIZED_ID_ATTRIBUTE, customizedId);
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        this.writeAttribute(element, CUSTOMIZED_ID_ATTRIBUTE, customizedId, DEFAULT_CUSTOMIZED_ID);
    }

    protected CustomizableConfigItem copyWithoutCustomizedId() {
        // Calls the ConfigItem version directly; calling copyConfigItem here would re-enter the
        // override below and never return.
        CustomizableConfigItem result = (CustomizableConfigItem)super.copyConfigItem();
        result.customizedId = DEFAULT_CUSTOMIZED_ID;
        return result;
    }

    public String getCustomizedIdRelativeTo(ProjectConfig rootTemplates) {
        return prefixWithParentName(rootTemplates, customizedId);
    }

    public String getIdRelativeTo(ProjectConfig rootTemplates) {
        return prefixWithParentName(rootTemplates, getId());
    }

    /**
     * Prefixes the id with the templates name and a colon when the owning config is a
     * ProjectConfig other than rootTemplates. For example, id 42 under a config whose templates
     * name is base gives base:42, while the root config itself gives plain 42.
     */
    private String prefixWithParentName(ProjectConfig rootTemplates, String id) {
        String parentName = "";
        if (getConfig() instanceof ProjectConfig) {
            ProjectConfig templatesConfig = (ProjectConfig) getConfig();
            if (getConfig() != rootTemplates) {
                parentName = templatesConfig.getTemplates().getName(true) + ":";
            }
        }
        return parentName + id;
    }

    @Override
    public void setRoot(ProjectFile root, boolean isRoot) {
        super.setRoot(root, isRoot);
        if (isRoot) {
            setCustomizedId("");
        }
    }

    @Override
    protected ConfigItem copyConfigItem() {
        return copyWithoutCustomizedId();
    }

    @Override
    protected Object clone() {
        return copyWithoutCustomizedId();
    }
}
