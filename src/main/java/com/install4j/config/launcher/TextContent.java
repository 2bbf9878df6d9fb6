/*
 * Holds a single block of text stored as the element's own text content, with a resolving getter
 * and a view converted by TextUtil. setText and reset notify property listeners, while readExtras
 * and copyFrom assign the field directly without firing events.
 */
package com.install4j.config.launcher;

import com.welneria.internal.util.TextUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType(textContent = true)
public class TextContent extends ConfigSection implements Cloneable {
	private static final String CONTENT_TAG = "content";

    public static final String EMPTY = "";


    private String text = EMPTY;

    public TextContent(ProjectFile config) {
        super(config);
    }

    public String getText(boolean resolveVariables) {
        return resolvePath(text, resolveVariables);
    }

    public void setText(String text) {
        // The event fires before assignment, so listeners run while the field still holds the old
        // value.
        firePropertyChange(CONTENT_TAG, this.text, text);
        this.text = text;
    }

    @Override
    public void reset() {
        setText(EMPTY);
    }

    @Override
    public void writeExtras(Element e) {
        e.setText(text);
    }

    @Override
    public void readExtras(Element element) {
        text = element.getText();
    }

    public String getTextValue() {
        return TextUtil.convert(text);
    }

    public void copyFrom(TextContent other) {
        text = other.text;
    }

    /**
     * A shallow clone in which the text string is shared. The CloneNotSupportedException cannot
     * arise for this Cloneable class and is rethrown unchecked.
     */
    protected TextContent copy() {
        try {
            return (TextContent) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Routes the standard clone call through copy, so both give the same shallow result.
        return copy();
    }

}
