/*
 * Marks a bean property as a file path by its type alone. Construction is the standard
 * PropertyDescriptor's, and the suffixes are set separately as a named value.
 */
package com.install4j.api.beaninfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Descriptor of a bean property that holds a file path; the named value "suffixes" holds the accepted file name suffixes.
 */
public class FilePropertyDescriptor extends PropertyDescriptor {
    public FilePropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }
}
