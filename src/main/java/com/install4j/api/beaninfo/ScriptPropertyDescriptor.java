/*
 * Marks a bean property as a script by its type alone. Construction is the standard
 * PropertyDescriptor's, and the return type is set separately as a named value.
 */
package com.install4j.api.beaninfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Descriptor of a bean property that holds a script; the named value "returnType" holds the class the script returns.
 */
public class ScriptPropertyDescriptor extends PropertyDescriptor {
    public ScriptPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }
}
