/*
 * Offers a class-search dialog over a given class path, filtered by a MainClassFilter, for
 * choosing one main class. selectMainClass starts the search, and shouldShowResult tells the user
 * and answers false when the filtered list came back empty.
 */
package com.install4j.editor.entries;

import com.welneria.internal.classpath.ClassSearchDialog;
import com.welneria.internal.classpath.ClassEntry;
import com.welneria.internal.classpath.ClassPath;
import com.welneria.internal.classpath.MainClassFilter;
import com.install4j.launcher.AlertDialogs;

import java.awt.Window;

public class MainClassDialog extends ClassSearchDialog {
  private MainClassFilter mainClassSelector = new MainClassFilter();

  public MainClassDialog(Window parentWindow) {
    super(parentWindow);
    initDialog();
  }

  @Override
  protected boolean isEmptySelectionAllowed() {
    return false;
  }

  public ClassEntry selectMainClass(ClassPath classpathProvider) {
    return search(classpathProvider, mainClassSelector, "Select Main Class", "Classes with a main method:", true);
  }

  @Override
  protected boolean shouldShowResult() {
    boolean result = getListModel().getSize() != 0;
    if (!result) {
      AlertDialogs.showInfo(getParentWindow(), "No class with a main method could be found in your classpath.", null, 2);
    }
    return result;
  }
}
