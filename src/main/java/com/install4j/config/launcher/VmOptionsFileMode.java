/*
 * Lists the three ways a .vmoptions file can be produced, pairing each with a user-facing label
 * returned by toString and an XML value used for persistence.
 */
package com.install4j.config.launcher;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum VmOptionsFileMode implements XMLEnum {

    /**
     * Unlike the other two constants, this one carries no XsdDoc text.
     */
    NONE("Do not generate a vmoptions file", "none"),

    @XsdDoc("Ship a vmoptions template alongside the launcher with explanatory comments for the user.")
    TEMPLATE("Copy template file with explanations for user", "template"),

    @XsdDoc("Ship a vmoptions file with the literal content from `<vmOptionsFileContent>`.")
    CONTENT("Generate with the following contents:", "content");

    private final String text;
    private final String xml;

    VmOptionsFileMode(String text, String xml) {
        this.text = text;
        this.xml = xml;
    }

    @Override
    public String getXMLValue() {
        return xml;
    }

    /**
     * Returns every constant; getXMLEnums hands this array to the XML layer.
     */
    public VmOptionsFileMode[] getAll() {
        return values();
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAll();
    }

}
