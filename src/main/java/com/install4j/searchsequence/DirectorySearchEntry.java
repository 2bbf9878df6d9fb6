/*
 * Form panel for a search-sequence entry that adds one directory, producing a DirectoryLookup for
 * the project file. Its chooser comes from the hosting SearchSequenceEntryDialog, so the panel
 * works only inside that dialog. Input counts as valid once the text field passes validateField.
 */
package com.install4j.searchsequence;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.editor.model.DirectoryChooserPanel;
import com.install4j.gui.launcher.ChooserFactory;
import com.install4j.runtime.filechooser.DirectoryChooser;

import org.jetbrains.annotations.NotNull;

public class DirectorySearchEntry extends DirectoryChooserPanel {
  public DirectorySearchEntry() {
    super("Directory:", "Add the specified directory to the search sequence.<p>" +
        "Note: It is highly recommended to enter a relative path. Paths are always interpreted relative " +
        "to the distribution source directory.</p>");
  }

  @Override
  protected DirectoryChooser getDirectoryChooser() {
    SearchSequenceEntryDialog configDialog = (SearchSequenceEntryDialog) getDialog();
    ChooserFactory c = configDialog.createEntryTypePanel();
    // The factory is the one that was passed to the dialog's constructor.
    return c.createDirectoryChooser(true);
  }

  @Override
  public ConfigSection createConfig(@NotNull ProjectFile projectFile) {
    return new JreSearchSequence.DirectoryLookup(projectFile);
  }

  @Override
  public boolean isInputValid() {
    return validateField(getTextField(), "a directory");
  }

  @Override
  protected String getChooserTitle() {
    return "Choose directory";
  }
}
