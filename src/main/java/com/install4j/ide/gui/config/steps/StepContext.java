/*
 * Lets code that holds a step's cell editor host also read that step's IconSettings.
 */
package com.install4j.ide.gui.config.steps;

import com.install4j.gui.icon.IconSettings;
import com.install4j.ide.gui.config.beans.CellEditorHost;

/**
 * Host of cell editors in a step whose icon settings the icon editor shows.
 */
public interface StepContext extends CellEditorHost {
    IconSettings getIconSettings();
}
