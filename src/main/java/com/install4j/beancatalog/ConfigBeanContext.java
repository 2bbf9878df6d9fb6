/*
 * Supplies the tree node that ConfigBeanBase.getParentNode returns.
 */
package com.install4j.beancatalog;

/**
 * Where a bean of the IDE's bean tree is created: below the tree node returned here.
 */
public interface ConfigBeanContext {
    Object getParentNode();
}
