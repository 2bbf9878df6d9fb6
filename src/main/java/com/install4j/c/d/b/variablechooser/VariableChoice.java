/*
 * Collects the candidate variables of one kind into a sorted map, then asks the user for one name
 * by a list dialog or, for runtime kinds, a text input. The chosen name is trimmed and paired with
 * its value from the map in a VariableDescriptor. A cancel or a blank name gives null.
 */
package com.install4j.c.d.b.variablechooser;

import com.welneria.internal.gui.InputDialogBuilder;
import com.welneria.internal.gui.ListSelectionDialog;
import com.install4j.config.ProjectConfig;
import com.install4j.config.VariableContext;
import com.install4j.config.variable.VariableDescriptor;
import com.install4j.config.variable.VariableInfo;
import com.install4j.config.variable.VariableKind;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * A pending choice of one variable of a kind. Compiler variables, I18N messages and environment
 * variables are picked from a list; the names of runtime variables are typed in.
 */
public class VariableChoice {
    private static final String SYSTEM_PREFIX = "sys.";

    private final Window owner;
    private final VariableKind kind;
    private final ProjectConfig project;

    public VariableChoice(Window owner, VariableKind kind, ProjectConfig project) {
        this.owner = owner;
        this.kind = kind;
        this.project = project;
    }

    /**
     * Shows the dialog; with hide set, the predefined "sys." variables are left out. Returns null
     * when the dialog is canceled.
     */
    @Nullable
    public VariableInfo hideSystemVariables(boolean hide) {
        // Collected for every kind because the map also supplies the descriptor's value; for
        // runtime kinds it stays empty, so their value is always empty.
        Map<String, String> variables = collectVariables();
        String name;
        if (kind == VariableKind.INSTALLER_RUNTIME || kind == VariableKind.LAUNCHER_RUNTIME) {
            name = new InputDialogBuilder(owner).title(kind.getInsertLabel()).label("Variable name:").initialValue("").show();
        } else {
            List<String> names = new ArrayList<>();
            for (String variableName : variables.keySet()) {
                // The hide flag filters only the list kinds; typed runtime names are never checked
                // against the prefix.
                if (!hide || !variableName.startsWith(SYSTEM_PREFIX)) {
                    names.add(variableName);
                }
            }
            ListSelectionDialog<String> dialog = new ListSelectionDialog<>(owner, names, kind.getInsertLabel(), "Choose a " + kind.getNoun() + ":", 400, 400);
            dialog.setVisible(true);
            dialog.dispose();
            // The selection is read after dispose, and a cancelled dialog counts as no choice.
            name = dialog.isCanceled() ? null : dialog.getSelectedItem();
        }
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return new VariableDescriptor(name.trim(), variables.getOrDefault(name, ""));
    }

    private Map<String, String> collectVariables() {
        // A TreeMap sorts the names shown in the list and keeps one entry per name.
        Map<String, String> variables = new TreeMap<>();
        switch (kind) {
            case COMPILER -> {
                for (String name : VariableContext.SYSTEM_VARIABLE_NAMES) {
                    variables.put(name, "");
                }
                // Project values are put after the system names, so a project variable with a
                // system name replaces its empty placeholder value.
                variables.putAll(project.getVariables().getVariableValues(false));
            }
            case I18N -> {
                ResourceBundle bundle = project.getTemplates().getLanguageSettings().getLanguages().getResourceBundle();
                for (String key : bundle.keySet()) {
                    variables.put(key, bundle.getString(key));
                }
            }
            // The environment of the process running this code.
            case RUNTIME_ENVIRONMENT -> variables.putAll(System.getenv());
            default -> {
            }
        }
        return variables;
    }
}
