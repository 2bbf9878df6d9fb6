/*
 * Checks that convertSeparators maps slashes to the given file separator and colons to the given
 * path separator everywhere except inside ${...} references. An unclosed ${ protects nothing, so
 * the text after it is converted too.
 */
package com.install4j.config.variable;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SeparatorConversionTest {

    @Test
    void convertsSeparatorsOutsideVariablesOnly() {
        assertEquals("a\\b;${compiler:x/y:z}\\c;d",
                SeparatorConversion.convertSeparators("a/b:${compiler:x/y:z}/c;d", '\\', ';'));
    }

    @Test
    void convertsTextAfterAnUnclosedVariable() {
        assertEquals("${a\\b;c", SeparatorConversion.convertSeparators("${a/b:c", '\\', ';'));
    }
}
