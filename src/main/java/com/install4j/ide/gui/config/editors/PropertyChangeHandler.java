/*
 * Single callback through which an editor such as BaseEditDialog receives the property it works
 * on.
 */
package com.install4j.ide.gui.config.editors;

import com.jidesoft.grid.Property;

/**
 * Is told which property it edits from now on.
 */
public interface PropertyChangeHandler {
    void onPropertyChanged(Property property);
}
