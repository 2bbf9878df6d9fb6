/*
 * Lists the three run-as accounts a service entry can use. Each constant pairs the value stored in
 * project XML with a label that toString returns. ServiceEntry writes and reads these constants
 * through writeEnumAttribute and readEnumAttribute and uses LOCAL_SYSTEM as its default.
 */
package com.install4j.config.launcher2;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

/**
 * Run-as account for an MSIX-service launcher.
 */
public enum StartAccount implements XMLEnum {
    @XsdDoc("NT AUTHORITY\\System: highest local privilege, no network identity. Default for most services.")
    LOCAL_SYSTEM("localSystem", "Local System"),
    @XsdDoc("NT AUTHORITY\\LocalService: minimal local privileges, anonymous on the network. Use for services that don't need elevated rights or network credentials.")
    LOCAL_SERVICE("localService", "Local Service"),
    @XsdDoc("NT AUTHORITY\\NetworkService: minimal local privileges, the machine's identity on the network. Use for services that authenticate to other machines.")
    NETWORK_SERVICE("networkService", "Network Service");

    /**
     * Returned by both getKey and getXMLValue, so it is the text written to and matched in saved
     * projects.
     */
    private final String xmlValue;
    private final String displayName;

    StartAccount(String xmlValue, String displayName) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
    }

    public String getKey() {
        return xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * values() builds a new array on each call, so callers cannot alter the enum's own order.
     */
    public StartAccount[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
