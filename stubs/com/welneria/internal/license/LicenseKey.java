/*
 * Stand-in for the maker's licence key reader. The key format is the maker's and is not rebuilt here:
 * this reader takes no key apart, so every key reads as malformed and the licence check refuses it.
 */
package com.welneria.internal.license;

public class LicenseKey {
    private static final int MALFORMED = -3;

    public LicenseKey(String key) {
    }

    /**
     * Always the malformed code: no key is accepted.
     */
    public int getValidity() {
        return MALFORMED;
    }

    public String getLicensee() {
        return null;
    }

    public String getProduct() {
        return null;
    }

    public String getKeyId() {
        return "";
    }

    public String getId() {
        return "";
    }

    public String getName() {
        return "";
    }
}
