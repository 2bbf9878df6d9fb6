package com.jidesoft.grid;

/**
 * Stand-in for the commercial JIDE hierarchical table model: tells which rows have a child
 * component and what value the child shows.
 */
public interface HierarchicalTableModel {
    boolean hasChild(int row);

    boolean isExpandable(int row);

    boolean isHierarchical(int row);

    Object getChildValueAt(int row);
}
