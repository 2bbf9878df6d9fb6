/*
 * Path step holding a comment text; getText prefixes it with "Comment: " to set it apart from
 * other steps.
 */
package com.install4j.frontend.gui.tree.visit;

/**
 * The comment of the bean that follows on the path.
 */
public class CommentPathElement implements PathElement {
    private final String comment;

    public CommentPathElement(String comment) {
        this.comment = comment;
    }

    @Override
    public String getText() {
        return "Comment: " + comment;
    }
}
