/*
 * Generates the Java source of one class per script and hands it to addSource, together with a
 * ScriptClassOrigin that ties the class back to its bean, property and screen. Each class is named
 * Script_n from an instance counter and imports the shared packages plus the static members class
 * of the given suffix. Its eval method takes the context and the script parameters. A script with
 * a return type but no return statement is wrapped as return ( script );.
 */
package com.install4j.compiler.scripting;

import com.install4j.api.beaninfo.ScriptParameter;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanType;
import com.install4j.config.application.FormComponentContainer;
import com.install4j.runtime.installer.config.ScriptClassOrigin;
import com.welneria.codeeditor.jdk.LanguageLevel;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps the scripts of a project into classes with one static method "eval" that takes the context
 * and the script parameters and returns the script's value. A script without a return statement is an expression.
 * The classes are compiled together with the next compile call.
 */
public class ScriptCompiler extends ScriptClassCompiler {
    static final String IMPORTS = "import java.io.*;\nimport java.util.*;\nimport com.install4j.api.*;\nimport com.install4j.api.context.*;\n";
    /**
     * Numbers the classes of this instance from 1: Script_1, Script_2 and so on. A new instance
     * from create starts again at 1.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public static ScriptCompiler create() {
        return new ScriptCompiler();
    }

    /**
     * Adds the class for a script and returns its name. The class imports the static members
     * compiled for the project with the given suffix.
     */
    public String compileScript(String script, File outputDir, BeanConfig<?> parentBean, BeanType parentType, String propertyName, FormComponentContainer runningContainer,
                                ApplicationType applicationType, Class<?> returnType, ScriptParameter[] scriptParameters, LanguageLevel languageLevel, String suffix) {
        String simpleName = "Script_" + counter.incrementAndGet();
        String className = ScriptBuilder.PACKAGE_NAME + "." + simpleName;
        String imports = IMPORTS + "import static " + ScriptBuilder.PACKAGE_NAME + "." + ScriptBuilder.STATIC_MEMBERS_CLASS + suffix + ".*;\n";
        StringBuilder header = new StringBuilder("public class ").append(simpleName).append(" {\n    public static ")
                .append(returnType.getCanonicalName()).append(" eval(Context context");
        if (scriptParameters != null) {
            for (int i = 0; i < scriptParameters.length; i++) {
                header.append(", ").append(scriptParameters[i].getType().getCanonicalName()).append(' ').append(scriptParameters[i].getName());
            }
        }
        header.append(") throws Exception {\n");
        String suffixText = "\n    }\n}\n";
        // The check is for the whole word anywhere in the text, so "returned" does not count but a
        // return in any position does. A void script is always used as statements.
        if (returnType != void.class && !script.matches("(?s).*\\breturn\\b.*")) {
            header.append("return (\n");
            // The closing parenthesis goes on its own line, so a line comment at the end of the
            // script cannot swallow it.
            suffixText = "\n);" + suffixText;
        }
        // Only a running container that is a bean config names a screen; any other container gives
        // the origin null.
        String parentScreen = runningContainer instanceof BeanConfig ? ((BeanConfig<?>)runningContainer).getDisplayName() : null;
        // The last argument counts the package line plus the import lines: five import lines here,
        // so 6. The two header lines follow after that.
        ScriptClassOrigin origin = new ScriptClassOrigin(className, parentBean.getId(), parentType.name(), propertyName, parentScreen, parentBean.getDisplayName(),
                (int)imports.chars().filter(c -> c == '\n').count() + 1);
        addSource(className, "package " + ScriptBuilder.PACKAGE_NAME + ";\n" + imports + header, script, suffixText, origin);
        return className;
    }
}
