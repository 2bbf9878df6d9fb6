/*
 * Editor panel for an environment-variable entry in the JRE search sequence: createConfig makes an
 * EnvVarLookup, loadValue fills the text field from its name, and saveValue writes the field back.
 */
package com.install4j.searchsequence;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.editor.model.EnvironmentVariablePanel;

import org.jetbrains.annotations.NotNull;

public class EnvVariableSearchEntry extends EnvironmentVariablePanel {

  public EnvVariableSearchEntry() {
    super("Try to invoke a JRE/JDK at the location given in the specified environment variable.");
  }

  @Override
  public void loadValue(@NotNull ConfigSection config) {
    // Cast assumes an EnvVarLookup config. Any other type throws ClassCastException.
    JreSearchSequence.EnvVarLookup envVarLookup = (JreSearchSequence.EnvVarLookup) config;
    // Loads the text from getName(false). saveValue stores the trimmed text with
    // setName.
    getTextField().setText(envVarLookup.getName(false));
  }

  /**
   * Uses the same cast as loadValue, and stores the text trimmed, so input such as " JAVA_HOME "
   * is saved as "JAVA_HOME".
   */
  @Override
  public void saveValue(@NotNull ConfigSection config) {
    ((JreSearchSequence.EnvVarLookup) config).setName(getTextField().getText().trim());
  }

  /**
   * Returns a new EnvVarLookup bound to the given project file, which is the type that loadValue
   * and saveValue cast to.
   */
  @Override
  public ConfigSection createConfig(@NotNull ProjectFile projectFile) {
    return new JreSearchSequence.EnvVarLookup(projectFile);
  }
}
