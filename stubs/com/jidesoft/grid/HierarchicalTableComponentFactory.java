package com.jidesoft.grid;

import java.awt.Component;

/**
 * Stand-in for the commercial JIDE factory that creates and releases the child components of a
 * hierarchical table.
 */
public interface HierarchicalTableComponentFactory {
    Component createChildComponent(HierarchicalTable table, Object value, int row);

    void destroyChildComponent(HierarchicalTable table, Component component, int row);
}
