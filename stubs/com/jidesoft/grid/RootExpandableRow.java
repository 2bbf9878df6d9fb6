package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for RootExpandableRow of the commercial JIDE Grids: the invisible root of the rows.
 */
public class RootExpandableRow implements ExpandableRow {
    private final List<Object> children = new ArrayList<>();

    @Override
    public List<Object> getChildren() {
        return children;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
