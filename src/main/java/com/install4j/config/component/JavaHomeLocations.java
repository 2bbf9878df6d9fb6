/*
 * Supplies the default entries for a JRE search sequence.
 */
package com.install4j.config.component;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.JreSearchSequence;

import java.util.ArrayList;
import java.util.List;

public class JavaHomeLocations extends JreSearchSequence {

  public JavaHomeLocations(ProjectFile config) {
    super(config);
  }

  @Override
  protected List<ConfigSection> createDefaultEntries() {
    List<ConfigSection> defaultEntries = new ArrayList<>();
    defaultEntries.add(new InstallationsLookup(getConfig()));
    defaultEntries.add(new RegistryLookup(getConfig()));
    addEnvVar("JAVA_HOME", defaultEntries);
    addEnvVar("JDK_HOME", defaultEntries);
    return defaultEntries;
  }
}
