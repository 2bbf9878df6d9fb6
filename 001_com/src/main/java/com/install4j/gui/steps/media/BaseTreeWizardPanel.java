package com.install4j.gui.steps.media;

import com.install4j.association.ui.LauncherSettingsPage;
import com.install4j.gui.steps.media.tree.DefaultWizardTreeModel;
import com.install4j.gui.steps.media.tree.WizardTreeModel;

public abstract class BaseTreeWizardPanel extends LauncherSettingsPage {
   private WizardTreeModel treeModel;

   protected BaseTreeWizardPanel(String helpId) {
      super(helpId);
   }

   protected WizardTreeModel getTreeModel() {
      return this.treeModel;
   }

   /**
    * Factory that subclasses can override. It is called only from initialize(), so getTreeModel()
    * returns null until then.
    */
   protected DefaultWizardTreeModel createTreeModel(InstallerFrame installerFrame) {
      return new DefaultWizardTreeModel(installerFrame);
   }

   @Override
   protected void initialize() {
      super.initialize();
      this.treeModel = this.createTreeModel(this.getWizardFrame());
   }
}
