/*
 * Lists the kinds of variable references, each with a label, noun, prefix character, placeholder
 * scheme, lookup method name, icon and insert-action label. toPlaceholder builds the
 * "${scheme:name}" text form, and toContextCall builds a Java expression that reads the variable
 * from a context object. For I18N messages, both methods add sample arguments, one for each
 * MessageFormat argument index found in the message description. The icon is loaded through
 * GuiSupport when each constant is created.
 */
package com.install4j.config.variable;

import com.welneria.internal.gui.SvgIcon;
import com.install4j.GuiSupport;
import com.install4j.runtime.installer.InstallerVariables;

import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;

public enum VariableKind {
    INSTALLER_RUNTIME("Installer runtime variables", "installer runtime variable", 'i', "installer", "getVariable", "variable_runtime.svg", "Insert Installer Runtime Variable"),
    /**
     * LAUNCHER_RUNTIME and RUNTIME_ENVIRONMENT have no lookup method, so toContextCall appends the
     * text "null" where the method name would go.
     */
    LAUNCHER_RUNTIME("Launcher runtime variables", "launcher runtime variable", 'l', "launcher", null, "variable_launcher_runtime.svg", "Insert Launcher Variable"),
    COMPILER("Compiler variables", "compiler variable", 'c', "compiler", "getCompilerVariable", "variable_system.svg", "Insert Compiler Variable"),
    I18N("I18N message", "I18N message", 'm', "i18n", "getMessage", "variable_i18n.svg", "Insert I18N Message"),
    /**
     * The empty scheme makes toPlaceholder leave out the scheme and colon, so a variable named
     * PATH becomes "${PATH}".
     */
    RUNTIME_ENVIRONMENT("Runtime environment variables", "runtime environment variable", 'e', "", null, "variable_environment.svg", "Insert Environment Variable");

    private final String label;
    private final String noun;
    private final char prefixChar;
    private final String scheme;
    private final String lookupMethod;
    private final String insertLabel;
    private final SvgIcon iconImage;

    VariableKind(String label, String noun, char prefixChar, String scheme, String lookupMethod, String iconImageFile, @NotNull String insertLabel) {
        this.label = label;
        this.noun = noun;
        this.scheme = scheme;
        this.prefixChar = prefixChar;
        this.lookupMethod = lookupMethod;
        this.insertLabel = insertLabel;
        iconImage = GuiSupport.loadSmallIcon(iconImageFile);
    }

    public String getScheme() {
        return scheme;
    }

    public String toString() {
        return label;
    }

    public String getNoun() {
        return noun;
    }

    public char getPrefixChar() {
        return prefixChar;
    }

    public SvgIcon getIconImage() {
        return iconImage;
    }

    @NotNull
    public String getInsertLabel() {
        return insertLabel;
    }

    /**
     * Examples: COMPILER with name "v" gives "${compiler:v}". I18N with key "k" whose description
     * holds {0} and {1} gives ${i18n:k("arg 0", "arg 1")}.
     */
    public String toPlaceholder(VariableInfo variable) {
        StringBuilder b = new StringBuilder();
        b.append("${");
        if (!scheme.isEmpty()) {
            b.append(scheme);
            b.append(":");
        }
        b.append(variable.getName());
        if (this == I18N) appendArguments(b, variable, "(", ")");
        b.append("}");
        return b.toString();
    }

    /**
     * A TypedInfo with a non-null, non-Boolean type gets a cast, and a Boolean type switches the
     * method to getBooleanVariable. For example, INSTALLER_RUNTIME with an Integer-typed
     * definition named "n" gives (Integer)context.getVariable("n"). A plain VariableDefinition
     * defaults to String, so it gets a "(String)" cast.
     */
    public String toContextCall(VariableInfo variable) {
        StringBuilder sb = new StringBuilder();
        String m = lookupMethod;
        if (variable instanceof TypedInfo) {
            Class clazz = ((TypedInfo) variable).getType();
            if (clazz != null && clazz != Boolean.class) {
                sb.append("(");
                sb.append(clazz.getSimpleName());
                sb.append(")");
            } else if (clazz == Boolean.class) {
                m = "getBooleanVariable";
            }
        }
        sb.append("context.");
        sb.append(m);
        sb.append("(\"");
        sb.append(variable.getName());
        sb.append("\"");
        // For I18N, the same sample arguments go into an Object array, as in
        // context.getMessage("k", new Object[] {"arg 0"}).
        if (this == I18N) appendArguments(sb, variable, ", new Object[] {", "}");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Appends nothing, not even the prefix or suffix, when the description has no arguments.
     * Otherwise it writes quoted placeholders "arg 0" to "arg n-1", separated by ", ".
     */
    private void appendArguments(StringBuilder sb, VariableInfo variable, String prefix, String suffix) {
        int argCount = countArguments(variable.getDescription());
        if (argCount > 0) {
            sb.append(prefix);
            for(int i=0; i<argCount; i++) {
                if (i > 0) sb.append(", ");
                sb.append("\"arg ");
                sb.append(i);
                sb.append("\"");
            }
            sb.append(suffix);
        }
    }

    private int countArguments(String description) {
        // Variable references are removed first so their braces are not parsed as MessageFormat
        // arguments. The count is the length of getFormatsByArgumentIndex, which is the highest
        // argument index plus one, so "{0} to {2}" gives 3. A malformed pattern makes
        // MessageFormat throw IllegalArgumentException.
        return new MessageFormat(InstallerVariables.removeVariables(description)).getFormatsByArgumentIndex().length;
    }
}
