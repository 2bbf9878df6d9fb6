/*
 * Declares the interface that wraps a text field in a larger component, together with client
 * property keys that fields carry to steer it. Code in this document sets
 * ENVIRONMENT_VARIABLES_KEY, COMPILER_VARIABLE_NAME_KEY and HINT_TEXT_KEY with putClientProperty
 * and then passes the field to createComponent. Callers add the returned component to their layout
 * rather than the field itself.
 */
package com.install4j.variables;

import javax.swing.JComponent;
import javax.swing.JTextField;

public interface ComponentFactory {
    String SHOW_LAUNCHER_VARIABLES_KEY = "showLauncherRuntimeVariables";
    String SHOW_I18N_VARIABLES_KEY = "showI18nVariables";
    String SHOW_INSTALLER_VARIABLES_KEY = "showInstallerRuntimeVariables";
    String ENVIRONMENT_VARIABLES_KEY = "environmentVariables";
    String SHOW_INSERT_FILE_PATH_KEY = "showInsertFilePath";
    String SHOW_INSERT_DIRECTORY_PATH_KEY = "showInsertDirectoryPath";
    String BUTTON_FOCUSSABLE_KEY = "buttonFocussable";
    String BUTTON_VISIBLE_KEY = "buttonVisible";
    String HIDE_SYSTEM_VARIABLES_KEY = "hideSystemVariables";
    String REPLACE_ALL_KEY = "replaceAll";
    String INSTALLER_VARIABLE_NAME_KEY = "installerVariableName";
    String COMPILER_VARIABLE_NAME_KEY = "compilerVariableName";
    String HINT_TEXT_KEY = "hintText";

    JComponent createComponent(JTextField textField);

    JComponent createComponent(JTextField textField, boolean compile);
}
