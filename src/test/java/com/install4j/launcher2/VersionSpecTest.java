/*
 * Checks how VersionSpec.parse turns the Java version on each VM option into a typed version spec,
 * and that only major versions are accepted. options builds the input, and each option line
 * records its own version string, so every parsed spec's source shows which entry it came from.
 */
package com.install4j.launcher2;

import com.install4j.b.b.classpath.JvmOption;
import com.install4j.b.b.classpath.VmOptions;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionSpecTest {

    private static VmOptions options(String... versions) {
        VmOptions options = new VmOptions(null);
        for (String version : versions) {
            JvmOption option = new JvmOption(null);
            option.setJavaVersion(version);
            // The line is "-Dv=" plus the version, which is what getSource reports for each spec.
            option.setLine("-Dv=" + version);
            options.getVmOptions().add(option);
        }
        return options;
    }

    @Test
    void parsesEachKindOfVersionSpec() throws Exception {
        // An empty version, an exact one, a range, an open lower bound, an open upper bound, a
        // quoted wildcard and an unquoted wildcard.
        List<VersionSpec> specs = VersionSpec.parse(options("", "11", "1.8-11", "-17", "21-", "\"11.0.*\"", "17.?"));
        StringBuilder result = new StringBuilder();
        for (VersionSpec spec : specs) {
            result.append(spec.getType()).append(' ').append(spec.describe()).append(' ').append(spec.getSource()).append('\n');
        }
        // "1.8" becomes 8, a missing lower bound becomes 0 and a missing upper bound 100000, and
        // describe drops the quotes of a wildcard while the source keeps them.
        assertEquals("ALL ** -Dv=\n"
                + "EQUAL 11-11 -Dv=11\n"
                + "RANGE 8-11 -Dv=1.8-11\n"
                + "MAX 0-17 -Dv=-17\n"
                + "MIN 21-100000 -Dv=21-\n"
                + "WILDCARD *11.0.* -Dv=\"11.0.*\"\n"
                + "WILDCARD *17.? -Dv=17.?\n", result.toString());
        // An EQUAL spec counts as specific and a WILDCARD spec does not.
        assertTrue(VersionSpec.VersionType.isSpecific(specs.get(1).getType()));
        assertFalse(VersionSpec.VersionType.isSpecific(specs.get(5).getType()));
    }

    @Test
    void onlyMajorVersionsAreAccepted() {
        // "1.8" is the old form of a major version, but "1.8.0" carries a minor part and is
        // rejected.
        assertTrue(VersionSpec.isValid("1.8"));
        assertFalse(VersionSpec.isValid("1.8.0"));
        // The valid "11" does not save the list; parsing throws on "11.0.2" and names it in the
        // message.
        BuildException e = assertThrows(BuildException.class, () -> VersionSpec.parse(options("11", "11.0.2")));
        assertTrue(e.getMessage().startsWith("Could not parse VM specific options: 11.0.2."), e.getMessage());
    }
}
