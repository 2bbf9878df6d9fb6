/*
 * Text field for VM parameters that restricts insertable variables to four kinds: compiler,
 * installer runtime, launcher runtime and runtime environment. Its help text says that all
 * parameters go on a single line, that the text area only wraps visually and that quoting must be
 * added by hand.
 */
package com.install4j.ide.steps.launchers;

import com.install4j.config.variable.VariableKind;
import com.install4j.ide.steps.common.VariableContext;
import com.install4j.ide.steps.common.VariableTextField;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.JTextField;

public class VmParametersField extends VariableTextField {
  private static final Set<VariableKind> SUPPORTED_VARIABLE_TYPES;

  static {
    // Built once as an EnumSet and wrapped unmodifiable, so every field returns the same set and
    // callers cannot change it.
    Set<VariableKind> set = EnumSet.of(VariableKind.COMPILER, VariableKind.INSTALLER_RUNTIME,
            VariableKind.LAUNCHER_RUNTIME, VariableKind.RUNTIME_ENVIRONMENT);
    SUPPORTED_VARIABLE_TYPES = Collections.unmodifiableSet(set);
  }

  public VmParametersField(JTextField textField, VariableContext variableContext) {
    super(textField, variableContext);
  }

  @Override
  public Set<VariableKind> getSupportedVariableTypes() {
    return SUPPORTED_VARIABLE_TYPES;
  }

  @Override
  protected String getHelpText() {
    return "VM parameters are specified in a single line, not one VM parameter per line.\n" +
            "The text area breaks the line on word boundaries.\n\n" +
            "Quoting of single parameters must be added explicitly where required.";
  }
}
