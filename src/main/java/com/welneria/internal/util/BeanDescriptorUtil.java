/*
 * Reads entries from a FeatureDescriptor's name-value table as typed values; getBoolean and
 * getStringValue pass a fixed class to getValue, which falls back to the default when the entry is
 * missing or of another type.
 */
package com.welneria.internal.util;

import org.jetbrains.annotations.Nullable;

import java.beans.FeatureDescriptor;

/**
 * Typed access to the named values of bean descriptors.
 */
public final class BeanDescriptorUtil {
    private BeanDescriptorUtil() {
    }

    /**
     * The named value if it is set and of the type (primitive types take their wrapper), otherwise
     * the default. A null descriptor gives the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(@Nullable FeatureDescriptor descriptor, String name, T defaultValue, Class<T> type) {
        Object value = descriptor != null ? descriptor.getValue(name) : null;
        // isInstance is false for every value when the type is primitive, so with a primitive
        // class the isPrimitive check returns any non-null value as it is.
        if (value != null && (type.isInstance(value) || type.isPrimitive())) {
            return (T) value;
        }
        return defaultValue;
    }

    public static boolean getBoolean(@Nullable FeatureDescriptor descriptor, String name, boolean defaultValue) {
        // The wrapper class makes isInstance reject stored values that are not Booleans.
        return getValue(descriptor, name, defaultValue, Boolean.class);
    }

    public static String getStringValue(FeatureDescriptor descriptor, String name, String defaultValue) {
        return getValue(descriptor, name, defaultValue, String.class);
    }
}
