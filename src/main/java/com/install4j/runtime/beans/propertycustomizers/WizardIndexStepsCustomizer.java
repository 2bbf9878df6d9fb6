/*
 * Configures the generic key/value table for wizard index steps. Items are called "step" and
 * "steps", the columns are titled "Key" and "Step name", and rows can be reordered because the
 * order matters.
 */
package com.install4j.runtime.beans.propertycustomizers;

import com.welneria.internal.util.ModificationListener;
import com.install4j.runtime.beans.propertycustomizers.map.MapSelector;
import com.install4j.variables.ComponentFactory;

/**
 * Edits the steps of a wizard index: each step's key and the text the index shows for it, in the
 * order of the index.
 */
public class WizardIndexStepsCustomizer extends MapSelector {
    public WizardIndexStepsCustomizer(ModificationListener parent, ComponentFactory project) {
        super(parent, project, "step", "steps", "Key", "Step name", true);
    }
}
