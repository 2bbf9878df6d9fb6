/*
 * Writes the same platform element as the other builders but answers isWrapped with true, so the
 * launchers count as parts of one bundle; the launcher suffix is left to the base class.
 */
package com.install4j.compiler.params;

import com.install4j.compiler.MediaSetCompiler;

import org.jdom2.Element;

/**
 * Params file of a single macOS application bundle; launchers live inside that bundle.
 */
public class MacParamsBuilder extends ParamsFileBuilder {

    public MacParamsBuilder(MediaSetCompiler compiler) {
        super(compiler);
    }

    @Override
    protected void writeContent(Element configurationElement) {
        configurationElement.addContent(new Element("platform").setAttribute("name", getCompiler().getTypeName()));
    }

    @Override
    protected boolean isWrapped() {
        return true;
    }
}
