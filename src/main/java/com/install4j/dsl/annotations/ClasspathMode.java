/*
 * Lists the two classpath modes a launcher can use: regular, or with the classpath jars bundled
 * into the executable. Each constant carries three values: a display name returned by toString,
 * the string written to XML through getXMLValue, and a legacy integer id from getIntId.
 * getXMLEnums passes every constant to the XML enum mapping through getAllValues.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.util.LegacyXmlIntIdEnum;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdDocs;

public enum ClasspathMode implements LegacyXmlIntIdEnum, XMLEnum {
    NONE("Regular mode", "none", 1),
    /**
     * The annotation attaches a separate schema description for each product and does not change
     * the constant's runtime values.
     */
    @XsdDocs({@XsdDoc(value = "JAR-in-EXE mode: classpath jars are bundled inside the executable " +
            "and extracted to a temp dir at runtime. → doc/wizard.md (Project types)", product = "exe4j"),
              @XsdDoc(value = "JAR-in-EXE mode: This is an exe4j feature nd does not apply to install4j.",
                      product = "install4j")})
      EMBED("\"JAR in EXE\" mode", "embed", 2);

    private final String displayName;
    private final String xmlValue;
    private final int intId;

    ClasspathMode(String displayName, String xmlValue, int intId) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.intId = intId;
    }

    @Override
    public int getIntId() {
        return intId;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * values() builds a fresh array on each call, so a caller can change the result without
     * affecting the enum.
     */
    public ClasspathMode[] getAllValues() {
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAllValues();
    }

}
