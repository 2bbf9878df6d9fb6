/*
 * A base cell renderer for item lists that appear both in steps and in reports. The step field
 * alone decides whether IDs are shown: without a step, the suffix is always empty.
 */
package com.install4j.gui.steps.common.items;

import com.install4j.config.CustomizableConfigItem;
import com.install4j.steps.AbstractStep;
import com.jidesoft.list.StyledListCellRenderer;

import javax.swing.BorderFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the items of a step's list, such as launchers and media files, as styled labels with
 * a large icon. Subclasses set text and icon in customizeStyledLabel and end with finishRendering.
 */
public class ItemListRenderer extends StyledListCellRenderer {
    @Nullable
    private final AbstractStep step;

    /**
     * @param step the step that shows the list, or null when rendering for a report
     */
    public ItemListRenderer(@Nullable AbstractStep step) {
        this.step = step;
    }

    /**
     * The styled text after an item's name: its ID in gray, in the list of a step only.
     */
    protected String getItemSuffix(Object value) {
        // Only configurable items have a displayed ID. Other values, and rendering without a step,
        // get an empty suffix, so the name stands alone.
        if (step != null && value instanceof CustomizableConfigItem item) {
            return " {[ID " + item.getDisplayedId() + "]:f:gray}";
        }
        return "";
    }

    /**
     * Gives the row its padding, after text and icon are set.
     */
    protected void finishRendering() {
        // Sets 3 pixels of padding on every side and an 8 pixel gap between icon and text.
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        setIconTextGap(8);
    }
}
