/*
 * Emits one source per project, named install4j.StaticMembers plus a suffix. Its body is the
 * project's static member text, placed between a class header carrying the shared imports and a
 * closing brace.
 */
package com.install4j.compiler.scripting;

import com.welneria.codeeditor.jdk.LanguageLevel;

import java.io.File;

/**
 * Compiles the static members of a project's custom code into a class that the project's scripts
 * import statically.
 */
public class ScriptBuilder extends ScriptClassCompiler {
    static final String PACKAGE_NAME = "install4j";
    static final String STATIC_MEMBERS_CLASS = "StaticMembers";

    public static ScriptBuilder create() {
        return new ScriptBuilder();
    }

    /**
     * Adds the class with the static member definitions; the suffix tells apart the classes of
     * merged projects. It is compiled with the next compile call.
     */
    public void compileCustomCode(String staticMembers, File outputDir, LanguageLevel languageLevel, String suffix) {
        // With suffix "_2" the class is install4j.StaticMembers_2. ScriptCompiler.compileScript
        // imports exactly this name, so both calls must get the same suffix.
        String className = STATIC_MEMBERS_CLASS + suffix;
        addSource(PACKAGE_NAME + "." + className, "package " + PACKAGE_NAME + ";\n" + ScriptCompiler.IMPORTS + "public class " + className + " {\n",
                staticMembers, "\n}\n", null);
    }
}
