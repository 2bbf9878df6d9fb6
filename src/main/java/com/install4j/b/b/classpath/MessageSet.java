/*
 * A list of message overrides that ItemList stores under a messageSet element, with one message
 * child per item. createItem delegates to createMessageOverride, a protected hook that subclasses
 * can override to supply their own override type.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.settings.ItemList;

/**
 * Set of {@link MessageOverride}s that customize built-in launcher
 * messages per language.
 */
@XsdComplexType
public class MessageSet extends ItemList {
    @XsdElementName
    @XsdDoc(
            value = "Per-language overrides for built-in launcher messages "
                    + "(no JRE found, error dialogs, etc.). "
                    + "\u2192 doc/wizard.md (Messages)",
            product = "exe4j"
    )
    public static final String MESSAGE_SET = "messageSet";

    public MessageSet(ProjectFile projectFile) {
        super(projectFile);
    }

    @Override
    protected String getTagName() {
        return "messageSet";
    }

    @Override
    protected String getChildTagName() {
        // Has to match the element name that MessageOverride.write creates, which is "message".
        return "message";
    }

    protected MessageOverride createMessageOverride() {
        return new MessageOverride(this.getConfig());
    }

    @Override
    protected ConfigSection createItem() {
        return this.createMessageOverride();
    }
}
