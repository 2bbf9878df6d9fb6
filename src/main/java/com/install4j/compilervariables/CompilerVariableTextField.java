/*
 * Sets up variable insertion for a Swing text field so that it offers only compiler variables. It
 * also turns on the actions that insert file paths and directory paths.
 */
package com.install4j.compilervariables;

import com.install4j.config.variable.VariableKind;
import com.install4j.gui.views.components.FrameProvider;
import com.install4j.gui.views.components.VariableInsertionSupport;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.JTextField;

public class CompilerVariableTextField extends VariableInsertionSupport {
    /**
     * One shared read-only set holding only the COMPILER kind. Every call returns this same set,
     * so callers cannot change it.
     */
    private static final Set<VariableKind> SUPPORTED_VARIABLE_TYPES = Collections.unmodifiableSet(EnumSet.of(VariableKind.COMPILER));

    public CompilerVariableTextField(JTextField textField, FrameProvider owner) {
        super(textField, owner);
    }

    @Override
    public Set<VariableKind> getSupportedVariableTypes() {
        return SUPPORTED_VARIABLE_TYPES;
    }

    /**
     * Hint shown when multi-line input is attempted.
     */
    @Override
    protected String getMultiLineHint() {
        return "Compiler variable values can only contain line breaks by using ${compiler:sys.newLine} or by including the contents of files.";
    }

    @Override
    public boolean isInsertFilePathAction() {
        return true;
    }

    @Override
    public boolean isInsertDirectoryPathAction() {
        return true;
    }
}
