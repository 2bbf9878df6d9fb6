/*
 * Configures the text cell editor for VM parameters. It uses the project itself as the component
 * factory, turns i18n variables off and switches environment variables on through an extra field
 * property.
 */
package com.install4j.ide.gui.editors.cells;

import com.install4j.gui.ProjectContext;
import com.install4j.variables.ComponentFactory;

/**
 * Cell editor for VM parameters: installer and launcher runtime variables and environment
 * variables can be inserted.
 */
public class ModuleCellEditor extends ClassPathCellEditor {
    public ModuleCellEditor(Class<String> valueType, ProjectContext project) {
        super(valueType, project, true, true, false);
        getTextField().putClientProperty(ComponentFactory.ENVIRONMENT_VARIABLES_KEY, Boolean.TRUE);
    }
}
