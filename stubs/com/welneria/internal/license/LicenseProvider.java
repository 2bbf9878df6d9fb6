/*
 * Stand-in for the maker's license key matcher, the base of the product's key parser. The key
 * format and the check data are the maker's and are not rebuilt here: no key matches, and a key
 * that matches nothing gets the invalid code.
 */
package com.welneria.internal.license;

public abstract class LicenseProvider {

    protected abstract int getVersion();

    protected abstract char[] getEditionCodes();

    /**
     * Refuses every key: the check data that a key would be matched against is not part of this
     * code base.
     */
    protected boolean matchesKey(String licensee, String product, String identifier, int first, int second, int third) {
        return false;
    }

    /**
     * Always the invalid code, so a key that matched nothing is refused.
     */
    protected int getFallbackCode(String key) {
        return LicenseErrors.INVALID;
    }
}
