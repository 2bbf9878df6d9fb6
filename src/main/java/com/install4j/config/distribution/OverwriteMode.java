/*
 * Enumerates six policies for replacing an existing destination file. Each constant carries an XML
 * string, a numeric index and a display label. getXMLValue supplies the string form, while
 * matchesXml instead accepts the index written as a decimal string. getXMLEnums returns every
 * constant in declaration order.
 */
package com.install4j.config.distribution;

import com.welneria.internal.util.XMLEnum;
import com.welneria.internal.util.XMLValueMatcher;
import com.welneria.xsdgen.api.XsdDoc;

import java.util.Objects;

public enum OverwriteMode implements XMLEnum, XMLValueMatcher {
    @XsdDoc("Existing destination file is never replaced.")
    NEVER("never", 0, "Never"),
    @XsdDoc("Existing destination file is always replaced.")
    ALWAYS("always", 1, "Always"),
    @XsdDoc("Replace files only when the source file is newer; older destination is skipped silently.")
    IF_NEWER("ifNewer", 2, "If newer"),
    @XsdDoc("Replace files when the source is newer; otherwise prompt the user.")
    IF_NEWER_OTHERWISE_ASK("ifNewerOtherwiseAsk", 3, "If newer otherwise ask"),
    @XsdDoc("Prompt the user when the destination wasn't installed by a previous run; silently keep otherwise.")
    ALWAYS_ASK_EXCEPT_FOR_UPDATE("alwaysAskExceptForUpdate", 4, "Always ask except for update"),
    @XsdDoc("Always prompt the user, even on update installations.")
    ALWAYS_ASK("alwaysAsk", 5, "Always ask");

    private final String xmlValue;
    private final int index;
    private final String toString;

    /**
     * The indices run 0 to 5 in declaration order, so each one equals the constant's ordinal.
     */
    OverwriteMode(String xmlValue, int index, String toString) {
        this.xmlValue = xmlValue;
        this.index = index;
        this.toString = toString;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public OverwriteMode[] getValues() {
        return values();
    }

    @Override
    public boolean matchesXml(String s) {
        // The check is against the index, not xmlValue. For example, "2" matches IF_NEWER but
        // "ifNewer" does not. A null s never matches, because Integer.toString never returns null.
        return Objects.equals(Integer.toString(index), s);
    }

    @Override
    public String toString() {
        return toString;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }

}
