/*
 * Checked exception for an invalid bean configuration. Besides the message, it carries the name of
 * the property at fault so that property can be pointed out.
 */
package com.install4j.api.beaninfo;

/**
 * A bean's properties do not form a valid configuration.
 */
public class BeanValidationException extends Exception {
    private final String propertyName;

    public BeanValidationException(String message, String propertyName) {
        super(message);
        this.propertyName = propertyName;
    }

    /**
     * The property that is at fault.
     */
    public String getPropertyName() {
        return propertyName;
    }
}
