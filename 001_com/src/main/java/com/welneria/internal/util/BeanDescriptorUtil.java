package com.welneria.internal.util;

import java.beans.FeatureDescriptor;

/**
 * Typed access to the named values of bean descriptors.
 */
public final class BeanDescriptorUtil {
    private BeanDescriptorUtil() {
    }

    /**
     * The named value if it is set and of the type (primitive types take their wrapper), otherwise
     * the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(FeatureDescriptor descriptor, String name, T defaultValue, Class<T> type) {
        Object value = descriptor.getValue(name);
        if (value != null && (type.isInstance(value) || type.isPrimitive())) {
            return (T) value;
        }
        return defaultValue;
    }

    public static String getStringValue(FeatureDescriptor descriptor, String name, String defaultValue) {
        return getValue(descriptor, name, defaultValue, String.class);
    }
}
