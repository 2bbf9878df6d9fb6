/*
 * Provides a form that only shows wrapped text and has no input. Loading, saving and clearing do
 * nothing, and isInputValid always returns true, so OK is never blocked for this type. The text
 * comes from getLabelText, which subclasses can override using the dialog. With the no-argument
 * constructor the stored text is null.
 */
package com.install4j.editor.model;

import com.welneria.internal.gui.MultilineLabel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

import com.install4j.dsl.annotations.ConfigSection;

public abstract class SimplePanel extends FormPanel {

    private String text;

    protected SimplePanel() {
    }

    protected SimplePanel(String text) {
        this.text = text;
    }

    protected String getLabelText(EntryTypeDialog dialog) {
        return text;
    }

    @Override
    public void initPanel(@NotNull EntryTypeDialog dialog) {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));

        // grow with w 100 lets long text wrap to the panel width.
        add(new MultilineLabel(getLabelText(dialog)), "grow, w 100");
    }

    @Override
    public void loadValue(@NotNull ConfigSection configSection) {
    }

    @Override
    public void saveValue(@NotNull ConfigSection configSection) {
    }

    @Override
    public void clearValue() {
    }

    @Override
    public boolean isInputValid() {
        return true;
    }

}
