/*
 * Defines the top-level "Files" step with its own concept id, accent colour and large or small
 * icon. Its createComponents, after the base class setup, registers four substeps in order:
 * distribution tree, results, file options and components. Each substep is passed as a factory
 * lambda that builds it from the shared frame and the context it is handed.
 */
package com.install4j.steps;

import com.welneria.internal.gui.AccentColors;
import com.install4j.gui.ProjectContext;
import com.install4j.files.steps.ComponentsStep;
import com.install4j.files.steps.DistributionTreeStep;
import com.install4j.files.steps.FileOptionsStep;
import com.install4j.files.steps.ResultsStep;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class FilesStep extends AbstractStep {
    public static final String TITLE = "Files";
    private static final String CONCEPT_ID = "install4j.concepts.files";

    public FilesStep(ProjectContext frame) {
        super(frame);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @NotNull
    @Override
    protected String getIconName(boolean large) {
        return large ? "files_large.svg" : "files.svg";
    }

    @NotNull
    @Override
    protected Color getColor() {
        return AccentColors.FILES;
    }

    @Override
    public String getConceptId() {
        return CONCEPT_ID;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        ProjectContext frame = getFrame();
        addSubStep(context -> new DistributionTreeStep(frame, context));
        addSubStep(context -> new ResultsStep(frame, context));
        addSubStep(context -> new FileOptionsStep(frame, context));
        addSubStep(context -> new ComponentsStep(frame, context));
    }
}
