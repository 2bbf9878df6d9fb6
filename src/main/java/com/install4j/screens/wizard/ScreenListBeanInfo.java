/*
 * Configures a generic bean-list base class for screens by supplying the screen descriptor
 * resource path, the type key "screen", the list header text and a ScreenBeanList renderer.
 */
package com.install4j.screens.wizard;

import com.install4j.core.design.editor.beancatalog.BeanInfoContext;
import com.install4j.beancatalog.BeanPropertyRenderer;
import com.install4j.core.design.editor.beancatalog.lists.AbstractBeanListBeanInfo;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.BeanType;

import org.jetbrains.annotations.Nls;

public class ScreenListBeanInfo extends AbstractBeanListBeanInfo {
    /**
     * Classpath resource path, public so other code can load the same screen descriptor.
     */
    public static final String SCREENS_BEANINFO_PATH = "/com/install4j/gui/views/installer/beaninfos/screens.mf";

    public ScreenListBeanInfo(BeanInfoContext editable, ApplicationType applicationType) {
        super(editable, BeanType.SCREEN, applicationType, null, null);
    }

    @Override
    protected String getBeanInfoPath() {
        return SCREENS_BEANINFO_PATH;
    }

    @Override
    protected String getBeanType() {
        return "screen";
    }

    @Override
    protected boolean isListedBean(String name) {
        // Accepts every name regardless of its value.
        return true;
    }

    @Override
    @Nls
    protected String getListHeader() {
        return "Available screens:";
    }

    @Override
    protected BeanPropertyRenderer createBeanList() {
        // Creates a new renderer on each call and hands it this bean info.
        return new ScreenBeanList(false, this);
    }
}
