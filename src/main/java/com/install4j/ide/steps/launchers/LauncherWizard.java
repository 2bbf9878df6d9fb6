/*
 * Multi-page editor dialog that creates or modifies one Launcher2 at a time. setLauncherConfig
 * binds a launcher and registers the wizard as its property listener. It picks create or modify
 * mode from whether the name is empty and, when modifying, records the original directory, file
 * name and fileset. buildSteps and bindPages lay out a short step list for external launchers and
 * a full executable, Java and splash tree for the others, and rebuild on type changes or
 * "defineRest". close() marks the dialog completed when it is dismissed. isDialogCompleted names
 * an unnamed launcher, marks the project modified and saves it when location, name or type
 * changed.
 */
package com.install4j.ide.steps.launchers;

import com.welneria.internal.gui.FileChooserUtil;
import com.install4j.GuiSupport;
import com.install4j.api.Util;
import com.install4j.config.LauncherConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.gui.ProjectContext;
import com.install4j.associations.AutoUpdateIntegrationStep;
import com.install4j.gui.steps.launcher.pages.UnixOptionsPage;
import com.install4j.associations.ExternalLauncherStep;
import com.install4j.associations.InstallationDirTreeStep;
import com.install4j.associations.JavaVersionOverrideStep;
import com.install4j.associations.JreSearchSequenceStep;
import com.install4j.associations.LauncherBasicsStep;
import com.install4j.associations.LauncherFinishedPage;
import com.install4j.associations.LauncherIconImagePage;
import com.install4j.associations.LauncherIconStep;
import com.install4j.associations.LauncherLocationStep;
import com.install4j.associations.LauncherPlaceholderPage;
import com.install4j.associations.LauncherTypePage;
import com.install4j.associations.MacOsLauncherOptionsPage;
import com.install4j.associations.MenuIntegrationPage;
import com.install4j.associations.NativeLibraryDirectoryStep;
import com.install4j.associations.SingleInstancePage;
import com.install4j.associations.UnixLauncherOptionsStep;
import com.install4j.associations.VmOptionsFileStep;
import com.install4j.associations.WindowsVersionInfoStep;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;
import com.install4j.gui.launcher.ExecutableConfigPanel;
import com.install4j.gui.launcher.JavaInvocationConfigPanel;
import com.install4j.gui.launcher.ManifestPage;
import com.install4j.gui.launcher.NativeLibraryPage;
import com.install4j.gui.launcher.RedirectionPage;
import com.install4j.gui.launcher.SingleInstanceConfigPanel;
import com.install4j.gui.launcher.SplashScreenPage;
import com.install4j.gui.launcher.SplashTextLinesPage;
import com.install4j.gui.launcher.VersionInfoConfigPanel;
import com.install4j.gui.launcher.VmChoicePage;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class LauncherWizard extends ConfigEditor implements PropertyChangeListener {

  /**
   * Step keys serve in buildSteps, in bindPages and as property names in onPropertyChanged, so
   * each key must match in all three places.
   */
  public static final String STEP_LAUNCHER_TYPE="launcherType";
  public static final String TITLE_LAUNCHER_TYPE="Select type";
  public static final String STEP_MENU_NAME="menuName";
  public static final String TITLE_MENU_NAME="Menu integration";
  public static final String STEP_VM_OPTIONS_FILE="vmOptionsFile";
  public static final String TITLE_VM_OPTIONS_FILE="VM options file";
  public static final String STEP_JAVA_VERSION_OVERRIDE="javaVersionOverride";
  public static final String TITLE_JAVA_VERSION_OVERRIDE="Override Java version";
  public static final String STEP_ICON="icon";
  public static final String TITLE_ICON="Icon";
  public static final String STEP_UNIX_OPTIONS="unixOptions";
  public static final String TITLE_UNIX_OPTIONS="Unix options";
  public static final String STEP_MACOS_OPTIONS="macosOptions";
  public static final String TITLE_MACOS_OPTIONS="macOS options";
  public static final String STEP_AUTO_UPDATE_INTEGRATION="autoUpdateIntegration";
  public static final String TITLE_AUTO_UPDATE_INTEGRATION="Auto-update integration";
  public static final String STEP_EXTERNAL_SELECTOR="externalSelector";
  public static final String TITLE_EXTERNAL_SELECTOR="Select executable";
  public static final String TITLE_VERSION_INFO="Windows version info";
  public static final String TITLE_MANIFEST="Windows manifest options";

  private static final String CONCEPT_ID="install4j.concepts.launchers";

  private ProjectContext project;
  private Launcher2 launcherConfig;
  /**
   * Snapshots taken in modify mode and compared in isDialogCompleted; all three are null for a new
   * launcher, which forces the save there.
   */
  private String originalLocation;
  private String originalFileName;
  private String originalLauncherType;

  private LauncherTypePage typePage;
  private UnixOptionsPage executableUnixPage;
  private UnixLauncherOptionsStep unixOptionsPage;
  private MacOsLauncherOptionsPage macosOptionsPage;
  private MenuIntegrationPage menuPage;
  private LauncherIconStep iconPage;
  private VmOptionsFileStep vmOptionsPage;
  private JavaVersionOverrideStep javaVersionPage;
  private LauncherFinishedPage finishedPage;
  private AutoUpdateIntegrationStep autoUpdatePage;
  private ExternalLauncherStep externalSelectorPage;

  /**
   * Stays false until initPages has finished in the constructor; buildSteps checks it so pages are
   * not bound while the page fields are still null.
   */
  private boolean initialized;
  /**
   * Set in modify mode and cleared by the first launcher-type event, which then rebuilds the pages
   * once instead of entering the type page.
   */
  private boolean modifyingExisting;
  /**
   * Set by any property change of the bound launcher or by markChanged, and cleared by
   * setLauncherConfig.
   */
  private boolean changed;

  public LauncherWizard(ProjectContext project) {
    super(null, "Launcher");
    this.project = project;
    // Starts with a fresh LauncherConfig from the project options, so the pages have settings
    // before any launcher is bound.
    setConfig(new LauncherConfig(project.getBaseConfig().getProjectOptions()));
    initPages();
    initialized=true;
  }

  public ProjectContext getProject() {
    return this.project;
  }

  @Override
  public String getConceptId() {
    return CONCEPT_ID;
  }

  @Override
  public FileChooser createFileChooser(boolean checkDirExists) {
    return this.project.createFileChooser(checkDirExists, null);
  }

  @Override
  public DirectoryChooser createDirectoryChooser(boolean checkDirExists) {
    return this.project.createDirectoryChooser(checkDirExists, null);
  }

  @Override
  public JComponent createComponent(JTextField textField) {
    return this.project.createComponent(textField);
  }

  @Override
  public JComponent createFieldComponent(JTextField textField) {
    // Combines the project's component for the text field with a VmParametersField on the same
    // field; the variable context is a method reference to getProject.
    return FileChooserUtil.createChooserPanel(createComponent(textField), new VmParametersField(textField, this::getProject));
  }

  @Override
  public JComponent createComponent(JTextField textField, boolean folderMode) {
    return this.project.createComponent(textField, folderMode);
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    this.changed = true;
  }

  public void markChanged() {
    this.changed=true;
  }

  /**
   * True after any property change since setLauncherConfig, after a page flagged the editor as
   * modified, or while the config flag is set. That is the case for a new launcher until
   * "defineRest" clears it.
   */
  public boolean hasChanges() {
    return this.changed || isModified() || isConfigFlagSet();
  }    


  public void clearLauncherConfig() {
    // Only the reference is dropped; the listener added in setLauncherConfig is removed when the
    // dialog is hidden.
    this.launcherConfig = null;
  }    

  public void setLauncherConfig(Launcher2 launcherConfig) {
    this.launcherConfig = launcherConfig;
    // The executable, Java and splash screen pages edit the launcher's own settings.
    setConfig(launcherConfig.getExecutableSettings());
    // Reset before the listener is attached, so only edits from here on count as changes.
    this.changed = false;
    this.launcherConfig.addPropertyChangeListener(this);
    resetState();
    // An empty name marks a new launcher: the config flag is set, which keeps hasChanges true, and
    // no originals are recorded. A named launcher starts without the flag and records its current
    // directory, executable name and fileset.
    if (launcherConfig.getName(false).isEmpty()) {
      setWizardTitle("Create Launcher");
      setConfigFlag(true);
      showPage(STEP_LAUNCHER_TYPE);
      modifyingExisting =false;
      originalLocation = null;
      originalFileName = null;
      originalLauncherType = null;
    } else {
      setWizardTitle("Modify Launcher");
      setConfigFlag(false);
      showPage(STEP_LAUNCHER_TYPE);
      modifyingExisting = true;
      ExecutableConfig executableConfig = launcherConfig.getExecutableSettings().getExecutableConfig();
      originalLocation = executableConfig.getExecutableDir(false);
      originalFileName = executableConfig.getExecutableName(false);
      originalLauncherType = launcherConfig.getFileset();
    }
    updateNavigation();
  }    

  public Launcher2 getLauncherConfig() {
    return this.launcherConfig;
  }    

  /**
   * Copies the external choice from the type page into the launcher, returns to the type step and
   * sets the config flag, so the type change counts as a change even without further edits.
   */
  public void reloadFromType() {
    this.launcherConfig.setExternal(this.typePage.isExternalLauncher());
    showPage(STEP_LAUNCHER_TYPE);
    setConfigFlag(true);
    updateNavigation();
    refreshPages();
  }

  @Override
  public void close() {
    // When there are changes, the user must confirm discarding them; declining returns here and
    // leaves the dialog open.
    if (this.hasChanges()) {
      if (!GuiSupport.confirmDiscardChanges())
        return;
      if (Util.isMacOS()) {
        // short pause on macOS after the confirmation dialog
        try {
          // A 300 ms pause on macOS after the confirmation dialog; an interrupt only ends the
          // pause early.
          Thread.sleep(300);
        } catch (InterruptedException e) {
          // do nothing
        }
      }
    }
    // LauncherListModel reads this flag through isCompleted() and discards the wizard's result
    // when it is true.
    this.completed=true;
    setVisible(false);
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);    

    if (!visible) {
      // Pairs with the addPropertyChangeListener in setLauncherConfig, so a hidden wizard no
      // longer counts changes to the launcher.
      launcherConfig.removePropertyChangeListener(this);
    }
  }

  @Override
  public boolean isDialogCompleted() {
    if (hasChanges()) {
      ExecutableConfig executableConfig = launcherConfig.getExecutableSettings().getExecutableConfig();
      // A blank name is filled in from the external file's last path element, so
      // "/opt/tool/run.sh" gives "run.sh". A generated launcher takes its executable name instead.
      if (launcherConfig.getName(false).trim().isEmpty()) {
        if (launcherConfig.isExternal()) {
          launcherConfig.setName(new File(launcherConfig.getExternalFile(false)).getName());
        } else {
          launcherConfig.setName(executableConfig.getExecutableName(false));
        }
      }
      project.setModified(true);
      // save the project unless location, name and type match the original values
      if (!launcherConfig.isExternal()) {
        // For example, original directory "bin", name "app" and the same fileset with only the
        // icon edited leaves all three flags false, and the save is skipped. Renaming the
        // executable to "app2" sets fileNameChanged and saves. External launchers are not saved
        // here.
        boolean locationChanged = originalLocation == null || !originalLocation.equals(executableConfig.getExecutableDir(false));
        boolean fileNameChanged = originalFileName == null || !originalFileName.equals(executableConfig.getExecutableName(false));
        boolean fileTypeChanged = originalLauncherType == null || !originalLauncherType.equals(launcherConfig.getFileset());
        if (locationChanged || fileNameChanged || fileTypeChanged) {
          project.saveProject();
        }
      }
    }
    // Always true, so the dialog may close whether or not anything changed.
    return true;
  }

  @Override
  public void onPropertyChanged(String propertyName) {
    // Any page event clears completed, so an earlier close() does not carry over into later use.
    this.completed = false;
    switch (propertyName) {
      case STEP_LAUNCHER_TYPE: {
        // The first type event after opening an existing launcher only rebuilds the steps and
        // clears the flag, so later type events enter the type page.
        if (modifyingExisting) {
          modifyingExisting = false;
          rebuildPages();
          return;
        }
        this.typePage.onEnter();
        break;
      }
      case STEP_MENU_NAME: {
        this.menuPage.onEnter();
        break;
      }
      case STEP_UNIX_OPTIONS: {
        // bindPages binds the Unix step key to a different page for each launcher kind, so the
        // same choice is made here.
        if (this.typePage.isExternalLauncher()) {
          this.unixOptionsPage.onEnter();
        } else {
          this.executableUnixPage.onEnter();
        }
        break;
      }
      case STEP_MACOS_OPTIONS: {
        this.macosOptionsPage.onEnter();
        break;
      }
      case STEP_ICON: {
        this.iconPage.onEnter();
        break;
      }
      case STEP_VM_OPTIONS_FILE: {
        this.vmOptionsPage.onEnter();
        break;
      }
      case STEP_JAVA_VERSION_OVERRIDE: {
        this.javaVersionPage.onEnter();
        break;
      }
      case STEP_AUTO_UPDATE_INTEGRATION: {
        this.autoUpdatePage.onEnter();
        break;
      }
      case FINISHED_KEY: {
        this.finishedPage.onEnter();
        break;
      }
      case STEP_EXTERNAL_SELECTOR: {
        this.externalSelectorPage.onEnter();
        break;
      }
      // Clearing the config flag ends the create-mode change marker; navigation is then updated
      // and the step list rebuilt for the chosen type.
      case "defineRest": {
        setConfigFlag(false);
        updateNavigation();
        rebuildPages();
        break;
      }
      // Keys not handled here, including base editor keys such as EXECUTABLE_KEY, go to
      // ConfigEditor.
      default: super.onPropertyChanged(propertyName);
    }
  }

  @Override
  protected void openPage(AbstractConfigPage configPage) {
    // Any request to open a page leads to the finished step, whatever page was passed.
    showPage(FINISHED_KEY);
  }

  /**
   * Factory hooks for the launcher-specific pages. The base editor's create methods further down
   * delegate to them, so a subclass can swap one page by overriding its hook.
   */
  protected LauncherLocationStep createLauncherExecutablePage() {
    return new LauncherLocationStep(this, project);
  }

  protected LauncherPlaceholderPage createLauncherRedirectionPage() {
    return new LauncherPlaceholderPage(this);
  }

  protected SingleInstancePage createLauncherSingleInstancePage() {
    return new SingleInstancePage(this);
  }

  protected WindowsVersionInfoStep createLauncherVersionInfoPage() {
    return new WindowsVersionInfoStep(this);
  }

  protected LauncherBasicsStep createLauncherManifestPage() {
    return new LauncherBasicsStep(this);
  }

  protected InstallationDirTreeStep createLauncherJavaPage() {
    return new InstallationDirTreeStep(this, project);
  }

  protected NativeLibraryDirectoryStep createLauncherNativeLibPage() {
    return new NativeLibraryDirectoryStep(this);
  }

  protected JreSearchSequenceStep createLauncherVmTypePage() {
    return new JreSearchSequenceStep(this);
  }

  protected LauncherIconImagePage createLauncherSplashPage() {
    return new LauncherIconImagePage(this);
  }

  protected com.install4j.associations.SplashScreenPage createLauncherTextLinesPage() {
    return new com.install4j.associations.SplashScreenPage(this);
  }

  @Override
  protected void initPages() {
    super.initPages();
    this.typePage = new LauncherTypePage(this);
    this.executableUnixPage = new UnixOptionsPage(this);
    this.unixOptionsPage = new UnixLauncherOptionsStep(this);
    this.macosOptionsPage = new MacOsLauncherOptionsPage(this);
    this.iconPage = new LauncherIconStep(this);
    this.vmOptionsPage = new VmOptionsFileStep(this);
    this.javaVersionPage = new JavaVersionOverrideStep(this);
    this.menuPage = new MenuIntegrationPage(this);
    this.finishedPage = new LauncherFinishedPage(this);
    this.autoUpdatePage = new AutoUpdateIntegrationStep(this);
    this.externalSelectorPage = new ExternalLauncherStep(this);
    bindPages();
  }

  @Override
  protected void buildSteps() {
    // The type step is always present; other steps appear only for a writable editor with a bound
    // launcher. External launchers get four steps, the others the executable, icon, Java and
    // splash groups with their sub-steps.
    addStep(STEP_LAUNCHER_TYPE, TITLE_LAUNCHER_TYPE);
    if (!isReadOnly() && this.launcherConfig != null) {
      if (this.launcherConfig.isExternal()) {
        addStep(STEP_EXTERNAL_SELECTOR, TITLE_EXTERNAL_SELECTOR);
        addStep(STEP_MENU_NAME, TITLE_MENU_NAME);
        addStep(STEP_UNIX_OPTIONS, TITLE_UNIX_OPTIONS);
        addStep(FINISHED_KEY, "Finished");
      } else {
        addStep(EXECUTABLE_KEY, "Executable info");
        addSubStep(EXECUTABLE_KEY, REDIRECTION_KEY, "Redirection");
        addSubStep(EXECUTABLE_KEY, SINGLE_INSTANCE_KEY, "Single instance mode");
        addSubStep(EXECUTABLE_KEY, VERSION_INFO_KEY, TITLE_VERSION_INFO);
        addSubStep(EXECUTABLE_KEY, MANIFEST_KEY, TITLE_MANIFEST);
        addSubStep(EXECUTABLE_KEY, STEP_UNIX_OPTIONS, TITLE_UNIX_OPTIONS);
        addSubStep(EXECUTABLE_KEY, STEP_MACOS_OPTIONS, TITLE_MACOS_OPTIONS);
        addSubStep(EXECUTABLE_KEY, STEP_MENU_NAME, TITLE_MENU_NAME);
        addSubStep(EXECUTABLE_KEY, STEP_AUTO_UPDATE_INTEGRATION, TITLE_AUTO_UPDATE_INTEGRATION);
        addStep(STEP_ICON, TITLE_ICON);
        addStep(JAVA_KEY, "Java invocation");
        addStep(STEP_VM_OPTIONS_FILE, TITLE_VM_OPTIONS_FILE);
        addSubStep(JAVA_KEY, NATIVE_LIB_KEY, "Native libraries");
        addSubStep(JAVA_KEY, VM_TYPE_KEY, "Preferred VM");
        addSubStep(JAVA_KEY, STEP_JAVA_VERSION_OVERRIDE, TITLE_JAVA_VERSION_OVERRIDE);
        addStep(SPLASH_KEY, "Splash screen");
        addSubStep(SPLASH_KEY, TEXT_LINES_KEY, "Text lines");
        addStep(FINISHED_KEY, "Finished");
      }
    }
    // During construction initPages binds the pages itself, so binding here only runs for rebuilds
    // after that.
    if (initialized) {
      bindPages();
    }
  }

  @Override
  protected void onPrepare() {
    super.onPrepare();
    // pages bound by the rebuild load the launcher they now show
    refreshPages();
  }

  @Override
  protected String translateLabel(String label) {
    // Labels are returned as given, without translation.
    return label;
  }

  private void bindPages() {
    // The type and external selector pages are registered before the read-only and null checks, so
    // they are bound even when no launcher is set.
    registerHandler(this.typePage);
    addPage(this.typePage, STEP_LAUNCHER_TYPE);

    registerHandler(this.externalSelectorPage);
    addPage(this.externalSelectorPage, STEP_EXTERNAL_SELECTOR);

    if (isReadOnly() || this.launcherConfig == null)
      return;

    if (this.launcherConfig.isExternal()) {
      registerHandler(this.menuPage);
      addPage(this.menuPage, STEP_MENU_NAME);

      registerHandler(this.unixOptionsPage);
      addPage(this.unixOptionsPage, STEP_UNIX_OPTIONS);

      registerHandler(this.finishedPage);
      addPage(this.finishedPage, FINISHED_KEY);
    } else {
      // Each page is registered as a handler and added under the same key that buildSteps used for
      // its step.
      registerHandler(getExecutablePage());
      addPage(getExecutablePage(), EXECUTABLE_KEY);

      registerHandler(this.menuPage);
      addPage(this.menuPage, STEP_MENU_NAME);

      registerHandler(getRedirectionPage());
      addPage(getRedirectionPage(), REDIRECTION_KEY);

      registerHandler(getSingleInstancePage());
      addPage(getSingleInstancePage(), SINGLE_INSTANCE_KEY);

      registerHandler(this.executableUnixPage);
      addPage(this.executableUnixPage, STEP_UNIX_OPTIONS);

      registerHandler(this.macosOptionsPage);
      addPage(this.macosOptionsPage, STEP_MACOS_OPTIONS);

      registerHandler(getVersionInfoPage());
      addPage(getVersionInfoPage(), VERSION_INFO_KEY);

      registerHandler(getManifestPage());
      addPage(getManifestPage(), MANIFEST_KEY);

      registerHandler(this.autoUpdatePage);
      addPage(this.autoUpdatePage, STEP_AUTO_UPDATE_INTEGRATION);

      registerHandler(this.iconPage);
      addPage(this.iconPage, STEP_ICON);

      registerHandler(getJavaPage());
      addPage(getJavaPage(), JAVA_KEY);

      registerHandler(this.vmOptionsPage);
      addPage(this.vmOptionsPage, STEP_VM_OPTIONS_FILE);

      registerHandler(this.javaVersionPage);
      addPage(this.javaVersionPage, STEP_JAVA_VERSION_OVERRIDE);

      registerHandler(getNativeLibPage());
      addPage(getNativeLibPage(), NATIVE_LIB_KEY);

      registerHandler(getVmTypePage());
      addPage(getVmTypePage(), VM_TYPE_KEY);

      registerHandler(getSplashPage());
      addPage(getSplashPage(), SPLASH_KEY);

      registerHandler(getTextLinesPage());
      addPage(getTextLinesPage(), TEXT_LINES_KEY);

      registerHandler(this.finishedPage);
      addPage(this.finishedPage, FINISHED_KEY);
    }
  }

  /**
   * The base editor's page factories are redirected to the launcher hooks above.
   */
  @Override
  protected SplashTextLinesPage createTextLinesPage() {
    return createLauncherTextLinesPage();
  }

  @Override
  protected SplashScreenPage createSplashPage() {
    return createLauncherSplashPage();
  }

  @Override
  protected VmChoicePage createVmTypePage() {
    return createLauncherVmTypePage();
  }

  @Override
  protected NativeLibraryPage createNativeLibPage() {
    return createLauncherNativeLibPage();
  }

  @Override
  protected JavaInvocationConfigPanel createJavaPage() {
    return createLauncherJavaPage();
  }

  @Override
  protected ManifestPage createManifestPage() {
    return createLauncherManifestPage();
  }

  @Override
  protected VersionInfoConfigPanel createVersionInfoPage() {
    return createLauncherVersionInfoPage();
  }

  @Override
  protected SingleInstanceConfigPanel createSingleInstancePage() {
    return createLauncherSingleInstancePage();
  }

  @Override
  protected RedirectionPage createRedirectionPage() {
    return createLauncherRedirectionPage();
  }

  @Override
  protected ExecutableConfigPanel createExecutablePage() {
    return createLauncherExecutablePage();
  }
}
