/*
 * Defines the fileset config item. Both constructors pass the fixed element name "fileset" to
 * CustomizableConfigItem, and the second one also forwards a name.
 */
package com.install4j.config.distribution;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.CustomizableConfigItem;
import com.install4j.dsl.annotations.ProjectFile;

@XsdComplexType
public class Fileset extends CustomizableConfigItem {

    @XsdElementName
    @XsdDoc("A named subset of files that can be installed independently. Components reference filesets to form selectable feature groups. → doc/concepts/files.md (Filesets and components)")
    public static final String ELEMENT_NAME = "fileset";

    public Fileset(ProjectFile projectFile) {
        super(projectFile, ELEMENT_NAME);
    }

    /**
     * The name travels with the fixed element name; the one-argument constructor passes no name to
     * the superclass.
     */
    public Fileset(ProjectFile projectFile, String name) {
        super(projectFile, ELEMENT_NAME, name);
    }

}
