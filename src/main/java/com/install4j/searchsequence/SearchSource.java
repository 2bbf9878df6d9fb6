/*
 * Lists the four kinds of search-sequence entry, each tying a display label to the ConfigSection
 * class it creates and to the form panel class that edits it.
 */
package com.install4j.searchsequence;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.editor.model.EntryType;
import com.install4j.editor.model.FormPanel;

import org.jetbrains.annotations.NotNull;

public enum SearchSource implements EntryType {
  /**
   * For INSTALLATIONS, REGISTRY and DIRECTORY, the config class matches what the paired panel's
   * createConfig builds.
   */
  INSTALLATIONS("Previous installations", JreSearchSequence.InstallationsLookup.class, PreviousInstallationsEntry.class),
  REGISTRY("Search registry", JreSearchSequence.RegistryLookup.class, RegistrySearchEntry.class),
  DIRECTORY("Directory", JreSearchSequence.DirectoryLookup.class, DirectorySearchEntry.class),
  ENVVAR("Environment variable", JreSearchSequence.EnvVarLookup.class, EnvVariableSearchEntry.class);

  private final String label;
  private final Class<? extends ConfigSection> entryClass;
  private final Class<? extends FormPanel> editorClass;

  SearchSource(String label, Class<? extends ConfigSection> entryClass, Class<? extends FormPanel> editorClazz) {
    this.label = label;
    this.entryClass = entryClass;
    this.editorClass = editorClazz;
  }

  @Override
  @NotNull
  public Class<? extends ConfigSection> getConfigClass() {
    return entryClass;
  }

  @Override
  @NotNull
  public Class<? extends FormPanel> getPanelClass() {
    return editorClass;
  }

  @Override
  @NotNull
  public String getKey() {
    // The key is the constant name, independent of the label returned by toString.
    return name();
  }

  @Override
  public String toString() {
    return label;
  }
}
