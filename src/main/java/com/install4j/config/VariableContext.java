package com.install4j.config;

import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.config.variable.Variable;
import com.install4j.dsl.annotations.ResourceBundleSource;
import com.install4j.dsl.annotations.VariableResolver;
import com.install4j.runtime.installer.MediaPlatformType;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the compiler variables of a project. Values given on the command line (overrides)
 * take precedence over the values defined in the project.
 */
public class VariableContext extends VariableResolver {
    private static final Pattern COMPILER_VARIABLE = Pattern.compile("\\$\\{compiler:([^}]+)}");
    private static final Pattern I18N_VARIABLE = Pattern.compile("\\$\\{i18n:([^}(]+)(?:\\((.*?)\\))?}");
    // Guards against variables whose values refer to each other.
    private static final int MAX_DEPTH = 20;
    /**
     * Compiler variables that the compiler itself defines; the runtime receives them too.
     */
    public static final List<String> SYSTEM_VARIABLE_NAMES = List.of("sys.shortName", "sys.fullName", "sys.version", "sys.platform", "sys.date", "sys.languageId");

    private final ProjectConfig projectConfig;
    private Map<String, Map<String, Variable>> variableOverrides = new HashMap<>();
    private MediaSetCompiler compiler;

    public VariableContext(ProjectConfig projectConfig) {
        this.projectConfig = projectConfig;
    }

    public VariableContext(VariableContext other) {
        super(other);
        projectConfig = other.projectConfig;
        variableOverrides = other.variableOverrides;
        compiler = other.compiler;
    }

    /**
     * Overrides by category, then by variable name.
     */
    public Map<String, Map<String, Variable>> getVariableOverrides() {
        return variableOverrides;
    }

    public void setVariableOverrides(Map<String, Map<String, Variable>> variableOverrides) {
        this.variableOverrides = variableOverrides;
    }

    /**
     * The compiler that builds with these variables, or null outside a build.
     */
    public MediaSetCompiler getCompiler() {
        return compiler;
    }

    /**
     * Drops what an earlier build left behind: its compiler and its log listener. The overrides
     * stay, they come with the loaded project.
     */
    public void clear() {
        compiler = null;
        setListener(null);
    }

    public void compile(MediaSetCompiler compiler) {
        this.compiler = compiler;
    }

    /**
     * The resolved values of the project's compiler variables by name, with overrides applied.
     */
    public Map<String, String> getVariableValues(boolean recursivelyExtractedOnly) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Variable variable : projectConfig.getTemplates().getCompilerVariables().getItems()) {
            result.put(variable.getName(), resolveValue(getRawValue(variable.getName())));
        }
        return result;
    }

    /**
     * The unresolved value of a compiler variable, or null if it is not defined.
     */
    private String getRawValue(String name) {
        // While a media file compiles: the override for its id, the one for its platform, its own
        // overrides, the override without a category, then the variable's value for its platform.
        InstallerConfigBase mediaFile = compiler == null ? null : compiler.getProject();
        MediaPlatformType platform = mediaFile == null ? null : mediaFile.getPlatformType();
        String value = mediaFile == null ? null : getOverride(mediaFile.getId(), name);
        if (value == null && platform != null) {
            value = getOverride(platform.getXMLValue(), name);
        }
        if (value == null && mediaFile != null) {
            value = mediaFile.getVariableOverrides().findValue(name);
        }
        if (value == null) {
            value = getOverride(null, name);
        }
        if (value != null) {
            return value;
        }
        for (PlatformVariable variable : projectConfig.getTemplates().getCompilerVariables().getItems()) {
            if (variable.getName().equals(name)) {
                return platform == null ? variable.getValue() : variable.getPlatformOrDefaultValue(platform);
            }
        }
        return getSystemValue(name);
    }

    private String getOverride(String category, String name) {
        Variable override = variableOverrides.getOrDefault(category, Map.of()).get(name);
        return override == null ? null : override.getValue();
    }

    /**
     * The values of the system variables that the compiler defines from the project and the
     * media file being built, or null.
     */
    private String getSystemValue(String name) {
        Install4JApplicationConfig templates = projectConfig.getTemplates();
        return switch (name) {
            case "sys.shortName" -> templates.getShortName(false);
            case "sys.fullName" -> templates.getName(false);
            case "sys.version" -> templates.getVersion(false);
            case "sys.platform" -> compiler == null ? null : compiler.getTypeName();
            case "sys.date" -> new SimpleDateFormat("yyyyMMdd").format(new Date());
            case "sys.languageId" -> compiler == null || compiler.getLanguage() == null ? null : compiler.getLanguage().getLanguageId();
            case "sys.pathlistSeparator" -> java.io.File.pathSeparator;
            default -> null;
        };
    }

    /**
     * Replaces ${compiler:name} references; references to unknown variables stay as they are.
     */
    @Override
    public String resolveValue(String value) {
        return resolve(value, 0);
    }

    private String resolve(String value, int depth) {
        if (value == null || depth > MAX_DEPTH) {
            return value;
        }
        Matcher matcher = COMPILER_VARIABLE.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String rawValue = getRawValue(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(rawValue == null ? matcher.group() : resolve(rawValue, depth + 1)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Whether a compiler variable of that name is defined or given on the command line.
     */
    @Override
    public boolean isExcludedPath(String path) {
        return getRawValue(path) != null;
    }

    /**
     * The resolved value of the named compiler variable, or null; description names the use in
     * messages.
     */
    @Override
    public String getOverrideValue(String description, String variableName) {
        String rawValue = getRawValue(variableName);
        return rawValue == null ? null : resolveValue(rawValue);
    }

    /**
     * The resolved value of the named compiler variable, empty for an unknown one; description
     * names the use in messages.
     */
    public String getValue(String description, String variableName) {
        return Objects.requireNonNullElse(getOverrideValue(description, variableName), "");
    }

    /**
     * Values are stored as entered.
     */
    @Override
    public String encodeValue(String value) {
        return value;
    }

    @Override
    public String decodeValue(String value) {
        return value;
    }

    /**
     * Also replaces ${i18n:key} references by the messages of the bundle, formatted with the arguments
     * of ${i18n:key(arg, ...)}.
     */
    @Override
    public String resolveValueIn(String value, ResourceBundleSource bundle) {
        Matcher matcher = I18N_VARIABLE.matcher(resolveValue(value));
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String message;
            try {
                message = bundle.getResourceBundle().getString(matcher.group(1));
                if (matcher.group(2) != null) {
                    // format arguments as in ${i18n:key("arg 0", arg 1)}
                    Object[] arguments = Arrays.stream(matcher.group(2).split(",")).map(argument -> argument.trim().replaceAll("^\"(.*)\"$", "$1")).toArray();
                    message = MessageFormat.format(message, arguments);
                }
            } catch (MissingResourceException e) {
                message = matcher.group();
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(message));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
