/*
 * Holds a reusable style's settings: its own list of form component children and a reference to a
 * widget style. That reference is stored as an id, with a name kept alongside for older files.
 * readXml loads both the id and the name. resolveWidgetStyleId and resolveWidgetStyleName
 * translate between them through the project's media settings, and writeXml saves only the id.
 * collectFontStyles walks the children, nested styles and groups to gather externally parametrized
 * bean holders.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.api.beans.Bean;
import com.install4j.api.beans.VisualContainerBean;
import com.install4j.api.styles.NestedStyleContainer;
import com.install4j.api.styles.Style;
import com.install4j.config.InstallerGuiConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.installer.config.StyleProvider;

import java.beans.BeanInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public class StyleConfig extends BeanConfig<Style> implements FormComponentContainer, StyleProvider {

    @XsdElementName
    @XsdDoc("A reusable visual style applied to wizard screens (header, banner, watermark chrome). → doc/concepts/screenStyles.md")
    public static final String STYLE_ELEMENT = "style";

    @XsdDoc("Reference to a <widgetStyle> by its id. The widget style provides theming for individual UI controls inside this style.")
    private static final String WIDGET_STYLE_ID_KEY = "widgetStyleId";

    @XsdDoc("Legacy widget style reference by name; kept for back-compat reads and resolved into widgetStyleId on save.")
    private static final String WIDGET_STYLE_NAME_KEY = "widgetStyleName";

    /**
     * Serves both as the fallback when a widget style attribute is missing and as the marker for
     * no reference.
     */
    public static final String EMPTY_VALUE = "";

    /**
     * Created eagerly, unlike the lazy lists in ScreenConfig, so getChildren never returns null
     * before setChildren.
     */
    private List<BeanConfig> children = new ArrayList<>();

    private String widgetStyleId;
    private String widgetStyleName;

    public StyleConfig(ProjectFile projectFile) {
        super(projectFile, STYLE_ELEMENT);
    }

    public StyleConfig(ProjectFile projectFile, Style style) {
        super(projectFile, style, STYLE_ELEMENT);
    }

    public String getWidgetStyleId() {
        return widgetStyleId;
    }

    public void setWidgetStyleId(String widgetStyleId) {
        firePropertyChange(WIDGET_STYLE_ID_KEY, this.widgetStyleId, widgetStyleId);
        this.widgetStyleId = widgetStyleId;
    }

    /**
     * Runs only when a name is set and the project has at least one widget style. A matching style
     * supplies the id. The name is then cleared whether or not a match was found, so the lookup is
     * not repeated. With no widget styles defined at all, the name is kept.
     */
    public void resolveWidgetStyleId() {
        if (!widgetStyleName.isEmpty()) {
            InstallerGuiConfig installerGuiConfig = ((ProjectConfig)getConfig()).getMedia();
            if (!installerGuiConfig.getWidgetStyles().isEmpty()) {
                WidgetStyle widgetStyleByName = installerGuiConfig.findWidgetStyleByName(widgetStyleName);
                if (widgetStyleByName != null) {
                    widgetStyleId = widgetStyleByName.getId();
                }
                widgetStyleName = EMPTY_VALUE;
            }
        }
    }

    /**
     * The reverse lookup leaves the name unchanged when the id matches no widget style.
     */
    public void resolveWidgetStyleName() {
        if (!widgetStyleId.isEmpty()) {
            WidgetStyle widgetStyleById = ((ProjectConfig)getConfig()).getMedia().findWidgetStyleById(widgetStyleId);
            if (widgetStyleById != null) {
                widgetStyleName = widgetStyleById.getName(false);
            }
        }
    }

    protected Style asStyle(Object o) {
        return (Style)o;
    }

    @Override
    public BeanType getType() {
        return BeanType.STYLE;
    }

    @Override
    public BeanType getChildType() {
        return null;
    }

    @Override
    public List<BeanConfig> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<BeanConfig> children) {
        this.children = children;
    }

    @Override
    public String getStyleKey() {
        return null;
    }

    @Override
    public boolean makeAllPathsRelative(File oldRoot, File newRoot) {
        boolean changed = false;
        changed |= FormComponentContainer.super.makeAllPathsRelative(oldRoot, newRoot);
        return changed | super.makeAllPathsRelative(oldRoot, newRoot);
    }

    @Override
    public boolean releaseBeanInstance(boolean resetFromBeanInfo) {
        boolean released = false;
        released |= FormComponentContainer.super.releaseBeanInstance(resetFromBeanInfo);
        return released | super.releaseBeanInstance(resetFromBeanInfo);
    }

    @Override
    public void setRoot(ProjectFile newRoot, boolean undo) {
        super.setRoot(newRoot, undo);
        FormComponentContainer.super.setRoot(newRoot, undo);
    }

    @Override
    public void readXml(Element e) {
        super.readXml(e);
        widgetStyleId = readStringAttribute(e, WIDGET_STYLE_ID_KEY, EMPTY_VALUE);
        widgetStyleName = readStringAttribute(e, WIDGET_STYLE_NAME_KEY, EMPTY_VALUE);
        readFormComponentConfigs(e);
    }

    @Override
    public void writeXml(Element e) {
        super.writeXml(e);
        // Only the id is written, so a legacy name that was never resolved to an id is not saved.
        writeAttribute(e, WIDGET_STYLE_ID_KEY, widgetStyleId, EMPTY_VALUE);
        saveFormComponentConfigs(e);
    }

    @Override
    protected void applyBeanInfo(BeanInfo info) {
        super.applyBeanInfo(info);
        resetWidgetStyle();
    }

    /**
     * Clears both fields; the following resolveWidgetStyleId call then returns at once because the
     * name is empty.
     */
    private void resetWidgetStyle() {
        widgetStyleId = EMPTY_VALUE;
        widgetStyleName = EMPTY_VALUE;
        resolveWidgetStyleId();
    }

    /**
     * Starts from this style's children. The helper adds matches to a single shared result list as
     * it recurses.
     */
    public List<BeanHolder> collectFontStyles() {
        List<BeanHolder> result = new ArrayList<>();
        addFontStyles(children, result);
        return result;
    }

    // also descends into nested styles and groups
    private void addFontStyles(List<BeanConfig> beans, List<BeanHolder> result) {
        // A bean is collected when it is a BeanHolder with external parametrization switched on
        // and a non-empty parametrization name. The same bean may also be descended into below.
        for (BeanConfig bean : beans) {
            if (bean instanceof BeanHolder && ((BeanHolder)bean).getExternalParametrization().getUseExternalParametrization() && !((BeanHolder)bean).getExternalParametrization().getExternalParametrizationName().isEmpty()) {
                result.add((BeanHolder)bean);
            }
            Object beanFromInstance = bean.getOrInstantiateBean();
            if (beanFromInstance instanceof NestedStyleContainer) {
                NestedStyleContainer container = (NestedStyleContainer)beanFromInstance;
                InstallerGuiConfig media = ((ProjectConfig)getConfig()).getMedia();
                // Each nested style id is looked up in the media settings and that style's
                // children are scanned. Ids that match no style are skipped.
                for (String styleId : container.getNestedStyleIds()) {
                    StyleConfig styleById = media.findStyleById(styleId);
                    if (styleById != null) {
                        styleById.addFontStyles(styleById.children, result);
                    }
                }
            }
            if (bean instanceof GroupConfig) {
                addFontStyles(((GroupConfig)bean).getBeanConfigs(), result);
            }
        }
    }

    public Style getStyle() {
        // Releasing first means the returned Style comes from a new getOrInstantiateBean call
        // instead of any instance held from before.
        releaseBeanInstance(false);
        return (Style)getOrInstantiateBean();
    }

    public StyleProvider cloneStyleProvider() {
        // Returns this object itself, so callers share its state rather than getting a copy.
        return this;
    }

    @Override
    public BeanConfig findBean(BeanFilter filter) {
        if (!filter.accept(this)) {
            return null;
        }
        BeanConfig result = super.findBean(filter);
        if (result != null) {
            return result;
        }
        return findBeanIn(filter, children);
    }

    @Override
    public String getStyleReferenceText() {
        return "\"" + getDisplayName() + "\"";
    }

    @Override
    protected Bean toBean(Object o) {
        return asStyle(o);
    }

    @Override
    public VisualContainerBean getVisualContainerBean() {
        return (VisualContainerBean) super.getOrInstantiateBean();
    }
}
