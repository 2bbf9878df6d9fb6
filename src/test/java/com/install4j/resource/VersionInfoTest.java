/*
 * formatVersion always gives four parts: extra parts are dropped, missing ones become 0, commas
 * split like dots, and a part keeps only its leading digits, or 0 if it has none.
 */
package com.install4j.resource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VersionInfoTest {

    @Test
    void versionsAreReadAsFourLenientParts() {
        assertEquals("2.1.3.7", VersionInfo.formatVersion("2.1.3beta.7.9"));
        assertEquals("1.0.0.0", VersionInfo.formatVersion("1"));
        assertEquals("0.5.0.0", VersionInfo.formatVersion("a12,5"));
    }
}
