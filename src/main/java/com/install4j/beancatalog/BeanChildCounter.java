/*
 * Counts the beans of one type below a holder by walking group configurations recursively; only
 * non-group beans of that type add one, and a holder whose configuration is not a group yields 0.
 */
package com.install4j.beancatalog;

import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanHolder;
import com.install4j.config.application.BeanType;
import com.install4j.config.application.GroupConfig;

import java.util.List;

/**
 * Counts the beans in a group, including those of nested groups but not the nested groups
 * themselves.
 */
final class BeanChildCounter {
    private BeanChildCounter() {
    }

    static int countChildren(BeanHolder beanHolder, BeanType beanType) {
        return beanHolder.getBeanConfig() instanceof GroupConfig<?> group ? count(group.getBeanConfigs(), beanType) : 0;
    }

    /**
     * Groups are descended into but never counted themselves, even when their own type matches.
     */
    private static int count(List<BeanConfig> beanConfigs, BeanType beanType) {
        int count = 0;
        for (BeanConfig beanConfig : beanConfigs) {
            if (beanConfig instanceof GroupConfig<?> group) {
                count += count(group.getBeanConfigs(), beanType);
            } else if (beanConfig.getType() == beanType) {
                count++;
            }
        }
        return count;
    }
}
