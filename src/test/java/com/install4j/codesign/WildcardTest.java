/*
 * Wildcard.matches treats only its first argument as a pattern. * matches any run of characters,
 * even an empty one as in ab**, and ? matches exactly one character. A * in the second argument is
 * just a character.
 */
package com.install4j.codesign;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WildcardTest {

    @Test
    void wildcardsComeFromTheFirstArgument() {
        assertTrue(Wildcard.matches("a*c", "abbbc"));
        assertTrue(Wildcard.matches("a?c", "abc"));
        assertTrue(Wildcard.matches("ab**", "ab"));
        assertFalse(Wildcard.matches("a*d", "abc"));
        assertFalse(Wildcard.matches("abc", "a*c"));
        assertFalse(Wildcard.matches("a?c", "ac"));
    }
}
