/*
 * Adds to a bean configuration an elevation policy, a reference to a style by id, and
 * per-title-property style overrides, and resolves those overrides against the referenced style's
 * font beans. A style can also arrive by name, either from the styleName attribute or from the
 * bean info's defaultStyleName; applyStyleName turns that name into styleId, retargets matching
 * overrides, then clears the name, and it runs both from setRoot with a new root and from
 * initFromBeanInfo. readXml reads the elevation, id, name and overrides. writeXml writes the style
 * id and enabled overrides only when isStyleContainer returns true, which this class's own
 * implementation never does. collectOverrides and collectScripts both walk the style's
 * parametrized font beans and match each one to an enabled override by its parametrization name.
 */
package com.install4j.config.application;

import com.welneria.internal.util.BeanDescriptorUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.api.beans.Bean;
import com.install4j.launcher.Logger;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.config.ProjectConfig;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for bean configurations that can be configured with an
 * elevation type and with styles
 */
@XsdComplexType
public abstract class StyledElevatedItem<T extends Bean> extends BeanConfig<T> implements ContainerConfig {
    @XsdDoc("Privilege elevation policy applied when this screen/action runs. \u2192 doc/concepts/privileges.md")
    protected static final String ELEVATION_ATTRIBUTE = "actionElevationType";
    @XsdDoc("Reference to the <style> element used for this screen's chrome (header, banner, watermark).")
    private static final String STYLE_ID_ATTRIBUTE = "styleId";
    @XsdDoc("Legacy style reference by name; kept for back-compat reads, resolved into styleId on save.")
    private static final String STYLE_NAME_ATTRIBUTE = "styleName";
    private static final String STYLE_OVERRIDES_ELEMENT = "styleOverrides";
    /**
     * Default passed when reading styleId and styleName, and the value styleName is reset to once
     * it has been applied.
     */
    public static final String EMPTY = "";


    /**
     * Initialized from getDefaultElevation in resetDefaults, and also written with that method's
     * result as the default, so a subclass that overrides it changes both.
     */
    private ElevationType elevation;
    /**
     * Matched to the style's font beans by each override's name; findStyleOverride returns the
     * first match, so list order decides between duplicate names.
     */
    private List<StyleOverride> styleOverrides = new ArrayList<>();
    private String styleId;
    private String styleName;

    protected StyledElevatedItem(ProjectFile projectFileConfig, T bean, String elementName) {
        super(projectFileConfig, bean, elementName);
    }

    protected StyledElevatedItem(ProjectFile projectFileConfig, T bean, String elementName, String name) {
        super(projectFileConfig, bean, elementName, name);
    }

    protected StyledElevatedItem(ProjectFile projectConfig, String elementName) {
        super(projectConfig, elementName);
    }

    @Override
    public boolean isStyleContainer() {
        return false;
    }

    @Override
    protected void resetDefaults() {
        super.resetDefaults();
        elevation = getDefaultElevation();
    }

    public ElevationType getDefaultElevation() {
        return ElevationType.INHERIT;
    }

    public ElevationType getElevation() {
        return elevation;
    }

    public void setElevation(ElevationType value) {
        firePropertyChange(ELEVATION_ATTRIBUTE, elevation, value);
        elevation = value;
    }

    public StyleOverride findStyleOverride(String normalizedLabel) {
        // Compares each override's getName(false) with the given label and returns the first
        // match, or null.
        return styleOverrides.stream().filter(override -> override.getName(false).equals(normalizedLabel)).findFirst().orElse(null);
    }

    public void addStyleOverride(StyleOverride styleOverride) {
        styleOverrides.add(styleOverride);
    }

