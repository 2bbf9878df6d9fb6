/*
 * Holds the replacement text for one built-in launcher message, keyed by message id, and stores it
 * as the id and text attributes of a message element. It also serves as a key-value pair, with the
 * key mapped to the message id and the value to the text.
 */
package com.install4j.b.b.classpath;

import com.welneria.internal.gui.keyvalue.KeyValuePair;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

/**
 * One language-specific override for a built-in launcher message, stored
 * as an id and a text attribute.
 */
@XsdComplexType
public class MessageOverride extends ConfigSection implements KeyValuePair {
    @XsdElementName
    @XsdDoc(
            value = "One language-specific message override. "
                    + "\u2192 doc/wizard.md (Messages)",
            product = "exe4j"
    )
    public static final String MESSAGE = "message";
    @XsdDoc(
            value = "Identifier of the built-in message being overridden "
                    + "(e.g. \"NoJavaFound\").",
            product = "exe4j"
    )
    public static final String ID = "id";
    public static final String TEXT = "text";
    /**
     * Both start empty, so a new override has no id and no text until they are set or read.
     */
    private String messageId = "";
    private String messageText = "";

    public MessageOverride(ProjectFile projectFile) {
        super(projectFile);
    }

    @Override
    public String getKey() {
        return this.getMessageId();
    }

    @Override
    public void setKey(String key) {
        // Goes through setMessageId, so editing the key also fires the "id" change event.
        this.setMessageId(key);
    }

    @Override
    public String getValue() {
        return this.getMessageText();
    }

    /**
     * Routes through setMessageText, so the KeyValuePair value and getMessageText share one
     * field and fire the same "text" change event.
     */
    @Override
    public void setValue(String value) {
        this.setMessageText(value);
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.firePropertyChange("id", this.messageId, messageId);
        this.messageId = messageId;
    }

    public String getMessageText() {
        return this.messageText;
    }

    public void setMessageText(String messageText) {
        this.firePropertyChange("text", this.messageText, messageText);
        this.messageText = messageText;
    }

    @Override
    public void write(Element parent) {
        Element element = new Element("message");
        this.setAttribute(element, "id", this.messageId);
        this.setAttribute(element, "text", this.messageText);
        // Each override adds its own message element, which is the child tag name MessageSet uses.
        parent.addContent(element);
    }

    @Override
    public void read(Element element) {
        // The current values are passed as fallbacks for the id and text attributes.
        this.messageId = this.readAttribute(element, "id", this.messageId);
        this.messageText = this.readAttribute(element, "text", this.messageText);
    }
}
