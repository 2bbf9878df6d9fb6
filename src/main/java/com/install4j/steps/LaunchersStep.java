/*
 * Fills in the generic ItemSelector for launchers: a fixed title, color, icon, concept id,
 * description and item type name, plus the list model and row renderer it draws with. The default
 * index for a new launcher is the end of the current list. Calling onNavigate with false resets
 * the wizard held by the list model.
 */
package com.install4j.steps;

import com.welneria.internal.gui.AccentColors;
import com.install4j.config.ProjectConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.common.items.ItemListModel;
import com.install4j.gui.steps.common.items.ItemListRenderer;
import com.install4j.gui.steps.common.items.ItemSelector;
import com.install4j.ide.steps.launchers.LauncherListModel;
import com.install4j.ide.steps.launchers.LauncherListRenderer;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Launchers list step built on ItemSelector. Its list model and renderer are the launcher-specific
 * ones created below.
 */
public class LaunchersStep extends ItemSelector<Launcher2> {
    public static final String TITLE = "Launchers";
    private static final String CONCEPT_ID = "install4j.concepts.launchers";

    public LaunchersStep(ProjectContext frame) {
        super(frame);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    @NotNull
    protected Color getColor() {
        return AccentColors.LAUNCHERS;
    }

    @Override
    @NotNull
    protected String getIconName(boolean large) {
        // The large flag picks the variant. For example, true gives "launcher_large.svg".
        return large ? "launcher_large.svg" : "launcher.svg";
    }

    @Override
    public String getConceptId() {
        return CONCEPT_ID;
    }

    @Override  public String getDescription() {
        return "In this step, you can configure one or more executables to launch your application. Use drag and drop to reorder your launchers in the list.";
    }

    @Override  protected String getItemTypeName() {
        return "launcher";
    }

    @Override
    protected ItemListModel<Launcher2> createEditorPanel() {
        return new LauncherListModel(this);
    }

    @Override
    protected ItemListRenderer createRowRenderer() {
        return new LauncherListRenderer(this);
    }

    @Override
    protected int getDefaultIndex(ProjectConfig config) {
        // Returns the current launcher count, which is one past the last index. For example, with
        // 3 launchers the default is 3, and with none it is 0.
        return config.getLaunchers().getItems().size();
    }

    @Override
    protected void onNavigate(boolean b) {
        super.onNavigate(b);
        if (!b) {
            ((LauncherListModel) getListModel()).resetWizard();
        }
    }
}