    /**
     * Style reference
     */
    @Override
    public String getStyleKey() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        firePropertyChange(STYLE_ID_ATTRIBUTE, this.styleId, styleId);
        this.styleId = styleId;
    }

    public void applyStyleName() {
        // An empty name means nothing is pending, so the style id is left untouched.
        if (styleName.isEmpty()) {
            return;
        }
        var projectConfig = (ProjectConfig) getConfig();
        var media = projectConfig.getMedia();
        // With no styles defined this returns before clearing styleName, so the name stays pending
        // and a later call, for example from setRoot with a new root, can still resolve it.
        if (media.getStyles().isEmpty()) {
            return;
        }
        StyleConfig style = media.findStyleByName(styleName);
        // When the name is found, its id is adopted and the overrides are retargeted; when it is
        // not found, styleId keeps its value. In both cases styleName is then cleared so the
        // lookup is not repeated.
        if (style != null) {
            styleId = style.getId();
            applyStyleOverrides(style);
        }
        styleName = EMPTY;
    }

    public void applyStyleOverrides(StyleConfig styleConfig) {
        if (styleOverrides == null) {
            return;
        }
        for (StyleOverride styleOverride : styleOverrides) {
            BeanConfig styleOverrideBean = styleOverride.getStyle();
            // Only overrides whose style bean has the literal id "#" are reassigned, and all
            // others are left untouched.
            if (styleOverrideBean == null || !styleOverrideBean.getId().equals("#")) {
                continue;
            }
            String overrideTitleProperty = styleOverride.getName(false);
            // Recomputed for each override inside the loop, although the result depends only on
            // styleConfig.
            List<BeanHolder> parametrizedFonts = styleConfig.collectFontStyles();

            for (BeanHolder parametrizedFont : parametrizedFonts) {
                // Each font whose parametrization name equals the override's name assigns its id
                // in turn, so with several matches the last one's id remains.
                if (parametrizedFont
                        .getExternalParametrization()
                        .getExternalParametrizationName()
                        .equals(overrideTitleProperty)) {
                    styleOverrideBean.assignId(parametrizedFont.getBeanConfig().getId());
                }
            }
        }
    }

    /**
     * The reverse of applyStyleName: fills styleName from the current styleId, and leaves it
     * unchanged when the id is empty or not found.
     */
    public void deriveStyleName() {
        if (styleId.isEmpty()) {
            return;
        }
        var projectConfig = (ProjectConfig) getConfig();
        var media = projectConfig.getMedia();
        StyleConfig styleConfig = media.findStyleById(styleId);
        if (styleConfig != null) {
            styleName = styleConfig.getName(false);
        }
    }

    @Override
    public void readXml(Element root) {
        super.readXml(root);

        // The current elevation is the fallback when the attribute is absent, whereas the style id
        // below falls back to EMPTY.
        elevation = (ElevationType) readEnumAttribute(root, ELEVATION_ATTRIBUTE, elevation);
        styleId = readStringAttribute(root, STYLE_ID_ATTRIBUTE, EMPTY);
        // this is not saved, but only read for backwards compatibility to resolve to the styleId
        styleName = readStringAttribute(root, STYLE_NAME_ATTRIBUTE, EMPTY);

        readStyleOverrides(root);
    }

    private void readStyleOverrides(Element root) {
        // Clearing first makes a repeated read replace the overrides, and without a styleOverrides
        // element the list ends up empty.
        styleOverrides.clear();

        Element styleOverridesParent = root.getChild(STYLE_OVERRIDES_ELEMENT);
        if (styleOverridesParent != null) {
            for (Element styleOverrideElement : styleOverridesParent.getChildren(StyleOverride.ELEMENT_NAME)) {
                StyleOverride styleOverride = new StyleOverride(getConfig());
                styleOverride.read(styleOverrideElement);
                styleOverrides.add(styleOverride);
            }
        }
    }

    @Override
    public void writeXml(Element root) {
        super.writeXml(root);

        writeAttribute(root, ELEVATION_ATTRIBUTE, elevation, getDefaultElevation());

        // Elevation is always written, but style data only for containers; with the false returned
        // by this class, a plain item writes neither styleId nor overrides.
        if (isStyleContainer()) {
            writeAttribute(root, STYLE_ID_ATTRIBUTE, styleId, EMPTY);
            writeStyleOverrides(root);
        }
    }

    private void writeStyleOverrides(Element root) {
        Element styleOverridesParent = new Element(STYLE_OVERRIDES_ELEMENT);
        for (StyleOverride styleOverride : styleOverrides) {
            // Disabled overrides are not saved, so they are gone after a reload; addChild is
            // called even when no override is enabled.
            if (styleOverride.isEnabled()) {
                styleOverride.write(styleOverridesParent);
            }
        }
        addChild(styleOverridesParent, root);
    }

    @Override
    protected void initFromBeanInfo(BeanInfo beanInfo) {
        // Order matters: super first (which runs the applyBeanInfo hook), then the default style,
        // which resets styleId and resolves the default name.
        super.initFromBeanInfo(beanInfo);

        applyDefaultStyleName(beanInfo);
    }

    @Override
    public boolean makeAllPathsRelative(File sourceDir, File targetDir) {
        boolean result = super.makeAllPathsRelative(sourceDir, targetDir);
        for (StyleOverride styleOverride : styleOverrides) {
            // Accumulates with |= over the base paths and the style bean of every override.
            result |= styleOverride.getStyle().makeAllPathsRelative(sourceDir, targetDir);
        }
        return result;
    }

    protected void applyBeanInfo(BeanInfo beanInfo) {
    }

    protected void applyDefaultStyleName(BeanInfo beanInfo) {
        styleId = EMPTY;
        // Reads defaultStyleName from the bean descriptor, falling back to EMPTY, and resolves it
        // right away; with no such value applyStyleName returns at once and styleId stays empty.
        styleName = BeanDescriptorUtil.getStringValue(beanInfo.getBeanDescriptor(), "defaultStyleName", EMPTY);
        applyStyleName();
    }

    public boolean hasStyleOverrides() {
        return !styleOverrides.isEmpty();
    }

    /**
     * Returns the bean configurations of the referenced style with the enabled style overrides applied,
     * keyed by the IDs of the original bean configurations
     */
    public Map<String, BeanConfig> collectOverrides(@Nullable Logger logger) {
        // No style id means no overrides, so an immutable empty map is returned.
        if (styleId.isEmpty()) return Collections.emptyMap();
        var projectConfig = (ProjectConfig) getConfig();
        var media = projectConfig.getMedia();
        StyleConfig styleConfig = media.findStyleById(styleId);
        var parametrizedFonts = styleConfig.collectFontStyles();

        // The LinkedHashMap keeps the fonts' order, with each entry keyed by the base bean id.
        var overrides = new LinkedHashMap<String, BeanConfig>();
        var seenOverrides = new HashSet<String>();
        for (BeanHolder parametrizedFont : parametrizedFonts) {
            var externalParametrization = parametrizedFont.getExternalParametrization();
            var externalParametrizationName = externalParametrization.getExternalParametrizationName();
            // A parametrization name already seen is skipped, with a warning if a logger was
            // given; for example, fonts named A, B, A produce entries for at most the first A and
            // B.
            if (seenOverrides.contains(externalParametrizationName)) {
                if (logger != null) {
                    logger.warning(
                            "The \"Override title\" property has been set to \"" + externalParametrizationName
                                    + "\" more than once in the configured styles. Only the first occurrence will be used.",
                            "overrideTitlePropertyMultipleTimes");
                }
                continue;
            }
            seenOverrides.add(externalParametrizationName);
            StyleOverride override = findStyleOverride(externalParametrizationName);
            // A font with no enabled override of the same name gets no map entry.
            if (override != null && override.isEnabled()) {
                BeanConfig baseConfig = parametrizedFont.getBeanConfig();
                BeanConfig newBeanConfig = applyOverride(baseConfig, override, externalParametrization);
                overrides.put(baseConfig.getId(), newBeanConfig);
            }
        }
        return overrides;
    }

    private BeanConfig applyOverride(
            BeanConfig base,
            StyleOverride override,
            ExternalParametrization externalParametrization
    ) {
        Bean newBeanConfigBean = buildOverrideBean(base, override, externalParametrization);
        // setBean is called on a shallow copy, not on base.
        BeanConfig newBeanConfig = base.createShallowCopy();
        newBeanConfig.setBean(newBeanConfigBean);
        return newBeanConfig;
    }

    private Bean buildOverrideBean(
            BeanConfig base,
            StyleOverride override,
            ExternalParametrization externalParametrization
    ) {
        // Starts from copyBean of the base's current bean; that copy is the object modified and
        // returned.
        Bean baseBean = base.copyBean(base.getCurrentBean());

        // Property values come from the override's style bean, which is instantiated if needed.
        Bean overrideBean = override.getStyle().getOrInstantiateBean();
        ParametrizationMode parametrizationMode = externalParametrization.getExternalParametrizationMode();
        List<String> propertyNames = externalParametrization.getPropertyNames();

        PropertyDescriptor[] descriptors = override.getStyle()
                .loadBeanInfo()
                .getPropertyDescriptors();
        for (PropertyDescriptor descriptor : descriptors) {
            // Only properties the parametrization mode exposes for the listed names are copied,
            // and all others keep their base values.
            if (parametrizationMode.isExposed(descriptor.getName(), propertyNames)) {
                copyProperty(descriptor, overrideBean, baseBean);
            }
        }
        return baseBean;
    }

    private void copyProperty(PropertyDescriptor descriptor, Bean target, Bean source) {
        try {
            // Reads with the getter on the second argument and writes with the setter on the
            // third; buildOverrideBean passes the override bean and then the base copy, so values
            // flow into the copy. Any exception, including one from a missing getter or setter, is
            // printed and that property keeps its base value.
            Method readMethod = descriptor.getReadMethod();
            Object value = readMethod.invoke(target);
            Method writeMethod = descriptor.getWriteMethod();
            writeMethod.invoke(source, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Serial
    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Refreshes styleName from a non-empty styleId just before the default field
        // serialization.
        if (!styleId.isEmpty()) {
            deriveStyleName();
        }
        out.defaultWriteObject();
    }

    @Override
    public void setRoot(ProjectFile projectFileConfig, boolean newRoot) {
        super.setRoot(projectFileConfig, newRoot);
        for (StyleOverride styleOverride : styleOverrides) {
            styleOverride.setRoot(projectFileConfig, newRoot);
        }
        // Name resolution runs only for a new root, after the overrides have received the root.
        if (newRoot) {
            applyStyleName();
        }
    }

    /**
     * Also collects from the enabled style overrides of the referenced style
     */
    @Override
    public void collectScripts(BeanConfig.ScriptCollector scriptCollector) {
        super.collectScripts(scriptCollector);
        // Skipped when no style is referenced; otherwise, for each font that has an enabled
        // override with the matching name, that override's property values are added to the
        // collector.
        if (!styleId.isEmpty()) {
            var projectConfig = (ProjectConfig) getConfig();
            var media = projectConfig.getMedia();
            StyleConfig styleConfig = media.findStyleById(styleId);
            for (BeanHolder parametrizedFont : styleConfig.collectFontStyles()) {
                var externalParametrization = parametrizedFont.getExternalParametrization();
                StyleOverride override = findStyleOverride(externalParametrization.getExternalParametrizationName());
                if (override != null && override.isEnabled()) {
                    externalParametrization.addPropertyValues(scriptCollector, override);
                }
            }
        }
    }
}
