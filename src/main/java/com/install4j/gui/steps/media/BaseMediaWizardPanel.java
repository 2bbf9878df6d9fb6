/*
 * Abstract media wizard panel that owns three option pages and serves them as BasePage's general,
 * installer and runtime pages. The general page comes from the subclass's createTreeModel, the
 * installer page is a SettingsEditor, and the runtime page is a JrePlatformPage. All three are
 * created in initialize from the frame, so the getters return null until it has run.
 */
package com.install4j.gui.steps.media;

import com.install4j.gui.views.media.common.GeneralInstallerPage;
import com.install4j.ui.jre.JrePlatformPage;
import com.install4j.ui.media.wizard.base.list.SettingsEditor;

public abstract class BaseMediaWizardPanel extends BasePage {
   private GeneralInstallerPage treeModel;
   private SettingsEditor mediaModel;
   private JrePlatformPage fileModel;

   protected BaseMediaWizardPanel(String helpId) {
      super(helpId);
   }

   @Override
   protected void initialize() {
      super.initialize();
      InstallerFrame installerFrame = this.getFrame();
      this.treeModel = this.createTreeModel(installerFrame);
      this.mediaModel = new SettingsEditor(installerFrame);
      this.fileModel = new JrePlatformPage(installerFrame, JrePlatformPage.class.getName());
      // Only the runtime page is initialized and activated here; the other two pages get no such
      // calls in this class.
      this.fileModel.init();
      this.fileModel.setActive(true);
   }

   protected abstract GeneralInstallerPage createTreeModel(InstallerFrame installerFrame);

   protected GeneralInstallerPage getTreeModel() {
      return this.treeModel;
   }

   protected SettingsEditor getMediaModel() {
      return this.mediaModel;
   }

   protected JrePlatformPage getFileModel() {
      return this.fileModel;
   }

   @Override
   protected OptionsPage getGeneralPage() {
      return this.treeModel;
   }

   @Override
   protected OptionsPage getInstallerPage() {
      return this.mediaModel;
   }

   @Override
   protected OptionsPage getRuntimePage() {
      return this.fileModel;
   }

   @Override
   public void refreshModels() {
      super.refreshModels();
      // The null check covers a refresh that arrives before initialize has created the runtime
      // page.
      if (this.fileModel != null) {
         this.fileModel.loadSettings();
      }
   }
}
