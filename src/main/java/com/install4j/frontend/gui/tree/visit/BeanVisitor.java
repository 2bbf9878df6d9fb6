/*
 * Callback pair for a walk over beans: visitBean is called once per bean, and visitProperty once
 * per property. Each call gets the deque of path elements that locates the bean.
 */
package com.install4j.frontend.gui.tree.visit;

import com.install4j.config.application.BeanConfig;

import java.beans.PropertyDescriptor;
import java.util.Deque;

/**
 * Receives each bean of a walk over beans and then each of its properties. The path starts with
 * the visited bean and ends with its top-level bean.
 */
public interface BeanVisitor {
    void visitBean(BeanConfig bean, Deque<PathElement> path);

    void visitProperty(PropertyDescriptor propertyDescriptor, BeanConfig bean, Deque<PathElement> path);
}
