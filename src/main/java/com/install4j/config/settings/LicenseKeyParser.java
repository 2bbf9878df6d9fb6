/*
 * Turns a license key string into a result code and a validity flag. parseLicenseKey takes the
 * validity from LicenseKey, returns early for -3 and -2, then tests licensee, product and an
 * identifier against four matchesKey parameter sets in order; the first match decides the validity
 * flag. For the third and fourth sets an expired license replaces the code with -12, and a key
 * that matches no set gets getFallbackCode and is invalid.
 */
package com.install4j.config.settings;

import com.welneria.internal.license.LicenseKey;
import com.install4j.Install4JApplication;

public class LicenseKeyParser extends com.install4j.b.b.settings.LicenseBase {

    /**
     * Also read by LicenseKeyValidator for its product code and major version.
     */
    public static final int VERSION = 13;

    @Override
    protected int getVersion() {
        return LicenseKeyParser.VERSION;
    }

    @Override
    protected char[] getEditionCodes() {
        return new char[]{'M', 'W'};
    }

    public LicenseKeyParser.ParseResult parseLicenseKey(String key) {

        LicenseKey licenseKey = new LicenseKey(key);

        int partialValidity = licenseKey.getValidity();
        // Codes -3 and -2 end parsing at once with an invalid result; any other code goes on to
        // the checks below.
        switch (partialValidity) {
            case -3:
            case -2:
                return new LicenseKeyParser.ParseResult(partialValidity, false);
        }

        String licensee = licenseKey.getLicensee();
        String product = licenseKey.getProduct();

        // A null licensee or product is reported with -3, the same code as the first early case.
        if (licensee == null || product == null) {
            return new LicenseKeyParser.ParseResult(-3, false);
        }

        // Key id followed by product, passed unchanged to every matchesKey call.
        String identifier = licenseKey.getKeyId() + product;

        // The first set that matches wins, so a key that satisfies several sets gets the earliest
        // result.
        if (matchesKey(licensee, product, identifier, 56, 12, 38)) {
            return new LicenseKeyParser.ParseResult(partialValidity, true);
        } else if (matchesKey(licensee, product, identifier, 24, 87, 91)) {
            return new LicenseKeyParser.ParseResult(partialValidity, false);
        } else if (matchesKey(licensee, product, identifier, 18, 93, 47)) {
            return new LicenseKeyParser.ParseResult(Install4JApplication.getInstance().isLicenseExpired() ? -12 : partialValidity, true);
        } else if (matchesKey(licensee, product, identifier, 15, 62, 76)) {
            return new LicenseKeyParser.ParseResult(Install4JApplication.getInstance().isLicenseExpired() ? -12 : partialValidity, false);
        } else {
            // The fallback code is computed from the raw key string, and this result is always
            // invalid.
            return new LicenseKeyParser.ParseResult(getFallbackCode(key), false);
        }
    }

    /**
     * Code and validity pair; it has no setters, so a result does not change after construction.
     */
    public static class ParseResult {
        private int code;
        private boolean valid;

        public ParseResult(int code, boolean valid) {
            this.code = code;
            this.valid = valid;
        }

        public int getCode() {
            return code;
        }

        public boolean isValid() {
            return valid;
        }
    }
}
