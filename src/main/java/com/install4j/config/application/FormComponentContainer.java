/*
 * Shared behaviour for configs that hold an ordered list of form components and groups under a
 * formComponents element. Default methods read that list from XML, write it back, and pass path,
 * bean-release, root and id operations to every child. Implementers supply the children list,
 * which reading clears and refills in place, so getChildren must return the same mutable list each
 * time.
 */
package com.install4j.config.application;

import com.welneria.internal.util.XmlUtil;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.install4j.api.beans.VisualContainerBean;
import com.install4j.dsl.annotations.ProjectFile;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public interface FormComponentContainer extends ContainerConfig {
    /**
     * Builds a config from the element name: formComponent gives a FormComponentConfig, group
     * gives a FormComponentGroupConfig, and any other name returns null without reading anything;
     * only a created bean reads the element.
     */
    static BeanConfig readFormComponentBean(Element beanEl, ProjectFile context) {
        BeanConfig bean;
        switch (beanEl.getName()) {
            case FormComponentConfig.FORM_COMPONENT_ELEMENT:
                bean = new FormComponentConfig(context);
                break;
            case GroupConfig.GROUP_ELEMENT:
                bean = new FormComponentGroupConfig(context);
                break;
            default:
                return null;
        }
        bean.read(beanEl);
        return bean;
    }

    @XsdContainsChildren(value = {FormComponentConfig.class, FormComponentGroupConfig.class})
    String FORM_COMPONENTS_ELEMENT = "formComponents";

    List<BeanConfig> getChildren();

    void setChildren(List<BeanConfig> children);

    VisualContainerBean getVisualContainerBean();
    String getId();

    ProjectFile getConfig();

    /**
     * Uses |= rather than ||, so every child is processed even after one reports a change; the
     * result is true if any child changed.
     */
    default boolean makeAllPathsRelative(File actionDir, File contextDir) {
        boolean madeChange = false;
        for (BeanConfig childConfig : getChildren()) {
            madeChange |= childConfig.makeAllPathsRelative(actionDir, contextDir);
        }
        return madeChange;
    }

    default boolean releaseBeanInstance(boolean recursive) {
        boolean madeChange = false;
        for (BeanConfig childConfig : getChildren()) {
            // Same pattern: every child is released with the given flag, and the result is true if
            // any reported a change.
            madeChange |= childConfig.releaseBeanInstance(recursive);
        }
        return madeChange;
    }

    /**
     * Returns null and leaves the children untouched when there is no formComponents element.
     * Otherwise the existing children are discarded, unrecognised elements are skipped, and the
     * formComponents element is returned to the caller.
     */
    default Element readFormComponentConfigs(Element rootElement) {
        Element el = rootElement.getChild(FormComponentContainer.FORM_COMPONENTS_ELEMENT);
        if (el == null) {
            return null;
        }

        List<BeanConfig> children = getChildren();
        children.clear();
        for (Element beanEl : (List<Element>) el.getChildren()) {
            BeanConfig bean = readFormComponentBean(beanEl, getConfig());
            if (bean == null) {
                continue;
            }
            children.add(bean);
        }
        return el;
    }

    default void saveFormComponentConfigs(Element root) {
        // The element is added to root even when there are no children.
        Element el = new Element(FormComponentContainer.FORM_COMPONENTS_ELEMENT);
        for (BeanConfig childConfig : getChildren()) {
            childConfig.write(el);
        }
        XmlUtil.addElement(el, root);
    }

    default void setRoot(ProjectFile root, boolean containedInBean) {
        List<BeanConfig> configs = getChildren();
        for (BeanConfig config : configs) {
            config.setRoot(root, containedInBean);
        }
        // Ids are updated only after every child has its new root.
        BeanIdUtils.updateIds(configs);
    }

    default void migrateIds(Map<String, String> ids) {
        BeanIdUtils.migrateIds(ids, getChildren());
    }
}
