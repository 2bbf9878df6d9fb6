/*
 * Describes a variable by name, description and category, together with a Java type and a set of
 * flags, given through chainable setters. The type defaults to String and the flags start as null.
 */
package com.install4j.config.variable;

import com.welneria.internal.text.HtmlContent;

import java.util.EnumSet;

public class VariableDefinition extends VariableDescriptor implements TypedInfo {
    private Class type = String.class;
    /**
     * Stays null until setFlags is called, so getFlags can return null.
     */
    private EnumSet<VariableFlag> flags;

    public VariableDefinition(String name, @HtmlContent String description, String category) {
        super(name, description, category);
    }

    public VariableDefinition(String name) {
        this(name, "", "");
    }

    @Override
    public Class getType() {
        return type;
    }

    /**
     * Returns this so calls can be chained, as in new
     * VariableDefinition(name).setType(Integer.class).
     */
    public VariableDefinition setType(Class type) {
        this.type = type;
        return this;
    }

    @Override
    public EnumSet<VariableFlag> getFlags() {
        return flags;
    }

    public VariableDefinition setFlags(EnumSet<VariableFlag> flags) {
        this.flags = flags;
        return this;
    }
}
