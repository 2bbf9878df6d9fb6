/*
 * Adds a failOnError flag, true by default, to a path entry and stores it on the same element as
 * location through PathEntry's writeExtras and readExtras hooks.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.dsl.annotations.ProjectFile;

import org.jdom2.Element;

@XsdComplexType
public abstract class FailOnErrorEntry extends PathEntry implements FailOnErrorToggle {
    @XsdDoc("When true, the launcher aborts if this entry can't be found at runtime. When false, missing entries are silently skipped.")
    public static final String failOnErrorAttr = "failOnError";
    private static final boolean failOnErrorDefault = true;
    private boolean failOnError = failOnErrorDefault;

    public FailOnErrorEntry(ProjectFile config, String tagName) {
        super(config, tagName);
    }

    @Override
    public boolean isFailOnError() {
        return failOnError;
    }

    @Override
    public void setFailOnError(boolean failOnError) {
        // Listeners get old and new values; the event fires before the field is assigned.
        firePropertyChange(failOnErrorAttr, this.failOnError, failOnError);
        this.failOnError = failOnError;
    }

    @Override
    protected void writeExtras(Element e) {
        writeBoolean(e, failOnErrorAttr, failOnError, failOnErrorDefault);
    }

    @Override
    protected void readExtras(Element e) {
        // A missing attribute keeps the current value, so a fresh entry reads as true.
        failOnError = readBoolean(e, failOnErrorAttr, failOnError);
    }
}
