/*
 * Holds a bean's external-parametrization settings: whether it is enabled, the name used as its
 * key, and a mode with a list of property names that picks which properties are exposed. Setters
 * announce each change with old and new values before storing it. readFrom uses current values as
 * fallbacks for missing elements, writeTo writes them back with their defaults, and validate
 * requires a name once the feature is on. addParametrizationTo and addPropertyValues feed the name
 * and the selected property values into a script collector, with matchingProperties deciding which
 * properties count.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdMergesIntoCaller;
import com.install4j.api.beaninfo.BeanValidationException;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

@XsdComplexType
public class ExternalParametrization extends ConfigSection {
    /**
     * Used both as the error key in validate and as the entry key added by addParametrizationTo.
     */
    public static final String parametrizationNameKey = "__install4j$externalParametrizationName";

    @XsdDoc("When true, this form component's properties become parameters of the generated installer wrapper, settable from the command line / response file.")
    private static final String useExternalParametrizationElement = "useExternalParametrization";

    @XsdDoc("Name used as the installer-variable / response-file key for this form component's parametrization.")
    private static final String externalParametrizationNameElement = "externalParametrizationName";

    @XsdDoc("Which properties are externally parametrizable.")
    private static final String externalParametrizationModeElement = "externalParametrizationMode";

    @XsdDoc("Property names exposed when externalParametrizationMode=\"include\" or restricted from when it is \"exclude\".")
    private static final String propertyNamesElement = "externalParametrizationPropertyNames";
    private static final String propertyNameElement = "propertyName";
    public static final ParametrizationMode defaultMode = ParametrizationMode.ALL;
    public static final String defaultName = "";
    public static final boolean defaultUseExternalParametrization = false;
    private boolean useExternalParametrization = false;
    private String externalParametrizationName = defaultName;
    private ParametrizationMode externalParametrizationMode = defaultMode;
    /**
     * A mutable list, because readPropertyNames clears and refills it in place rather than
     * replacing it.
     */
    private List<String> propertyNames = createPropertyNames();

    @NotNull
    public ArrayList<String> createPropertyNames() {
        return new ArrayList();
    }

    public ExternalParametrization(ProjectFile config) {
        super(config);
    }

    public boolean getUseExternalParametrization() {
        return this.useExternalParametrization;
    }

    public void setUseExternalParametrization(boolean useExternalParametrization) {
        firePropertyChange(useExternalParametrizationElement, this.useExternalParametrization, useExternalParametrization);
        this.useExternalParametrization = useExternalParametrization;
    }

    public String getExternalParametrizationName() {
        return this.externalParametrizationName;
    }

    public void setExternalParametrizationName(String externalParametrizationName) {
        firePropertyChange(externalParametrizationNameElement, this.externalParametrizationName, externalParametrizationName);
        this.externalParametrizationName = externalParametrizationName;
    }

    public ParametrizationMode getExternalParametrizationMode() {
        return this.externalParametrizationMode;
    }

    public void setExternalParametrizationMode(ParametrizationMode externalParametrizationMode) {
        firePropertyChange(externalParametrizationModeElement, this.externalParametrizationMode, externalParametrizationMode);
        this.externalParametrizationMode = externalParametrizationMode;
    }

    public List<String> getPropertyNames() {
        return this.propertyNames;
    }

    /**
     * The given list is stored as is, not copied, so a later readFrom clears and refills that
     * caller's list object.
     */
    public void setPropertyNames(List<String> propertyNames) {
        firePropertyChange(propertyNamesElement, this.propertyNames, propertyNames);
        this.propertyNames = propertyNames;
    }

    public void validate() throws BeanValidationException {
        // Example: enabled with the default name "" throws; disabled, any name passes.
        if (this.useExternalParametrization && this.externalParametrizationName.isEmpty()) {
            throw new BeanValidationException("Please enter a title.", parametrizationNameKey);
        }
    }

    @Override
    public void readFrom(Element element) {
        // Each read falls back to the current field value when the element is absent, so defaults
        // come from the initializers or from a previous read.
        this.useExternalParametrization = readBoolean(element, useExternalParametrizationElement, this.useExternalParametrization);
        this.externalParametrizationName = readString(element, externalParametrizationNameElement, this.externalParametrizationName);
        this.externalParametrizationMode = (ParametrizationMode) readEnum(element, externalParametrizationModeElement, this.externalParametrizationMode);
        readPropertyNames(element);
    }

    private void readPropertyNames(Element element) {
        Element child = element.getChild(propertyNamesElement);
        // A missing container leaves the list untouched; a present one replaces it entirely.
        if (child == null) {
            return;
        }
        this.propertyNames.clear();
        for (Element element2 : child.getChildren(propertyNameElement)) {
            String text = element2.getText();
            // Empty propertyName elements are dropped; duplicates are kept.
            if (!text.isEmpty()) {
                this.propertyNames.add(text);
            }
        }
    }

    @Override
    @XsdMergesIntoCaller
    public void writeTo(Element element) {
        // The superclass writes its part first, then the four settings follow in a fixed order,
        // with the default each one is compared against.
        super.writeTo(element);
        writeElement(element, useExternalParametrizationElement, this.useExternalParametrization, defaultUseExternalParametrization);
        writeElement(element, externalParametrizationNameElement, this.externalParametrizationName, defaultName);
        writeElement(element, externalParametrizationModeElement, this.externalParametrizationMode, defaultMode);
        writePropertyNames(element);
    }

    private void writePropertyNames(Element element) {
        // The container is built on every call, even when the list is empty.
        Element element2 = new Element(propertyNamesElement);
        for (String str : this.propertyNames) {
            Element element3 = new Element(propertyNameElement);
            element3.setText(str);
            element2.addContent(element3);
        }
        addChild(element2, element);
    }

    /**
     * Adds nothing when disabled; otherwise one entry under the shared key, labelled with the
     * collector context's display name.
     */
    public void addParametrizationTo(BeanConfig.ScriptCollector collector) {
        if (this.useExternalParametrization) {
            collector.addEntry(parametrizationNameKey, collector.getContext().getDisplayName(), this.externalParametrizationName);
        }
    }

    /**
     * Values come from the style bean of the override, not from this object; properties whose
     * formatted value is null are skipped.
     */
    public void addPropertyValues(BeanConfig.ScriptCollector scriptCollector, StyleOverride styleOverride) {
        BeanConfig style = styleOverride.getStyle();
        for (PropertyDescriptor propertyDescriptor : matchingProperties(style, false)) {
            String value = style.formatPropertyValue(propertyDescriptor);
            if (value != null) {
                scriptCollector.addEntry(propertyDescriptor.getName(), propertyDescriptor.getDisplayName(), value);
            }
        }
    }

    public List<PropertyDescriptor> matchingProperties(BeanConfig beanConfig, boolean inverted) {
        ParametrizationMode externalParametrizationMode = getExternalParametrizationMode();
        List arrayList = new ArrayList();
        for (PropertyDescriptor propertyDescriptor : beanConfig.getBeanInfo().getPropertyDescriptors()) {
            // when inverted, the properties that are not exposed are collected
            if (inverted ^ externalParametrizationMode.isExposed(propertyDescriptor.getName(), getPropertyNames())) {
                arrayList.add(propertyDescriptor);
            }
        }
        return arrayList;
    }
}
