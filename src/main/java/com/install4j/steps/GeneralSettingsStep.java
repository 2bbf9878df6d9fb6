/*
 * Defines the top-level "General Settings" step, with its colour and a large or small icon.
 * createComponents registers seven substeps in order: application info, JRE bundles, languages,
 * media file options, compiler variables, merged projects and project options, each as a factory
 * taking the frame and a context.
 */
package com.install4j.steps;

import com.welneria.internal.gui.AccentColors;
import com.install4j.gui.ProjectContext;
import com.install4j.searchsequence2.ApplicationInfoStep;
import com.install4j.searchsequence2.CompilerVariablesStep;
import com.install4j.searchsequence2.LanguagesStep;
import com.install4j.searchsequence2.MediaFileOptionsStep;
import com.install4j.searchsequence2.MergedProjectsStep;
import com.install4j.searchsequence2.ProjectOptionsStep;
import com.install4j.jdk.ui.JreBundlesPanel;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class GeneralSettingsStep extends AbstractStep {
    public static final String TITLE = "General Settings";

    /**
     * Despite its name, the result comes from getStepPath with this step's title and the given
     * key; other code can use it to refer to a substep under "General Settings".
     */
    @NotNull
    public static String getLocalized(@NotNull String key) {
        return getStepPath(TITLE, key);
    }

    public GeneralSettingsStep(ProjectContext frame) {
        super(frame);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @NotNull
    @Override
    protected String getIconName(boolean large) {
        return large ? "general_large.svg" : "general.svg";
    }

    @NotNull
    @Override
    protected Color getColor() {
        return AccentColors.GENERAL;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        ProjectContext frame = getFrame();
        addSubStep(context -> new ApplicationInfoStep(frame, context));
        addSubStep(context -> new JreBundlesPanel(frame, context));
        addSubStep(context -> new LanguagesStep(frame, context));
        addSubStep(context -> new MediaFileOptionsStep(frame, context));
        addSubStep(context -> new CompilerVariablesStep(frame, context));
        addSubStep(context -> new MergedProjectsStep(frame, context));
        addSubStep(context -> new ProjectOptionsStep(frame, context));
    }
}
