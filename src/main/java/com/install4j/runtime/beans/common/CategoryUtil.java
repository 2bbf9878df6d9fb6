/*
 * Constants for grouping bean properties into categories. The class holds no state.
 */
package com.install4j.runtime.beans.common;

import java.util.List;

/**
 * Property categories of the beans.
 */
public final class CategoryUtil {
    /**
     * The category of properties that declare none.
     */
    public static final String CONFIGURATION = "Configuration";

    /**
     * Categories that come before all others when properties are listed, in this order.
     */
    public static final List<String> SORT_ORDER = List.of(CONFIGURATION);

    /**
     * Private so the class is used only through its constants and is never instantiated.
     */
    private CategoryUtil() {
    }
}
