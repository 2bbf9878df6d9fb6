/*
 * Holds the name, description and category of a variable, all fixed at construction. The
 * two-argument constructor uses "" as the category.
 */
package com.install4j.config.variable;

import com.welneria.internal.text.HtmlContent;

public class VariableDescriptor implements VariableInfo {
    private String name;
    @HtmlContent
    private String description;
    private String category;

    /**
     * Passes "" as the category, so getCategory never returns null when this constructor is used.
     */
    public VariableDescriptor(String name, @HtmlContent String description) {
        this(name, description, "");
    }

    public VariableDescriptor(String name, @HtmlContent String description, String category) {
        this.name = name;
        this.description = description;
        this.category = category;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCategory() {
        return category;
    }
}
