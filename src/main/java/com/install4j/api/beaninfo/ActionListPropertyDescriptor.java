/*
 * Distinguishes action list properties from other properties by type alone. Construction is that
 * of the standard PropertyDescriptor, which throws IntrospectionException when the accessors are
 * missing.
 */
package com.install4j.api.beaninfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Descriptor of a bean property that holds a list of actions.
 */
public class ActionListPropertyDescriptor extends PropertyDescriptor {
    public ActionListPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }
}
