/*
 * Maps each kind of Apple signing certificate to the subject prefixes it accepts. It tests
 * certificate subjects against those prefixes and joins them into readable text for messages.
 */
package com.install4j.codesign;

import java.util.Arrays;

public enum AppleCertificateKind {
    DEVELOPER_ID("Developer ID Application"),
    DISTRIBUTION("Apple Distribution", "3rd Party Mac Developer Application", "Mac Developer", "Apple Development"),
    THIRD_PARTY_MAC_DEVELOPER_INSTALLER("3rd Party Mac Developer Installer", "Mac Developer", "Apple Development");

    final String[] subjectPrefixes;

    AppleCertificateKind(String... subjectPrefixes) {
        this.subjectPrefixes = subjectPrefixes;
    }

    public boolean matchesSubject(String subject) {
        // A prefix counts only when it is followed by ": ", and it may appear anywhere in the
        // subject string.
        return Arrays.stream(subjectPrefixes).map(s -> s + ": ").anyMatch(subject::contains);
    }

    public String describe() {
        if (subjectPrefixes.length == 1) {
            return subjectPrefixes[0];
        }
        return String.join(" or ", subjectPrefixes);
    }
}
