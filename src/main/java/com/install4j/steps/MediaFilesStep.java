/*
 * Defines the Media step of the wizard as an item selector over installer configs, with its own
 * title, accent color, icons, concept id and description. The step builds a MediaFileListModel as
 * its list model and a GuiTheme as its row renderer, and the list starts at index 0. When the user
 * navigates away from the step, it also closes any wizard that the list model has open.
 */
package com.install4j.steps;

import com.welneria.internal.gui.AccentColors;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.common.items.ItemListModel;
import com.install4j.gui.steps.common.items.ItemListRenderer;
import com.install4j.gui.steps.common.items.ItemSelector;
import com.install4j.gui.steps.media.GuiTheme;
import com.install4j.gui.steps.media.MediaFileListModel;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class MediaFilesStep extends ItemSelector<InstallerConfigBase> {

    public static final String MEDIA_TITLE = "Media";
    /**
     * Returned by getConceptId as this step's concept identifier.
     */
    private static final String MEDIA_CONCEPT_KEY = "install4j.concepts.mediaFiles";

    public MediaFilesStep(ProjectContext frame) {
        super(frame);
    }

    @Override
    public String getTitle() {
        return MEDIA_TITLE;
    }

    @NotNull
    @Override
    protected Color getColor() {
        return AccentColors.MEDIA;
    }

    @NotNull
    @Override
    protected String getIconName(boolean largeIcon) {
        // Picks the large or small SVG icon by the requested size.
        return largeIcon ? "media_large.svg" : "media.svg";
    }

    @Override
    public String getConceptId() {
        return MEDIA_CONCEPT_KEY;
    }

    @Override
    public String getDescription() {
        return "In this step, you can configure media files for various platforms to distribute your application. " +
                "Use drag and drop to reorder your media files in the list.";
    }

    @Override
    protected String getItemName() {
        return "media file";
    }

    @Override
    protected ItemListModel<InstallerConfigBase> createEditorPanel() {
        return new MediaFileListModel(this);
    }

    @Override
    protected ItemListRenderer createRowRenderer() {
        return new GuiTheme(this);
    }

    /**
     * Always preselects the first media file, whatever the project config holds.
     */
    @Override
    protected int getDefaultIndex(ProjectConfig projectConfig) {
        return 0;
    }

    @Override
    protected void onNavigate(boolean navigateAway) {
        super.onNavigate(navigateAway);
        // Leaving the step closes any wizard the editor panel has open. The cast relies on
        // createEditorPanel always returning a MediaFileListModel.
        if (navigateAway) {
            ((MediaFileListModel)getListModel()).closeWizard();
        }
    }
}
