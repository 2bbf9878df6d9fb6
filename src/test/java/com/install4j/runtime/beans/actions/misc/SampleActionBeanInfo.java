/*
 * Declares bean metadata for a small bean with an enum property and a file property, so that each
 * kind of attribute a bean docs generator reads appears once: categories, a parent property, a
 * visibility rule and file suffixes. PropertyDescriptor finds getMode/setMode and
 * getTarget/setTarget on SampleAction by name, and throws IntrospectionException if one is
 * missing.
 */
package com.install4j.runtime.beans.actions.misc;

import com.install4j.api.beaninfo.FilePropertyDescriptor;
import com.install4j.api.beaninfo.Install4JBeanInfo;
import com.install4j.api.beaninfo.VisibilityDiscriminator;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Bean info of a test bean for the bean docs generator.
 */
public class SampleActionBeanInfo extends Install4JBeanInfo {
    public enum Mode { FAST, SAFE }

    public static class SampleAction {
        private Mode mode = Mode.FAST;
        private String target = "";

        public Mode getMode() {
            return mode;
        }

        public void setMode(Mode mode) {
            this.mode = mode;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    public SampleActionBeanInfo() throws IntrospectionException {
        super(SampleAction.class, "Copy | files", "Copies <b>files</b><br>to the target.");
        getBeanDescriptor().setValue("beanCategory", "Files");
        PropertyDescriptor mode = new PropertyDescriptor("mode", SampleAction.class);
        mode.setDisplayName("Mode");
        mode.setValue("propertyCategory", "Copying");
        addPropertyDescriptor(mode);
        PropertyDescriptor target = new FilePropertyDescriptor("target", SampleAction.class);
        target.setDisplayName("Target");
        target.setValue("parentProperty", "mode");
        // Target is shown only while mode is SAFE, so with the default FAST it starts hidden.
        target.setValue("visibilityDiscriminator", (VisibilityDiscriminator)(bean, value) -> value == Mode.SAFE);
        target.setValue("suffixes", new String[] {"txt"});
        addPropertyDescriptor(target);
    }
}
