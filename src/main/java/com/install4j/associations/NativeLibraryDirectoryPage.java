/*
 * Dialog for entering one native library directory, built on EntryTypeDialog with a single entry
 * type that pairs the PathEntry config class with the DirectoryEntry2 form. The nested form
 * creates NativeLibraryEntry configs. It gets its directory chooser from the enclosing dialog's
 * chooserFactory.
 */
package com.install4j.associations;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.NativeLibraryDirectories;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.editor.ConfigEditor;
import com.install4j.editor.model.DirectoryChooserPanel;
import com.install4j.editor.model.EntryType;
import com.install4j.editor.model.EntryTypeDialog;
import com.install4j.editor.model.FormPanel;
import com.install4j.runtime.filechooser.DirectoryChooser;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NativeLibraryDirectoryPage extends EntryTypeDialog {
  private static final int FRAME_WIDTH = 400;

  public static class DirectoryEntry2 extends DirectoryChooserPanel {
    public DirectoryEntry2() {
      super("Directory:", "Add the specified directory to the native library path ");
    }

    @Override
    protected boolean showsVariables() {
      return true;
    }

    @Override
    protected String getChooserTitle() {
      return "Choose directory";
    }

    @Override
    protected DirectoryChooser getDirectoryChooser() {
      // Precondition: getDialog() must be a NativeLibraryDirectoryPage, since the cast is the only
      // route to its chooserFactory.
      return ((NativeLibraryDirectoryPage)getDialog()).chooserFactory.createDirectoryChooser(true);
    }

    @Override
    public ConfigSection createConfig(@NotNull ProjectFile projectConfig) {
      return new NativeLibraryDirectories.NativeLibraryEntry(projectConfig);
    }

    @Override
    public boolean isInputValid() {
      // Checks the directory text field, with "a directory" as the description passed for
      // validation.
      return validateField(getTextField(), "a directory");
    }
  }

  /**
   * A single type keyed "entry", mapping PathEntry configs to the DirectoryEntry2 form.
   */
  private static final List<EntryType> ENTRY_TYPES = Arrays.<EntryType>asList(
      new EntryType() {
        @Override
        @NotNull
        public String getKey() { return "entry"; }

        @Override
        @NotNull
        public Class<? extends ConfigSection> getConfigClass() {
          return PathEntry.class;
        }

        @Override
        @NotNull
        public Class<? extends FormPanel> getPanelClass() {
          return DirectoryEntry2.class;
        }
      }
  );

  private ConfigEditor chooserFactory;

  public NativeLibraryDirectoryPage(Window owner, NativeLibraryDirectoryStep step) {
    super(owner, step.getEditor(), step.getEditor());
    // Stored before initComponents runs, so it is already set for any chooser requested from then
    // on.
    this.chooserFactory = step.getEditor();
    initComponents();
  }

  @Override
  protected List<? extends EntryType> getEntryTypes() {
    return ENTRY_TYPES;
  }

  @Override
  protected String getTitleText() {
    return "Enter Native Library Directory";
  }

  @Override
  protected int getFrameWidth() {
    return FRAME_WIDTH;
  }
}
