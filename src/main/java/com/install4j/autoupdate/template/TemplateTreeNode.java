/*
 * Tree node wrapping a TemplateEntry: the entry's name is the user object, while getValue and
 * getDescription return the entry itself and its description.
 */
package com.install4j.autoupdate.template;

import com.welneria.internal.gui.tree.SelectionNode;

import org.jetbrains.annotations.NotNull;

public class TemplateTreeNode extends SelectionNode {

    private TemplateEntry entry;

    public TemplateTreeNode(TemplateEntry entry) {
        this.setUserObject(entry.getName());
        this.entry = entry;
    }

    public TemplateEntry getEntry() {
        return entry;
    }

    @Override
    @NotNull
    public String getDescription() {
        return this.entry.getDescription();
    }

    @Override
    public Object getValue() {
        return getEntry();
    }
}
