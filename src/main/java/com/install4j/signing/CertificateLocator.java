/*
 * Describes how a build refers to its signing certificate, either by issuer plus serial or by
 * label. Callers can test whether that reference is empty for a given certificate source. Both
 * kinds define equality, so equal settings compare equal. Serials compare ignoring case, while
 * labels must match exactly.
 */
package com.install4j.signing;

import com.install4j.config.settings.CertificateSource;

import java.math.BigInteger;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies the signing certificate in a key store or on a token, by issuer and serial number or
 * by label.
 */
public abstract class CertificateLocator {

    /**
     * Whether this locator leaves the certificate unconfigured for the given certificate source.
     * With the certificate from a file, the serial holds the private key ID.
     */
    public abstract boolean matches(@NotNull CertificateSource source);

    /**
     * Text for messages that name the configured certificate.
     */
    public abstract String describe(@NotNull CertificateSource source);

    public static class SerialCertificateSource extends CertificateLocator {
        private final String issuer;
        private final String serial;

        public SerialCertificateSource(@NotNull String issuer, @NotNull String serial) {
            this.issuer = issuer;
            this.serial = serial;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getSerial() {
            return serial;
        }

        /**
         * Blank means empty or whitespace only, and both values must be blank.
         */
        public boolean isUnspecified() {
            return issuer.isBlank() && serial.isBlank();
        }

        /**
         * Serial numbers are compared as hex numbers, so case and leading zeros do not count.
         */
        public boolean matchesSerial(BigInteger serialNumber) {
            try {
                // The serial is trimmed and parsed in base 16, so "00FF", "ff" and " FF " all
                // equal 255. Blank or non-hex text throws NumberFormatException and gives false.
                return new BigInteger(serial.trim(), 16).equals(serialNumber);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        public boolean matches(@NotNull CertificateSource source) {
            // With a file source only the serial counts, since it carries the key id; the issuer
            // is ignored there.
            return source == CertificateSource.FILE ? serial.isBlank() : isUnspecified();
        }

        @Override
        public String describe(@NotNull CertificateSource source) {
            // The source argument is not used by this kind.
            return isUnspecified() ? "unspecified certificate" : "serial " + serial + " issued by " + issuer;
        }

        @Override
        public boolean equals(Object o) {
            // The serial comparison ignores case, while the issuer comparison does not.
            return o instanceof SerialCertificateSource other && issuer.equals(other.issuer) && serial.equalsIgnoreCase(other.serial);
        }

        @Override
        public int hashCode() {
            // Lowercasing keeps hashCode consistent with the case-insensitive equals: "AB" and
            // "ab" hash alike.
            return Objects.hash(issuer, serial.toLowerCase());
        }
    }

    public static class LabelCertificateSource extends CertificateLocator {
        private final String label;

        public LabelCertificateSource(@NotNull String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public boolean matches(@NotNull CertificateSource source) {
            // A blank label counts as unconfigured for every source.
            return label.isBlank();
        }

        @Override
        public String describe(@NotNull CertificateSource source) {
            return source.getCertificateDescription() + " with label " + label;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LabelCertificateSource other && label.equals(other.label);
        }

        @Override
        public int hashCode() {
            return label.hashCode();
        }
    }
}
