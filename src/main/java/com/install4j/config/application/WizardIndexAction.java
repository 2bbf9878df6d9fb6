/*
 * Lists four ways to change the wizard index, each with a display label returned by toString, the
 * string stored in XML, and a numeric index from 1 to 4.
 */
package com.install4j.config.application;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

/**
 * Action that should be performed on the wizard index
 */
public enum WizardIndexAction implements XMLEnum {
    @XsdDoc("Wizard index sidebar is left unchanged.")
    UNCHANGED("Leave unchanged", "unchanged", 1),
    @XsdDoc("Start a new top-level wizard index entry; identified by `wizardIndexKey`.")
    NEW("Set a new wizard index", "new", 2),
    @XsdDoc("Activate a sub-step under an existing wizard index entry referenced by `wizardIndexKey`.")
    STEP("Activate another step", "step", 3),
    @XsdDoc("Remove the current wizard index entry from the sidebar.")
    REMOVE("Remove the current wizard index", "remove", 4);

    private final String label;
    private final String xmlValue;
    private final int index;

    WizardIndexAction(String label, String xmlValue, int index) {
        this.label = label;
        this.xmlValue = xmlValue;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public WizardIndexAction[] getValues() {
        // values() returns a new array on each call, so callers can change it without affecting
        // the enum.
        return values();
    }

    public String toString() {
        // Returns the label rather than the constant name, while XML storage uses getXMLValue.
        return label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
