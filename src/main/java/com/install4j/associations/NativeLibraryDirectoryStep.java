/*
 * Native library page for the launcher wizard: adding opens a NativeLibraryDirectoryPage dialog
 * and appends the chosen directory, and directories are used as given without resolving.
 */
package com.install4j.associations;

import com.install4j.b.b.classpath.PathEntry;
import com.install4j.gui.launcher.NativeLibraryPage;
import com.install4j.ide.steps.launchers.LauncherWizard;

import java.io.File;

public class NativeLibraryDirectoryStep extends NativeLibraryPage {
  private NativeLibraryDirectoryPage directoryPage;

  public NativeLibraryDirectoryStep(LauncherWizard editor) {
    super(editor);
  }

  @Override
  protected File resolveDirectory(File dirFile) {
    return dirFile;
  }

  @Override
  protected boolean allowsAdd() {
    // The dialog is created on the first add and reused after that.
    if (directoryPage == null) {
      directoryPage = new NativeLibraryDirectoryPage(getWindow(), this);
    }

    PathEntry entry = (PathEntry)directoryPage.showDialog();
    // A null result adds nothing; true is returned either way.
    if (entry != null) {
      File file = new File(entry.resolveLocation(false));
      addDirectory(file);
    }

    return true;
  }
}
