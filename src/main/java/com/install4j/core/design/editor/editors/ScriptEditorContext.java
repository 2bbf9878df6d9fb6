/*
 * Tells a script editor what its script must return and which parameters it receives. Every
 * instance has the context name "script" and keeps the given array as it is.
 */
package com.install4j.core.design.editor.editors;

import com.install4j.api.beaninfo.ScriptParameter;
import com.jidesoft.grid.EditorContext;

/**
 * Editor context of a script property: the class the script returns and the parameters it gets.
 */
public class ScriptEditorContext extends EditorContext {
    private final Class<?> returnType;
    private final ScriptParameter[] parameters;

    public ScriptEditorContext(Class<?> returnType, ScriptParameter[] parameters) {
        super("script");
        this.returnType = returnType;
        this.parameters = parameters;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public ScriptParameter[] getParameters() {
        return parameters;
    }
}
