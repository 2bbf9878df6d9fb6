/*
 * Holds the serial and label of one listed token entry; for private keys, Pkcs11Store puts the hex
 * key id into the serial.
 */
package com.install4j.signing.hardware.token;

import org.jetbrains.annotations.Nullable;

/**
 * A certificate or key listed from a PKCS#11 token; either value may be missing.
 */
public class TokenCertificate {
    private final String serial;
    private final String label;

    public TokenCertificate(@Nullable String serial, @Nullable String label) {
        this.serial = serial;
        this.label = label;
    }

    @Nullable
    public String getSerial() {
        return serial;
    }

    @Nullable
    public String getLabel() {
        return label;
    }
}
