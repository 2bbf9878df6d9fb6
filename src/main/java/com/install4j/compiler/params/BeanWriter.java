/*
 * Rewrites the <string> texts in the XML form of a bean's properties in place, through the
 * ParamsFileBuilder it is given. applyBeanInfo touches only the strings of the
 * customIconImageFiles property and maps each one against the project. writeBeanProperties visits
 * every string and replaces its compiler variables; for strings that hold a java.io.File value, it
 * also maps the resolved path against the bean's own config. Both methods loop over a copied list
 * of matches, so the tree can be edited during the loop.
 */
package com.install4j.compiler.params;

import com.install4j.api.beaninfo.ScriptParameter;
import com.install4j.config.VariableContext;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanType;
import com.install4j.config.application.FormComponentContainer;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.BeanInfo;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.filter.Filters;

/**
 * Prepares the serialized properties of a bean for the params file: compiler variables in texts are
 * replaced, and files the bean refers to are put into the media under their media names.
 */
class BeanWriter {
    private static final String FILE_CLASS = "java.io.File";
    private static final String ICON_IMAGE_FILES_PROPERTY = "customIconImageFiles";

    /**
     * Supplies the project, its variables and resolveExternalFile, which gives a referenced file
     * its name in the media.
     */
    private final ParamsFileBuilder builder;

    BeanWriter(ParamsFileBuilder builder) {
        this.builder = builder;
    }

    /**
     * The custom icon images of an application are shown by the installer windows, so they go into
     * the media.
     */
    void applyBeanInfo(Element beanInfoElement) throws IOException {
        for (Element property : elements(beanInfoElement, "void")) {
            if (ICON_IMAGE_FILES_PROPERTY.equals(property.getAttributeValue("property"))) {
                for (Element string : elements(property, "string")) {
                    // These paths get no compiler-variable replacement, unlike in
                    // writeBeanProperties, and are resolved against the project rather than a bean
                    // config.
                    string.setText(builder.resolveExternalFile(string.getText(), builder.getProject()));
                }
            }
        }
    }

    /**
     * Files (java.io.File values) are mapped to their names in the media; other texts have their
     * compiler variables replaced.
     */
    void writeBeanProperties(Element beanInfoElement, BeanConfig<?> beanConfig, BeanType beanType, ApplicationType applicationType, BeanInfo beanInfo,
                             FormComponentContainer runningContainer, Map<String, ScriptParameter[]> childParameters, ScriptParameter[] scriptParameters) throws IOException {
        ProjectFile projectFile = beanConfig.getConfig();
        VariableContext variables = builder.getProject().getVariables();
        for (Element string : elements(beanInfoElement, "string")) {
            Element parent = string.getParentElement();
            // Matches the encoder form <object
            // class="java.io.File"><string>path</string></object>. Variables are replaced first,
            // so a path like ${compiler:dir}/a.png is looked up under the resolved directory.
            if ("object".equals(parent.getName()) && FILE_CLASS.equals(parent.getAttributeValue("class"))) {
                string.setText(builder.resolveExternalFile(variables.resolveValue(string.getText()), projectFile));
            } else {
                // Every other string, at any depth and also inside nested objects, only has its
                // variables replaced.
                string.setText(variables.resolveValue(string.getText()));
            }
        }
    }

    /**
     * A copy, so the elements can be changed while they are visited.
     */
    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        parent.getDescendants(Filters.element(name)).forEach(result::add);
        return result;
    }
}
