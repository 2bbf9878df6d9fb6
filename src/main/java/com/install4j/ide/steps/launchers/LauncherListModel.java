/*
 * Backs the launcher list of the launchers step with the project's launcher ConfigItemList, which
 * it reads afresh through getContext() on each access instead of keeping its own copy. Remove and
 * copy change that list directly. Add and edit open one LauncherWizard, created lazily on first
 * use and then reused, and hand it the launcher to work on. An edit is made on a copy and is only
 * written back with replaceItem when the wizard was not closed through close() and reports
 * changes. The fixed description strings label each kind of change for the base ItemListModel.
 */
package com.install4j.ide.steps.launchers;

import com.install4j.config.BuildConfigBase;
import com.install4j.config.ConfigItemList;
import com.install4j.config.LauncherConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.steps.LaunchersStep;
import com.install4j.ide.steps.common.NameEditDialog;
import com.install4j.gui.steps.common.items.ItemListModel;
import com.install4j.dsl.annotations.LauncherConfigBase;

import java.util.List;

public class LauncherListModel extends ItemListModel<Launcher2> {
  /**
   * The step also supplies the frame whose project seeds new launchers and which parents the
   * wizard.
   */
  private LaunchersStep project;
  /**
   * Null until the first add or edit; after that the same wizard instance serves every later call.
   */
  private LauncherWizard launcherWizard;

  public LauncherListModel(LaunchersStep project) {
    super(project);
    this.project=project;
  }

  @Override
  public boolean isIdUnique(String id, Object forItem) {
    // The check skips forItem by identity, so an item keeping its own ID counts as unique. With
    // IDs "a" and "b", checking "a" for the first launcher returns true and for the second returns
    // false.
    for (Launcher2 launcher : getLaunchers()) {
      if (launcher != forItem && launcher.getCustomizedId().equals(id)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isNameUnique(String name, Object forItem) {
    // Same scheme as isIdUnique, compared against getName(false) instead of the customized ID.
    for (Launcher2 launcher : getLaunchers()) {
      if (launcher != forItem && launcher.getName(false).equals(name)) {
        return false;
      }
    }
    return true;
  }

  public Launcher2 getLauncherAt(int index) {
    return getLaunchers().get(index);
  }

  @Override
  public int getSize() {
    return getLaunchers().size();
  }

  /**
   * Fetched on each call so size, elements and names follow the project's current list, including
   * changes made elsewhere.
   */
  private List<Launcher2> getLaunchers() {
    return getContext().getProject().getLaunchers().getItems();
  }

  @Override
  protected boolean removeElement(int index) {
    getLaunchers().remove(index);
    return true;
  }

  @Override
  protected boolean copyElement(int index) {
    List<Launcher2> launchers = getLaunchers();
    Launcher2 launcher= launchers.get(index);
    // The copy is appended at the end, with a name that getCopyName derives from the source's
    // name.
    Launcher2 copy = launcher.copy(true);
    copy.setName(getCopyName(launcher.getName(false)));
    launchers.add(copy);
    return true;
  }

  @Override
  protected boolean renameElement(int index) {
    Launcher2 launcherConfig = getLaunchers().get(index);
    // The dialog gets this model so it can check the entered name with isNameUnique; only a
    // confirmed dialog marks the project modified.
    if (NameEditDialog.showNameDialog(getStep(), "Please enter a name for the launcher configuration:",
            launcherConfig, this, false, getContext(), false)) {
      getContext().setModified(true);
      return true;
    }
    return false;
  }

  protected Launcher2 copyLauncher(Launcher2 launcherConfig) {
    return launcherConfig.copy(true);
  }

  @Override
  protected String getElementName(int index) {
    return getLaunchers().get(index).getName(false);
  }

  @Override
  protected boolean editElement(int index) {
    // The wizard works on a copy with reset state, so leaving it without applying keeps the stored
    // launcher untouched.
    Launcher2 copy= getLaunchers().get(index).copy(false);
    copy.resetState();
    openWizard(copy);
    // close() sets completed, so a dismissed wizard, or one without changes, keeps the original
    // item at this index.
    if (!launcherWizard.isCompleted() && launcherWizard.hasChanges()) {
      getContext().getProject().getLaunchers().replaceItem(index, launcherWizard.getLauncherConfig());
      fireContentsChanged(this, index, index);
      return true;
    }
    return false;
  }

  @Override
  protected boolean addElement() {
    // A new launcher has an empty name, which makes setLauncherConfig open the wizard in create
    // mode.
    Launcher2 launcherConfig = new Launcher2(project.getFrame().getProject());
    openWizard(launcherConfig);
    // The launcher is added only when the wizard was not closed through close(), and only after
    // getNewName has derived its final name.
    if (!launcherWizard.isCompleted()) {
      launcherConfig.setName(getNewName(launcherConfig.getName(false)));
      addNewItem(launcherConfig);
    }
    return false;
  }

  @Override
  protected ConfigItemList<Launcher2> getItemList() {
    return getContext().getProject().getLaunchers();
  }

  @org.jetbrains.annotations.NotNull
  @Override
  protected String getAddedDescription() {
    return "Added new launcher";
  }

  @org.jetbrains.annotations.NotNull
  @Override
  protected String getRemovedDescription() {
    return "Removed launcher";
  }

  @org.jetbrains.annotations.NotNull
  @Override
  protected String getCopiedDescription() {
    return "Created copy of launcher";
  }

  @org.jetbrains.annotations.NotNull
  @Override
  protected String getDraggedDescription() {
    return "Dragged launcher";
  }

  @org.jetbrains.annotations.NotNull
  @Override
  protected String getRenamedDescription() {
    return "Renamed launcher";
  }

  @org.jetbrains.annotations.NotNull
  @Override
  protected String getEditedDescription(String name) {
    return "Edited launcher \"" + name + "\"";
  }

  private void openWizard(final Launcher2 launcherConfig) {
    // Taken before branching so the setConfig below applies these settings whether the wizard was
    // just built or reused.
    LauncherConfigBase launcherSettings = launcherConfig.getExecutableSettings();
    if (launcherWizard == null) {
      // The first construction runs through createWithProgress with a progress message; a failure
      // is printed and rethrown as a RuntimeException.
      launcherWizard = createWithProgress(() -> {
        try {
          LauncherWizard launcherWizard = new LauncherWizard(project.getFrame());
          resetWizard();
          launcherWizard.setLauncherConfig(launcherConfig);
          return launcherWizard;
        } catch (Exception ex) {
          ex.printStackTrace();
          throw new RuntimeException(ex);
        }
      }, "Initializing launcher wizard ...");
    } else {
      launcherWizard.setLauncherConfig(launcherConfig);
    }

    launcherWizard.setConfig(launcherSettings);
    launcherWizard.showDialog(getStep().getFrame().getFrame());
  }

  /**
   * Puts a fresh LauncherConfig from the project options into the wizard and drops its launcher,
   * so the next setLauncherConfig starts clean. Does nothing while no wizard exists.
   */
  public void resetWizard() {
    if (launcherWizard != null) {
      launcherWizard.setConfig(new LauncherConfig(project.getFrame().getProject().getProjectOptions()));
      launcherWizard.clearLauncherConfig();
    }        
  }

  @Override
  protected BuildConfigBase copyItem(BuildConfigBase item) {
    return copyLauncher((Launcher2) item);
  }

  @Override
  public Object getElementAt(int index) {
    return getLauncherAt(index);
  }
}
