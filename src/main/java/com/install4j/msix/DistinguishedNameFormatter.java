/*
 * Turns a certificate subject into a display string by parsing its DER encoding into a Bouncy
 * Castle X500Name. It joins the RDNs from last to first with a comma and a space. Known attribute
 * OIDs print as short labels from a fixed table, other OIDs as OID. followed by the dotted number,
 * and IETFUtils renders the values.
 */
package com.install4j.msix;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Formats X.500 distinguished names as a comma separated list of the RDNs in reverse order,
 * e.g. "CN=Example App, O=Example Corp, C=US".
 */
public final class DistinguishedNameFormatter {

    /**
     * Maps dotted OID strings to labels. Any OID not listed here falls back to the OID. prefix in
     * attributeLabel.
     */
    private static final Map<String, String> OID_NAMES = Map.ofEntries(
            Map.entry("2.5.4.3", "CN"),
            Map.entry("2.5.4.4", "SN"),
            Map.entry("2.5.4.5", "SERIALNUMBER"),
            Map.entry("2.5.4.6", "C"),
            Map.entry("2.5.4.7", "L"),
            Map.entry("2.5.4.8", "S"),
            Map.entry("2.5.4.9", "STREET"),
            Map.entry("2.5.4.10", "O"),
            Map.entry("2.5.4.11", "OU"),
            Map.entry("2.5.4.12", "T"),
            Map.entry("2.5.4.13", "Description"),
            Map.entry("2.5.4.17", "PostalCode"),
            Map.entry("2.5.4.18", "POBox"),
            Map.entry("2.5.4.20", "Phone"),
            Map.entry("2.5.4.24", "X21Address"),
            Map.entry("2.5.4.42", "G"),
            Map.entry("2.5.4.43", "I"),
            Map.entry("2.5.4.46", "dnQualifier"),
            Map.entry("1.2.840.113549.1.9.1", "E"),
            Map.entry("0.9.2342.19200300.100.1.25", "DC")
    );

    private DistinguishedNameFormatter() {
    }

    public static String formatSubject(X509Certificate certificate) {
        // Parses the principal's encoded form rather than its string form, so the output follows
        // this class's labels and ordering.
        return formatName(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
    }

    static String formatName(X500Name name) {
        StringBuilder result = new StringBuilder();
        RDN[] rdns = name.getRDNs();
        // Walks the RDNs backwards, so a name encoded as C, O, CN prints as CN=..., O=..., C=....
        // A name with no RDNs yields an empty string.
        for (int i = rdns.length - 1; i >= 0; i--) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            // Uses getFirst, so an RDN that holds several attributes is printed by its first one.
            AttributeTypeAndValue attr = rdns[i].getFirst();
            result.append(attributeLabel(attr.getType()));
            result.append('=');
            // IETFUtils escapes special characters such as commas in the value, so they cannot be
            // confused with the separator.
            result.append(IETFUtils.valueToString(attr.getValue()));
        }
        return result.toString();
    }

    private static String attributeLabel(ASN1ObjectIdentifier oid) {
        String name = OID_NAMES.get(oid.getId());
        // For example, an unlisted OID 1.2.3 is labelled OID.1.2.3.
        return name != null ? name : "OID." + oid.getId();
    }
}
