/*
 * Dialog for defining one search-sequence entry. The entry types, the registry title, the registry
 * panel's label text and file resolution all come from the owning SearchSequenceTable. Through
 * createEntryTypePanel it also hands the chooser factory given at construction to entry panels
 * that need a directory chooser.
 */
package com.install4j.searchsequence;

import com.install4j.dsl.annotations.BaseConfigProvider;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.variables.ComponentFactory;
import com.install4j.editor.model.EntryType;
import com.install4j.editor.model.EntryTypeDialog;
import com.install4j.gui.launcher.ChooserFactory;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SearchSequenceEntryDialog extends EntryTypeDialog {
  private static final int FRAME_WIDTH = 500;

  private final SearchSequenceTable sequenceTable;
  private ChooserFactory editedConfig;

  public SearchSequenceEntryDialog(SearchSequenceTable sequenceTable, JComponent parent, ComponentFactory context,
                                   BaseConfigProvider configProvider, ChooserFactory editedConfig) {
    // The owner window is the window ancestor of the given parent component.
    super(SwingUtilities.getWindowAncestor(parent), context, configProvider);
    this.sequenceTable = sequenceTable;
    // setConfig stores the chooser factory and then calls initComponents, so the field is set
    // before the components are initialized.
    setConfig(editedConfig);
  }

  @Override
  protected List<? extends EntryType> getEntryTypes() {
    return sequenceTable.getEntryTypes();
  }

  @Override
  protected String getEntryTypeTitle(EntryType entryType) {
    // Only the registry type takes its title from the table; every other type keeps the default
    // title.
    if (entryType == SearchSource.REGISTRY) {
      return sequenceTable.getRegistryLabel();
    } else {
      return super.getEntryTypeTitle(entryType);
    }
  }

  @Override
  protected String getEntryTypeLabel(EntryType entryType) {
    return "newline";
  }

  public ChooserFactory createEntryTypePanel() {
    return editedConfig;
  }

  public String createDetailPanel() {
    return sequenceTable.getEntryLabel();
  }

  @Override
  public File resolveFile(File inputFile, ProjectFile projectFile) {
    return sequenceTable.resolveFile(inputFile, projectFile);
  }

  @Override
  protected String getTitleText() {
    return "Define Search Sequence Entry";
  }

  @Override
  protected int getFrameWidth() {
    return FRAME_WIDTH;
  }

  private void setConfig(ChooserFactory editedConfig) {
    this.editedConfig = editedConfig;
    initComponents();
  }
}
