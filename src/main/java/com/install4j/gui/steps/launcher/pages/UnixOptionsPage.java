/*
 * Wizard page for the Unix settings of a launcher: the file mode of the generated executable, a
 * service auto-start flag, and three text additions for the start script, the systemd .service
 * file and the .desktop file. The components are built in createComponents and placed by
 * createContentPanel into three titled sections. loadSettings copies values from the wizard's
 * launcher configuration into the fields, and saveSettings writes them back, marking the wizard
 * changed only when one of the text contents reports a change. refreshState enables the
 * service-only and GUI-only fields from the executable mode chosen on another wizard step, and
 * validatePage rejects an invalid mode entry.
 */
package com.install4j.gui.steps.launcher.pages;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.TitledPanels;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.config.launcher.Launcher2;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.fields.FileModeTarget;
import com.install4j.ide.gui.components.TextContentEditor;
import com.install4j.ide.gui.components.UnixModeField;
import com.install4j.ide.steps.launchers.LauncherWizard;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class UnixOptionsPage extends AbstractConfigPage {
   /**
    * Fully qualified class name, passed to the base page constructor together with the wizard.
    */
   private static final String CLASS_NAME = UnixOptionsPage.class.getName();
   /**
    * These components are assigned only in createComponents, so loadSettings, saveSettings,
    * refreshState and validatePage need that to have run first.
    */
   private UnixModeField executableModeField;
   private JCheckBox autoStartCheckBox;
   private TextContentEditor scriptFragmentField;
   private TextContentEditor serviceContentField;
   private TextContentEditor desktopContentField;

   public UnixOptionsPage(LauncherWizard wizard) {
      super(wizard, CLASS_NAME);
      this.initPage();
   }

   @Override
   protected String getTitle() {
      return "Options for Unix launchers";
   }

   @Override
   public void refreshState() {
      // The mode is read from the executable settings, not from this page. SERVICE enables the
      // auto-start box and the .service text, and GUI enables the .desktop text. Any other mode
      // leaves all three disabled. The mode field and script fragment are never disabled here.
      ExecutableMode mode = this.getConfig().getExecutable().getExecutableMode();
      boolean serviceMode = mode == ExecutableMode.SERVICE;
      boolean guiMode = mode == ExecutableMode.GUI;
      this.autoStartCheckBox.setEnabled(serviceMode);
      this.serviceContentField.setEnabled(serviceMode);
      this.desktopContentField.setEnabled(guiMode);
      super.refreshState();
   }

   @Override
   public void loadSettings() {
      super.loadSettings();
      Launcher2 launcher = this.getCurrentConfig();
      // A null launcher configuration leaves every field with its current content.
      if (launcher != null) {
         this.executableModeField.setMode(launcher.getUnixMode());
         this.autoStartCheckBox.setSelected(launcher.isUnixAutoStart());
         this.scriptFragmentField.setContent(launcher.getCustomScriptContent());
         this.serviceContentField.setContent(launcher.getServiceFileContent());
         this.desktopContentField.setContent(launcher.getDesktopFileContent());
      }
   }

   @Override
   public void saveSettings() {
      super.saveSettings();
      Launcher2 launcher = this.getCurrentConfig();
      if (launcher != null) {
         // Mode and auto-start are written directly and do not feed contentChanged, so only a text
         // content change leads to markChanged below.
         launcher.setUnixMode(this.executableModeField.getMode());
         launcher.setUnixAutoStart(this.autoStartCheckBox.isSelected());
         // every field is stored, even after an earlier one reported a change
         boolean contentChanged = this.scriptFragmentField.saveTo(launcher.getCustomScriptContent());
         // saveTo sits on the left of the || so it always runs. If the script fragment already
         // reported a change, putting contentChanged first would short-circuit and skip saving the
         // .service and .desktop text.
         contentChanged = this.serviceContentField.saveTo(launcher.getServiceFileContent()) || contentChanged;
         contentChanged = this.desktopContentField.saveTo(launcher.getDesktopFileContent()) || contentChanged;
         if (contentChanged) {
            ((LauncherWizard)this.getEditor()).markChanged();
         }
      }
   }

   @Override
   public boolean validatePage() {
      // On an invalid mode entry, the page is first brought up by its id if it is not showing. The
      // field is then flagged, and the base validation is not run.
      if (!this.executableModeField.isInputValid()) {
         if (!this.isShowing()) {
            this.getEditor().showPage("unixOptions");
         }

         this.executableModeField.markInvalid();
         return false;
      } else {
         return super.validatePage();
      }
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.executableModeField = new UnixModeField(FileModeTarget.EXECUTABLE);
      this.autoStartCheckBox = new JCheckBox("Auto-start service for Linux packages");
      // All three text editors share the project context of the owning wizard.
      ProjectContext projectContext = ((LauncherWizard)this.getEditor()).getProject();
      this.scriptFragmentField = new TextContentEditor(
         projectContext,
         "On Unix and Linux, the generated shell scripts take care of all aspects of launching your application.If you need further customization, you can specify a script fragment that is run immediately before the java invocation takes place."
      );
      this.serviceContentField = new TextContentEditor(
         projectContext,
         "For service launchers, the \"Install a service\" action creates a systemd <tt>.service</tt> file if systemd is detected. You can add additional text to that file."
      );
      this.desktopContentField = new TextContentEditor(
         projectContext,
         "For GUI launchers, a <tt>.desktop</tt> file is generated by the \"Create default start menu entries\" action for installers and in the top-level directory for archives. You can add additional text to that file."
      );
   }

   @Override
   protected JPanel createContentPanel() {
      // A single growing column with one row per section; each section stretches horizontally.
      JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
      contentPanel.add(this.createExecutablePanel(), "growx");
      contentPanel.add(this.createServicePanel(), "growx");
      contentPanel.add(this.createGuiPanel(), "growx");
      return contentPanel;
   }

   private JPanel createExecutablePanel() {
      // Two columns, labels on the left and a growing field on the right; wrap moves to a new row
      // after every second component.
      JPanel panel = createTitledPanel("Executable Options", new MigLayout("insets 0, wrap", "[][grow]"));
      panel.add(new JLabel("Executable mode:"));
      panel.add(this.executableModeField);
      panel.add(new JLabel("Custom script fragment:"));
      panel.add(this.scriptFragmentField, "growx");
      return panel;
   }

   private JPanel createServicePanel() {
      // The description embeds the SERVICE constant through string concatenation, so it shows that
      // constant's string form.
      JPanel panel = TitledPanels.createWithDescription(
         "Options For Service Launchers",
         "These options are only enabled if \""
            + ExecutableMode.SERVICE
            + "\" has been selected on the \"Executable info\" step of this wizard."
      );
      panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
      // spanx lets the check box take both columns of its row, and the help text is attached next
      // to it.
      HelpUtil.addWithHelp(
         this.autoStartCheckBox,
         "spanx",
         panel,
         "For RPM and DEB Linux archives, service executables are enabled and started automatically if systemd is present.<p>If you deselect this option, only the config file in <tt>/etc/systemd/system</tt> or the link in <tt>/etc/init.d</tt> will be created and you have to enable the service manually.</p><p>This option is only available if the executable type is set to \""
            + ExecutableMode.SERVICE
            + "\"</p>"
      );
      // labelFor links the label to the editor before both are added as one label–field row.
      panel.add(GuiUtil.labelFor(new JLabel("Additional content for .service file:"), this.serviceContentField));
      panel.add(this.serviceContentField, "growx");
      return panel;
   }

   private JPanel createGuiPanel() {
      JPanel panel = TitledPanels.createWithDescription(
         "Options For GUI Launchers",
         "These options are only enabled if \"" + ExecutableMode.GUI + "\" has been selected on the \"Executable info\" step of this wizard."
      );
      panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
      panel.add(GuiUtil.labelFor(new JLabel("Additional content for .desktop file:"), this.desktopContentField));
      panel.add(this.desktopContentField, "growx");
      return panel;
   }

   /**
    * This can return null, and loadSettings and saveSettings check for that before using it.
    */
   private Launcher2 getCurrentConfig() {
      return ((LauncherWizard)this.getEditor()).getLauncherConfig();
   }
}
