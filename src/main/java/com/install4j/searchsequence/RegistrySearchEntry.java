/*
 * Form panel for the registry search entry, producing a RegistryLookup for the project file.
 */
package com.install4j.searchsequence;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.editor.model.EntryTypeDialog;
import com.install4j.editor.model.SimplePanel;

import org.jetbrains.annotations.NotNull;

public class RegistrySearchEntry extends SimplePanel {

  /**
   * The label text comes from the owning table's getEntryLabel through the dialog, which must be a
   * SearchSequenceEntryDialog for the cast to succeed.
   */
  @Override
  protected String getLabelText(EntryTypeDialog dialog) {
    SearchSequenceEntryDialog d = (SearchSequenceEntryDialog)dialog;
    return d.createDetailPanel();
  }

  @Override
  public ConfigSection createConfig(@NotNull ProjectFile projectFile) {
    return new JreSearchSequence.RegistryLookup(projectFile);
  }
}
