/*
 * Lists the three ways a media set can obtain its JRE. Each constant carries a label returned by
 * toString, an XML value, and an HTML-formatted description for the UI. NONE has no description,
 * so getDescription returns null for it, and callers must handle that case.
 */
package com.install4j.config.jre;

import com.welneria.internal.annotations.Nullable;
import com.welneria.internal.util.DescriptionProvider;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum JreBundleSource implements XMLEnum, DescriptionProvider {
    GENERATED("Generate a JRE bundle", "generated", "A JRE bundle will be created according to the JDK provider configuration on the \"General Settings->JRE Bundles\" step.<p>Below, you can add additional modules from the JDK or from JMOD files.</p>"),
    @XsdDoc("Use a JRE bundle built earlier with `bin/createbundle`; install4j embeds it as-is.")
    PRE_CREATED("Use a pre-created JRE bundle", "preCreated", "Use the JRE bundle creation wizard or the command line tool <tt>bin/createbundle</tt> to create JRE bundles from installed JREs or JDKs."),
    NONE("Do not bundle a JRE", "none", null);

    private final String label;
    private final String xmlValue;
    @Nullable
    private final String description;

    /**
     * The constructor only stores the three values; declaration order sets the order that
     * getValues and getXMLEnums return.
     */
    private JreBundleSource(String label, String xmlValue, @Nullable String description) {
        this.label = label;
        this.xmlValue = xmlValue;
        this.description = description;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public JreBundleSource[] getValues() {
        return values();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
