/*
 * Pairs each level with a display name, returned by toString, and the value written to XML,
 * returned by getXMLValue. getXMLEnums hands all three constants to the XMLEnum machinery.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.util.XMLEnum;

/**
 * The execution level that a Windows executable requests in its manifest. The XML value is the
 * manifest's requestedExecutionLevel value.
 */
public enum ExecutionLevel implements XMLEnum {
    AS_INVOKER("As invoker", "asInvoker"),
    HIGHEST_AVAILABLE("Highest available", "highestAvailable"),
    REQUIRE_ADMINISTRATOR("Require administrator", "requireAdministrator");

    private final String displayName;
    private final String xmlValue;

    ExecutionLevel(String displayName, String xmlValue) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
