/*
 * JIDE grid property with no value type and editing turned off, serving as a heading row.
 */
package com.welneria.internal.gui.propertygrid;

import com.jidesoft.grid.Property;

/**
 * Row of a property grid that only groups the property rows below it.
 */
public class SubcategoryProperty extends Property {

    public SubcategoryProperty(String name) {
        super(name, null, (Class<?>)null);
        setEditable(false);
    }
}
