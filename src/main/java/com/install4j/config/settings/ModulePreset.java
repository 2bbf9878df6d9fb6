/*
 * Names the two JRE module presets by the key stored in the XML, and answers whether a given
 * module belongs to a preset.
 */
package com.install4j.config.settings;

import com.welneria.internal.util.XMLEnum;

import java.util.Set;

/**
 * The modules that a bundled JRE contains at least.
 */
public enum ModulePreset implements XMLEnum {
    JRE("jre"),
    JDK("jdk");

    private final String key;

    ModulePreset(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Whether the set holds the module: the JDK set holds every module, the JRE set all but the
     * development tools.
     */
    public boolean contains(String moduleName) {
        // JDK accepts every name without checking it. JRE rejects the listed tools and any
        // "jdk.internal." module, so "jdk.jlink" and "jdk.internal.vm.ci" are out and "java.base"
        // is in.
        return this == JDK || !(TOOL_MODULES.contains(moduleName) || moduleName.startsWith("jdk.internal."));
    }

    private static final Set<String> TOOL_MODULES = Set.of("jdk.compiler", "jdk.javadoc", "jdk.jshell", "jdk.jdeps", "jdk.jlink",
            "jdk.jpackage", "jdk.jartool", "jdk.jdi", "jdk.jdwp.agent", "jdk.jconsole", "jdk.hotspot.agent", "jdk.jstatd",
            "jdk.jcmd", "jdk.editpad");

    @Override
    public String getXMLValue() {
        return key;
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
