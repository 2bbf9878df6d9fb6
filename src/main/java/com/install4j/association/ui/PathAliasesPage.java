/*
 * Fills the hooks of the inherited list page. The offered items are the project's launchers that
 * the current media set does not exclude. The current selection is the media's stored path alias
 * IDs. Title, description and column text complete the page.
 */
package com.install4j.association.ui;

import com.install4j.config.ConfigItem;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.ui.media.wizard.base.list.ListOptionsPage;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Offers the project's launchers as checkable items. The checked IDs become MSIX app execution
 * aliases.
 */
public class PathAliasesPage extends ListOptionsPage<ConfigItem> {

    public static final String TITLE = "Applications on PATH";

    private static final String PAGE_ID = PathAliasesPage.class.getName();

    public PathAliasesPage(InstallerFrame ifw) {
        super(ifw, PAGE_ID);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "Configure PATH aliases";
    }

    /**
     * The filter runs on every call, so the offered list follows the exclusions at that moment.
     * For example, with launchers a, b and c and with b excluded, only a and c are offered.
     */
    @Override
    protected List<ConfigItem> getAvailableItems() {
        // Excluded launchers are never offered as aliases.
        return getFrame().getProject().getLaunchers().getItems().stream().filter(item -> !getFrame().getMediaSet().getExcludedLaunchers().contains(item.getId())).collect(Collectors.toList());
    }

    @Override
    protected List<String> getSelectedIds() {
        // Only valid for MSIX media; any other media type fails this cast.
        MsixMedia media = (MsixMedia) getFrame().getMediaSet();
        return media.getPathAliases();
    }

    @Override
    protected String getListDescription() {
        return "Checked launchers are registered as <b>app execution aliases</b> in the MSIX manifest. " +
                "Users can then invoke them by name from the command line or the Run dialog. " +
                "The aliases are scoped to this package and are removed together with it.";
    }

    /**
     * Header text for the column of checkboxes in the inherited list.
     */
    @Override
    protected String getCheckColumnName() {
        return "Added to PATH";
    }
}
