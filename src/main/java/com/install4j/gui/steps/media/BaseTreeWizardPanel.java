/*
 * Abstract panel whose general page is a GeneralArchivePage created in initialize, and whose
 * installer page is the inherited settings editor, offered only when the media set has an
 * installer wizard.
 */
package com.install4j.gui.steps.media;

import com.install4j.association.ui.LauncherSettingsPage;
import com.install4j.gui.views.media.common.GeneralArchivePage;

public abstract class BaseTreeWizardPanel extends LauncherSettingsPage {
   private GeneralArchivePage treeModel;

   protected BaseTreeWizardPanel(String helpId) {
      super(helpId);
   }

   protected GeneralArchivePage getTreeModel() {
      return this.treeModel;
   }

   /**
    * Subclasses can override this to supply another archive page; this class calls it once, from
    * initialize.
    */
   protected GeneralArchivePage createTreeModel(InstallerFrame installerFrame) {
      return new GeneralArchivePage(installerFrame);
   }

   @Override
   protected OptionsPage getGeneralPage() {
      return this.treeModel;
   }

   /**
    * Only media files with an installer wizard have the installer look and feel page.
    */
   @Override
   protected OptionsPage getInstallerPage() {
      if (!getMediaSet().hasInstallerWizard()) {
         return null;
      }
      return this.getSettingsEditor();
   }

   @Override
   protected void initialize() {
      super.initialize();
      // treeModel, and so getGeneralPage, stays null until this line runs.
      this.treeModel = this.createTreeModel(this.getFrame());
   }
}
