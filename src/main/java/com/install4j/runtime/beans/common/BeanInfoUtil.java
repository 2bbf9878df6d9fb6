/*
 * Gives a bean configuration a condition expression that tests the boolean installer variable
 * "sys.streamlined", so the bean runs only when that variable is true.
 */
package com.install4j.runtime.beans.common;

import com.install4j.config.application.BeanConfig;

/**
 * Settings of bean configurations that depend on how the installer runs.
 */
public class BeanInfoUtil {
    private static final String STREAMLINED_CONDITION = "context.getBooleanVariable(\"sys.streamlined\")";

    /**
     * Lets the bean run only when the installer runs streamlined.
     */
    public static void onlyIfStreamlined(BeanConfig beanConfig) {
        beanConfig.setCondition(STREAMLINED_CONDITION);
    }
}
