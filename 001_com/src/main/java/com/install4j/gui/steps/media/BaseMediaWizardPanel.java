package com.install4j.gui.steps.media;

import com.install4j.gui.steps.media.tree.EntryTreeModel;
import com.install4j.gui.steps.media.tree.MediaModel;
import com.install4j.gui.steps.media.tree.files.FileModel;

/**
 * Every model is created in initialize(). Before that call, the getters return null and
 * refreshModels() skips the file model.
 */
public abstract class BaseMediaWizardPanel extends BasePage {
   private EntryTreeModel treeModel;
   private MediaModel mediaModel;
   private FileModel fileModel;

   protected BaseMediaWizardPanel(String helpId) {
      super(helpId);
   }

   @Override
   protected void initialize() {
      super.initialize();
      InstallerFrame installerFrame = this.getFrame();
      // The tree model comes from the subclass factory, after the base initialization and before
      // the media and file models.
      this.treeModel = this.createTreeModel(installerFrame);
      this.mediaModel = new MediaModel(installerFrame);
      this.fileModel = new FileModel(installerFrame);
      // The file model is the only one switched active here.
      this.fileModel.setActive(true);
   }

   protected abstract EntryTreeModel createTreeModel(InstallerFrame installerFrame);

   protected EntryTreeModel getTreeModel() {
      return this.treeModel;
   }

   protected MediaModel getMediaModel() {
      return this.mediaModel;
   }

   protected FileModel getFileModel() {
      return this.fileModel;
   }

   @Override
   public void refreshModels() {
      super.refreshModels();
      if (this.fileModel != null) {
         this.fileModel.refresh();
      }
   }
}
