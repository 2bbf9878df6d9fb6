/*
 * Subclasses pass the display name and description to the constructor, then call
 * addPropertyDescriptor once per property. Introspection reads both back through the two
 * overridden getters, with properties in the order they were added.
 */
package com.install4j.api.beaninfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of a bean that a project configures: its descriptor with display name and
 * description, and the descriptors of its properties in the order they were added.
 */
public class Install4JBeanInfo extends SimpleBeanInfo {
    private final BeanDescriptor beanDescriptor;
    private final List<PropertyDescriptor> propertyDescriptors = new ArrayList<>();

    protected Install4JBeanInfo(Class<?> beanClass, String displayName, String shortDescription) {
        beanDescriptor = new BeanDescriptor(beanClass);
        beanDescriptor.setDisplayName(displayName);
        beanDescriptor.setShortDescription(shortDescription);
    }

    protected void addPropertyDescriptor(PropertyDescriptor propertyDescriptor) {
        propertyDescriptors.add(propertyDescriptor);
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return beanDescriptor;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Returns a new array on every call, so changing the returned array leaves the list
        // unchanged.
        return propertyDescriptors.toArray(new PropertyDescriptor[0]);
    }
}
