package com.install4j.config.settings;

import com.welneria.internal.util.XMLEnum;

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

    @Override
    public String getXMLValue() {
        return key;
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
