/*
 * The components are created in initComponents and placed in layoutComponents, both called from
 * ConfigTab's constructor. They are bound through bindValues whenever the page selects a variable.
 * Each field gets this::markChanged, so its undo edits show this view again, together with the
 * project context.
 */
package com.install4j.gui.views.components.variablechooser.common;

import com.welneria.internal.gui.MultilineLabel;
import com.install4j.config.variable.Variable;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.gui.views.components.configtree.ConfigTab;
import com.install4j.gui.views.components.configtree.ConfigTree;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

/**
 * Tab that edits the name, description and sensitivity of a variable; subclasses add their rows
 * between the description and the sensitivity option.
 */
public abstract class VariableEditPanel<V extends Variable, T extends VariablesTree> extends ConfigTab<V, T> {
    /**
     * These fields have no initializers, so the values set from initComponents during the
     * superclass constructor are not reset afterwards.
     */
    private BoundTextField nameField;
    private BoundTextField descriptionField;
    private UndoableCheckBox sensitiveCheckBox;

    protected VariableEditPanel(VariablePage<V, T> page) {
        super(page);
    }

    protected abstract String getDescriptionText();

    protected abstract String getAdditionalInfoText();

    /**
     * MigLayout row constraints for the rows that addComponents adds.
     */
    protected abstract String getRowConstraints();

    protected abstract void addComponents();

    @NotNull
    protected abstract String getSensitiveText();

    @SuppressWarnings("unchecked")
    public V getVariable() {
        return ((VariablePage<V, T>)getPage()).getVariable();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        nameField = new BoundTextField(this::markChanged, getFrameContext());
        UndoableBindings.setSubject("Variable name", nameField);
        descriptionField = new BoundTextField(this::markChanged, getFrameContext());
        UndoableBindings.setSubject("Description", descriptionField);
        sensitiveCheckBox = new UndoableCheckBox(getSensitiveText(), this::markChanged, getFrameContext());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The grid has two columns, labels and growing fields. Its rows are the description, a
        // para gap, name, description, another para gap, the subclass rows and the sensitive
        // option. Each component from addComponents takes one cell unless it spans, so the rows it
        // fills must match getRowConstraints.
        setLayout(new MigLayout("wrap 2", "[][grow]", "[]para[][]para" + getRowConstraints() + "[]"));
        add(new MultilineLabel(getDescriptionText() + "<p>" + getAdditionalInfoText() + "</p>"), "spanx, growx");
        add(new JLabel(UndoableBindings.withColon("Variable name", nameField)));
        add(nameField, "growx");
        add(new JLabel(UndoableBindings.withColon("Description", descriptionField)));
        add(descriptionField, "growx");
        addComponents();
        add(sensitiveCheckBox, "spanx");
    }

    /**
     * Binds the components to the page's current variable.
     */
    public void bindValues() {
        // The variable is captured once, so the bindings keep writing to it until bindValues is
        // called again for the next one.
        V variable = getVariable();
        nameField.bind(() -> variable.getName(), name -> {
            variable.setName(name);
            // The tree shows the name, so its node is updated.
            ConfigTree tree = getController().getTreeComponent();
            tree.getConfigModel().nodeChanged(tree.getSelectedNode());
        });
        descriptionField.bind(variable::getDescription, variable::setDescription);
        // The sensitive option is stored as the variable's hidden flag.
        sensitiveCheckBox.bind(variable::isHidden, variable::setHidden);
    }
}
