/*
 * stripHeader drops a DER tag and length and keeps the content. {0x30, 2, 1, 2} has a one-byte
 * length of 2 and yields {1, 2}. In the long form, 0x82 means two length bytes follow; 0x01 0x00
 * give 256, so the content starts at index 4 with the 7.
 */
package com.install4j.codesigning;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CmsUtilsTest {

    @Test
    void stripHeaderHandlesShortAndLongLengthForms() {
        assertArrayEquals(new byte[]{1, 2}, CmsUtils.stripHeader(new byte[]{0x30, 2, 1, 2}));
        byte[] longForm = new byte[4 + 256];
        longForm[0] = 0x30;
        longForm[1] = (byte) 0x82;
        longForm[2] = 1;
        longForm[4] = 7;
        byte[] content = CmsUtils.stripHeader(longForm);
        assertEquals(256, content.length);
        assertEquals(7, content[0]);
    }
}
