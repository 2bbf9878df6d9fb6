/*
 * Pairs a bean configuration with the helper that keeps its external parametrization; the default
 * method reaches the parametrization through getBeanHelper.
 */
package com.install4j.config.application;

/**
 * A bean configuration whose bean properties can be exposed under a title (external
 * parametrization).
 */
public interface BeanHolder {
    BeanHelper getBeanHelper();

    BeanConfig getBeanConfig();

    default ExternalParametrization getExternalParametrization() {
        return getBeanHelper().getExternalParametrization();
    }
}
