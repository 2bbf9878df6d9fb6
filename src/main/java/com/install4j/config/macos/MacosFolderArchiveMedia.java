/*
 * Configures a macOS media set whose compiler is MacosFolderArchiveCompiler. All macOS settings,
 * the archive type and the XML persistence come from MacosMediaBase; this class adds only its
 * element name, a default display name and the compiler factory.
 */
package com.install4j.config.macos;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.macos.MacosFolderArchiveCompiler;

@XsdComplexType
public class MacosFolderArchiveMedia extends MacosMediaBase {

    @XsdElementName
    @XsdDoc("macOS archived application folder media set: produces a .tgz archive containing the .app bundle. Mainly used for code-signing pipelines that ship the app outside a DMG. → doc/concepts/mediaFiles.md (macOS)")
    public static final String ELEMENT_NAME = "macosFolderArchive";

    private static final String DISPLAY_NAME = "macOS Folder Archive";

    /**
     * The XML element name is what reaches the superclass constructor; the display name is set
     * separately, through setName in initDefaults.
     */
    public MacosFolderArchiveMedia(ProjectFile project) {
        super(project, ELEMENT_NAME);
    }

    @Override
    public void initDefaults() {
        setName(DISPLAY_NAME);
    }

    @Override
    public MediaSetCompiler createCompiler(MediaBuilder builder) {
        // Each call creates a new MacosFolderArchiveCompiler bound to this media set and the given
        // builder.
        return new MacosFolderArchiveCompiler(this, builder);
    }
}
