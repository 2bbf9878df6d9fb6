/*
 * Lists the places a code-signing key can come from, from keystore files and hardware tokens to
 * external executables, each with a display label and an XML value. fromXMLValue maps a stored
 * value back to its constant, while toString and getXMLEnums serve display and the XML layer.
 */
package com.install4j.config.settings;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

import org.jetbrains.annotations.Nullable;

public enum KeySourceType implements XMLEnum {
    @XsdDoc("PKCS#12 keystore file (.p12 / .pfx).") PKCS12(".pkcs12 or .pfx key store file", "pkcs12"),
    @XsdDoc("PKCS#11 token (HSM, smart card).") PKCS11("Hardware security module with PKCS #11 library", "pkcs11"),
    @XsdDoc("Microsoft Windows certificate store.") WINDOWS("Windows keystore", "windows"),
    @XsdDoc("External signing executable that returns the signed payload.") EXECUTABLE("External executable", "executable"),
    @XsdDoc("External executable that returns a signed digest (HSM-style flow). → doc/concepts/codeSigning.xml") DIGEST_SIGNING_EXECUTABLE("Digest signing executable", "digestSigningExecutable");

    /**
     * Scans values() in declaration order with String.equals, so the match is exact and
     * case-sensitive: "pkcs12" returns PKCS12, while "PKCS12" or null returns null, which callers
     * must handle.
     */
    @Nullable
    public static KeySourceType fromXMLValue(String xmlValue) {
        for (KeySourceType t : values()) {
            if (t.getXMLValue().equals(xmlValue)) {
                return t;
            }
        }
        return null;
    }

    private final String displayName;
    private final String xmlValue;

    KeySourceType(String displayName, String xmlValue) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public KeySourceType[] getAllValues() {
        return KeySourceType.values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAllValues();
    }
}
