/*
 * Defines the top-level item for an archive, stored under the extractedArchive element. It reuses
 * the source-path handling of SourceFileSetting and adds only a display label.
 */
package com.install4j.config.macos;

import com.welneria.internal.gui.StyledLabelUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;

@XsdComplexType
public class ExtractedArchive extends SourceFileSetting {

    @XsdElementName
    @XsdDoc("Archive whose contents are extracted at the top level of the DMG/folder rather than placed as a single file.")
    public static final String EXTRACTED_ARCHIVE_ELEMENT = "extractedArchive";

    public ExtractedArchive(ProjectFile projectFile) {
        super(projectFile, EXTRACTED_ARCHIVE_ELEMENT);
    }

    @Override
    public String toString() {
        // The raw source path, with variables left unresolved, is escaped before it is shown after
        // the word Archive.
        return "Archive " + StyledLabelUtil.escape(getSourcePath(false));
    }
}
