/*
 * Configures a macOS folder media set on top of MacosDmgMediaBase, so it shares the DMG settings,
 * their persistence and the "dmg" builder check. It contributes only its element name, a default
 * display name and a factory for MacosFolderCompiler.
 */
package com.install4j.config.macos;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.macos.MacosFolderCompiler;

@XsdComplexType
public class MacosFolderMedia extends MacosDmgMediaBase {

    @XsdElementName
    @XsdDoc("macOS folder media set: produces an installer .app bundle, ready to embed inside a DMG. Output is the .app folder, not a packaged image. → doc/concepts/mediaFiles.md (macOS)")
    public static final String ELEMENT_NAME = "macosFolder";

    private static final String DISPLAY_NAME = "macOS Folder";

    public MacosFolderMedia(ProjectFile project) {
        super(project, ELEMENT_NAME);
    }

    @Override
    public MediaSetCompiler createCompiler(MediaBuilder builder) {
        // Each call creates a new MacosFolderCompiler bound to this media set and builder.
        return new MacosFolderCompiler(this, builder);
    }

    /**
     * Sets the name to "macOS Folder" through setName, separately from the element name that the
     * constructor passes up.
     */
    @Override
    public void initDefaults() {
        setName(DISPLAY_NAME);
    }

}
