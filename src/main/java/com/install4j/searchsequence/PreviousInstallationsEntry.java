/*
 * Form panel with a fixed description for the search entry that looks for bundled JREs from
 * earlier installations with the same application ID; it produces an InstallationsLookup for the
 * project file.
 */
package com.install4j.searchsequence;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.editor.model.SimplePanel;

import org.jetbrains.annotations.NotNull;

public class PreviousInstallationsEntry extends SimplePanel  {

  public PreviousInstallationsEntry() {
    super("Search for bundled JREs from previous installations with this application ID.\n\nOnly the installer will perform this search. If the application is installed in another directory the \"Install files\" action will copy the used JRE bundle if necessary.");
  }

  @Override
  public ConfigSection createConfig(@NotNull ProjectFile projectFile) {
    return new JreSearchSequence.InstallationsLookup(projectFile);
  }
}
