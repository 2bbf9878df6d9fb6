/*
 * Adds only the platform element with the compiler's type name; the launcher suffix and target
 * paths keep the base class behaviour.
 */
package com.install4j.compiler.params;

import com.install4j.compiler.MediaSetCompiler;

import org.jdom2.Element;

/**
 * Params file of Unix media; launchers are shell scripts without a suffix.
 */
public class UnixCompilerStrategy extends ParamsFileBuilder {

    public UnixCompilerStrategy(MediaSetCompiler compiler) {
        super(compiler);
    }

    @Override
    protected void writeContent(Element configurationElement) {
        configurationElement.addContent(new Element("platform").setAttribute("name", getCompiler().getTypeName()));
    }
}
