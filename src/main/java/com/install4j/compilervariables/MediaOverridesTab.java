/*
 * Tab on the compiler variable page that shows a short explanation above a MediaOverrideTable of
 * overrides for each media file. The table is created in initComponents, so initComponents must
 * run before layoutComponents, refresh or stopEditing. refresh rebuilds the table rows and
 * stopEditing ends any open cell edit; CompilerVariablesPage calls both.
 */
package com.install4j.compilervariables;

import com.welneria.internal.gui.MultilineLabel;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.gui.views.components.configtree.ConfigPage;
import com.install4j.gui.views.components.configtree.ConfigTab;

import net.miginfocom.swing.MigLayout;

public class MediaOverridesTab extends ConfigTab<PlatformVariable, CompilerVariablesTree> {
    public static final String MEDIA_OVERRIDES_TITLE = "Media Overrides";

    private MediaOverrideTable overrideTable;

    public MediaOverridesTab(CompilerVariablesPage page) {
        super(page);
    }

    public CompilerVariablesPage getCompilerPage() {
        return (CompilerVariablesPage) super.getPage();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        overrideTable = new MediaOverrideTable(getCompilerPage(), getFrameContext(), this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // A single growing column with wrap stacks the label above the table, and pushy gives the
        // table the extra height.
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        add(new MultilineLabel("Compiler variables can be overridden for each media file, either on this tab or on the \"Customize project defaults->Compiler variables\" step of the media wizard.<p>Click on cells in the \"Variable value\" column to override variables.</p>"), "growx, wrap para");
        add(overrideTable, "grow, pushy");
    }

    @Override
    public void refresh() {
        overrideTable.refreshElements();
    }

    public void stopEditing() {
        overrideTable.stopEditing();
    }

    /**
     * Returns the typed compiler page as the generic page.
     */
    @Override
    public ConfigPage getPage() {
        return getCompilerPage();
    }
}
