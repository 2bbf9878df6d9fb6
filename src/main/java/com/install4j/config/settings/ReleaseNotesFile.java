/*
 * A path entry for a release-notes file, tagged with a language id. The language id is stored as
 * one more attribute beside the inherited path data and is written and read after the superclass
 * extras. relocatePaths re-resolves the stored location against two directories, and equals adds
 * the language id to the inherited comparison.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.ProjectConfig;

import java.io.File;

import org.jdom2.Element;

@XsdComplexType
public class ReleaseNotesFile extends com.install4j.b.b.classpath.PathEntry {
    @XsdElementName
    @XsdDoc("Per-language release-notes file referenced by the auto-update descriptor. → doc/concepts/autoUpdate.md")
    public static final String ELEMENT_NAME = "file";

    @XsdDoc("ISO language code (e.g. 'en', 'de') selecting which translation this comment file applies to.")
    private static final String LANGUAGE_ID_KEY = "languageId";

    private static final String DEFAULT_LANGUAGE_ID = "";

    private String languageId = DEFAULT_LANGUAGE_ID;

    public ReleaseNotesFile(com.install4j.dsl.annotations.ProjectFile pf) {
        super(pf, ELEMENT_NAME);
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLanguageId(String languageId) {
        // The event fires before the field changes, so listeners see the old value still stored.
        firePropertyChange(LANGUAGE_ID_KEY, this.languageId, languageId);
        this.languageId = languageId;
    }

    @Override
    protected void writeExtras(Element e) {
        // Superclass attributes are written first, and readExtras reads them back in the same
        // order.
        super.writeExtras(e);
        writeAttribute(e, LANGUAGE_ID_KEY, languageId, DEFAULT_LANGUAGE_ID);
    }

    @Override
    protected void readExtras(Element e) {
        super.readExtras(e);
        languageId = readString(e, LANGUAGE_ID_KEY, languageId);
    }

    public void relocatePaths(File curDir, File extDir) {
        // resolveLocation(false) fetches the location, ProjectConfig.resolveReference resolves it
        // with curDir and extDir, and setLocation stores the result.
        setLocation(ProjectConfig.resolveReference(resolveLocation(false), curDir, extDir));
    }

    @Override
    public boolean equals(Object obj) {
        // The cast runs only after super.equals returns true, through short-circuit evaluation;
        // two entries with the same inherited data but different language ids are not equal.
        return super.equals(obj) && languageId.equals(((ReleaseNotesFile)obj).languageId);
    }
}
