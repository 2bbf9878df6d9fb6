/*
 * One process-wide instance keeps a reference to the class loader of the compiled scripts; setting
 * it to null drops that reference.
 */
package com.install4j.compiler.scripting;

/**
 * Holds the class loader of the compiled scripts of the running build; the build releases it
 * when it ends.
 */
public final class ScriptingContext {
    private static final ScriptingContext INSTANCE = new ScriptingContext();

    private ClassLoader classLoader;

    private ScriptingContext() {
    }

    public static ScriptingContext getInstance() {
        return INSTANCE;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
