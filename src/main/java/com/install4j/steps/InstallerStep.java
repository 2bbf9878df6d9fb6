/*
 * Gives the top-level Installer step its fixed title, accent color and icon, and registers three
 * sub-steps when its components are created. Its onNavigate resets ScreenEditorSupport each time
 * it is called with false.
 */
package com.install4j.steps;

import com.welneria.internal.gui.AccentColors;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.installer.InstallerOptionsStep;
import com.install4j.gui.steps.installer.CustomCodeStep;
import com.install4j.gui.steps.installer.editor.ScreenEditorSupport;
import com.install4j.gui.steps.installer.flow.ScreenFlowStep;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Top-level Installer step holding the screen flow, installer options and installer resources
 * sub-steps.
 */
public class InstallerStep extends AbstractStep {
    public static final String TITLE = "Installer";

    @NotNull
    public static String getLocalized(@NotNull String key) {
        // Delegates to getStepPath, with TITLE as the first argument and the key as the second.
        return getStepPath(TITLE, key);
    }

    public InstallerStep(ProjectContext frame) {
        super(frame);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @NotNull
    @Override
    protected Color getColor() {
        return AccentColors.INSTALLER;
    }

    @Override
    @NotNull
    protected String getIconName(boolean large) {
        // The large flag picks the variant. For example, true gives "installer_large.svg" and
        // false gives "installer.svg".
        return large ? "installer_large.svg" : "installer.svg";
    }

    @Override
    protected void onNavigate(boolean b) {
        super.onNavigate(b);
        // Runs only when b is false. BuildStep's override of this method treats false as arriving
        // at the step.
        if (!b) {
            ScreenEditorSupport.reset();
        }
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        ProjectContext frame = getFrame();
        // Each sub-step is added as a factory that receives a context, not as a ready instance.
        // The sub-steps are added in the order screen flow, options, custom code.
        addSubStep(context -> new ScreenFlowStep(frame, context));
        addSubStep(context -> new InstallerOptionsStep(frame, context));
        addSubStep(context -> new CustomCodeStep(frame, context));
    }
}
