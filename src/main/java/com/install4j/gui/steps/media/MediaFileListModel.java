/*
 * List model over the project's media file configurations. It reads and changes the installer list
 * held by the project context and keeps no copy of its own. It implements the add, edit, copy,
 * rename and remove hooks of ItemListModel. Add and edit both go through a single InstallerFrame
 * that is created lazily and then reused. Edit works on a copy, so the stored entry is replaced
 * only when the wizard finishes with changes. closeWizard shuts that frame down if it was ever
 * created.
 */
package com.install4j.gui.steps.media;

import com.install4j.GuiSupport;
import com.install4j.config.BuildConfigBase;
import com.install4j.config.ConfigItemList;
import com.install4j.config.ConfigPaths;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.steps.MediaFilesStep;
import com.install4j.ide.steps.common.NameEditDialog;
import com.install4j.gui.steps.common.items.ItemListModel;

import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class MediaFileListModel extends ItemListModel<InstallerConfigBase> {
   /**
    * Null until the first add or edit; after that showWizard reuses it.
    */
   private InstallerFrame wizard;

   public MediaFileListModel(MediaFilesStep setup) {
      super(setup);
   }

   @Override
   public boolean isIdUnique(String id, Object toIgnore) {
      for (InstallerConfigBase installerConfigBase : this.getMediaFiles()) {
         // toIgnore is compared by identity, so an entry never conflicts with its own id. For
         // example, with ids a and b, checking a while ignoring the entry holding a returns true.
         if (installerConfigBase != toIgnore && installerConfigBase.getId().equals(id)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public boolean isNameUnique(String name, Object toIgnore) {
      for (InstallerConfigBase installerConfigBase : this.getMediaFiles()) {
         // This checks the same getName(false) form that the list shows and that copies and
         // renames are derived from.
         if (installerConfigBase != toIgnore && installerConfigBase.getName(false).equals(name)) {
            return false;
         }
      }

      return true;
   }

   public InstallerConfigBase getMediaFileAt(int index) {
      return this.getMediaFiles().get(index);
   }

   @Override
   public int getSize() {
      return this.getMediaFiles().size();
   }

   private List<InstallerConfigBase> getMediaFiles() {
      // The list is fetched again on every call, so size and elements always follow the project's
      // current list. An out-of-range index throws from get.
      return this.getContext().getProject().getInstallers().getItems();
   }

   @Override
   protected boolean removeElement(int index) {
      List<InstallerConfigBase> mediaFiles = this.getMediaFiles();
      // List.remove(int) removes by position here, not by element.
      mediaFiles.remove(index);
      return true;
   }

   @Override
   protected boolean copyElement(int index) {
      List<InstallerConfigBase> mediaFiles = this.getMediaFiles();
      InstallerConfigBase original = mediaFiles.get(index);
      InstallerConfigBase copied = original.copy(true);
      // The copy gets a name derived from the original's by getCopyName and is appended at the end
      // of the list, not placed next to the original.
      copied.setName(this.getCopyName(original.getName(false)));
      mediaFiles.add(copied);
      return true;
   }

   @Override
   protected boolean renameElement(int index) {
      InstallerConfigBase conf = this.getMediaFiles().get(index);
      // The project is marked modified only when the dialog returns true; otherwise nothing
      // changes and false is returned.
      if (NameEditDialog.showNameDialog(
         this.getStep(),
         "Please enter a name for the media file configuration:",
         conf,
         this,
         false,
         this.getContext(),
         false
      )) {
         this.getContext().setModified(true);
         return true;
      } else {
         return false;
      }
   }

   protected InstallerConfigBase copyItem(InstallerConfigBase installerConfig) {
      return installerConfig.copy(true);
   }

   @Override
   protected String getElementName(int index) {
      return this.getMediaFiles().get(index).getName(false);
   }

   @Override
   protected boolean editElement(int index) {
      // Because the wizard works on a copy, cancelling it leaves the stored configuration
      // untouched.
      InstallerConfigBase config = this.getMediaFiles().get(index).copy(false);
      if (config.requiresMultiPlatformEdition() && !ConfigPaths.getInstance().isMultiPlatform()) {
         GuiSupport.showMessage(
            this.getStep(),
            "Multi-platform edition required",
            "This media type can only be edited in the Multi-Platform Edition of install4j.",
            1
         );
         return false;
      } else {
         this.showWizard(config);
         // Only a wizard that was not cancelled and reports a modification leads to replaceItem at
         // the same index, followed by a change event for that one row.
         if (!this.wizard.isCanceled() && this.wizard.isModified()) {
            this.getContext().getProject().getInstallers().replaceItem(index, this.wizard.getMediaSet());
            this.fireContentsChanged(this, index, index);
            return true;
         } else {
            return false;
         }
      }
   }

   @Override
   protected boolean addElement() {
      this.showWizard(null);
      if (!this.wizard.isCanceled()) {
         InstallerConfigBase conf = this.wizard.getMediaSet();
         // The new configuration's name is passed through getNewName before addNewItem stores it.
         conf.setName(this.getNewName(conf.getName(false)));
         this.addNewItem(conf);
      }

      return false;
   }

   @Override
   protected ConfigItemList<InstallerConfigBase> getItemList() {
      return this.getContext().getProject().getInstallers();
   }

   @NotNull
   @Override
   protected String getAddedDescription() {
      return "Added new media file";
   }

   @NotNull
   @Override
   protected String getRemovedDescription() {
      return "Removed media file";
   }

   @NotNull
   @Override
   protected String getCopiedDescription() {
      return "Created copy of media file";
   }

   @NotNull
   @Override
   protected String getDraggedDescription() {
      return "Dragged media file";
   }

   @NotNull
   @Override
   protected String getRenamedDescription() {
      return "Renamed media file";
   }

   @NotNull
   @Override
   protected String getEditedDescription(String elementName) {
      return "Edited media file \"" + elementName + "\"";
   }

   // the wizard is created once and reused for later edits
   private void showWizard(InstallerConfigBase npp) {
      // On the first call the frame is built inside createWithProgress with the given
      // configuration, which is null when adding. Later calls reuse the frame and only swap in the
      // new configuration.
      if (this.wizard == null) {
         this.wizard = createWithProgress(() -> {
            InstallerFrame newWizard = new InstallerFrame((MediaFilesStep)this.getStep());
            newWizard.setMediaSet(npp);
            return newWizard;
         }, "Initializing media file wizard ...");
      } else {
         this.wizard.setMediaSet(npp);
      }

      // The callers read isCanceled, isModified and getMediaSet from the frame right after this
      // returns.
      this.wizard.showFor(SwingUtilities.getWindowAncestor(this.getStep()));
   }

   public void closeWizard() {
      if (this.wizard != null) {
         this.wizard.shutdown();
      }
   }

   @Override
   protected BuildConfigBase copyItem(BuildConfigBase base) {
      return this.copyItem((InstallerConfigBase)base);
   }

   @Override
   public Object getElementAt(int index) {
      // Returns the same element as getMediaFileAt, with the same index rules.
      return this.getMediaFileAt(index);
   }
}
