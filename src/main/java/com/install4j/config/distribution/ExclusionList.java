/*
 * An EntryGroup whose element is named "exclude" and that has no group attributes of its own.
 * DirectoryEntry2 keeps one instance per directory entry.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;

@XsdComplexType
public class ExclusionList extends EntryGroup {

    @XsdElementName
    @XsdDoc("Exclusion list for a directory scan: matching entries are dropped. Combined with the directory's excludeSuffixes attribute and the project-wide globalExcludeSuffixes.")
    private static final String EXCLUDE_ELEMENT = "exclude";

    public ExclusionList(ProjectFile projectFile) {
        super(projectFile);
    }

    @Override
    protected String getElementName() {
        return EXCLUDE_ELEMENT;
    }
}
