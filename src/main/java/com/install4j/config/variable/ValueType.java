/*
 * Lists the value types a variable can have. Each type carries a display label, the XML value
 * written to project files, an optional alternate XML name that is accepted when matching, the
 * Java class, a getter name and a default argument string. matchesXml accepts only the alternate
 * names, and the enum's XML value is returned through getXMLValue.
 */
package com.install4j.config.variable;

import com.welneria.internal.util.XMLEnum;
import com.welneria.internal.util.XMLValueMatcher;

import java.util.Objects;

public enum ValueType implements XMLEnum, XMLValueMatcher {
    /**
     * UNDEFINED and STRING have an empty getter name. UNDEFINED is the only constant with a null
     * Java class.
     */
    UNDEFINED("Undefined", "undefined", null, null, ""),
    STRING("String", "string", null, String.class, ""),
    /**
     * INTEGER and LONG are the only constants given the default argument "0". All others get ""
     * through the five-argument constructor.
     */
    INTEGER("Integer", "integer", null, Integer.class, "$Integer", "0"),
    LONG("Long", "long", null, Long.class, "$Long", "0"),
    BOOLEAN("Boolean", "boolean", null, Boolean.class, "$Boolean"),
    STRING_ARRAY("String array", "stringArray", "string_array", String[].class, "$StringArray"),
    INT_ARRAY("Int array", "intArray", "int_array", int[].class, "$IntArray");

    private final String label;
    private final String xmlValue;
    private final String altName;
    private final Class javaClass;
    private final String getterName;
    private final String defaultArgument;

    /**
     * Forwards to the full constructor with "" as the default argument.
     */
    ValueType(String label, String xmlValue, String altName, Class javaClass, String getterName) {
        this(label, xmlValue, altName, javaClass, getterName, "");
    }

    ValueType(String label, String xmlValue, String altName, Class javaClass, String getterName, String defaultArgument) {
        this.label = label;
        this.xmlValue = xmlValue;
        this.altName = altName;
        this.javaClass = javaClass;
        this.getterName = getterName;
        this.defaultArgument = defaultArgument;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public ValueType[] getValues() {
        return values();
    }

    public Class getJavaClass() {
        return javaClass;
    }

    public String getGetterName() {
        return getterName;
    }

    public String getDefaultArgument() {
        return defaultArgument;
    }

    @Override
    public boolean matchesXml(String xmlValue) {
        return altName != null && Objects.equals(altName, xmlValue);
    }

    /**
     * True for STRING and STRING_ARRAY only. INTEGER, LONG, BOOLEAN, INT_ARRAY and UNDEFINED give
     * false.
     */
    public boolean isString() {
        return this == STRING || this == STRING_ARRAY;
    }

    public String toString() {
        return label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
