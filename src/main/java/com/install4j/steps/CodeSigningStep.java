/*
 * Defines the top-level "Code Signing" step, which uses the code signing accent colour and a large
 * or small icon and has two substeps, Windows and then macOS. createComponents registers each
 * substep as a factory that receives the frame and a context, after the base class has created its
 * own components.
 */
package com.install4j.steps;

import com.welneria.internal.gui.AccentColors;
import com.install4j.gui.ProjectContext;
import com.install4j.codesigning.ui.MacCodeSigningStep;
import com.install4j.codesigning.ui.WindowsCodeSigningStep;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class CodeSigningStep extends AbstractStep {
    public static final String TITLE = "Code Signing";

    public CodeSigningStep(ProjectContext frame) {
        super(frame);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @NotNull
    @Override
    protected Color getColor() {
        return AccentColors.CODE_SIGNING;
    }

    @Override
    @NotNull
    protected String getIconName(boolean large) {
        return large ? "code_signing_large.svg" : "code_signing.svg";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        ProjectContext frame = getFrame();
        addSubStep(context -> new WindowsCodeSigningStep(frame, context));
        addSubStep(context -> new MacCodeSigningStep(frame, context));
    }

}
