/*
 * Checks ConfigSection.expandPath against a minimal project whose variable resolver replaces only
 * the token ${compiler:sub} with "logs". Every check builds a fresh section through expand and
 * compares its result with an expected string. The cases are: full expansion of project variables,
 * environment variables and a leading tilde; unknown variables and a tilde inside the path left as
 * they are; no change at all when expansion is off; and project variables left alone when there is
 * no project.
 */
package com.install4j.dsl.annotations;

import java.io.File;
import java.util.Map;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ConfigSectionExpandPathTest {

    /**
     * A project whose variable resolver knows one compiler variable.
     */
    private static class TestProject extends ProjectFile {
        /**
         * Resolves by plain text replacement, so any other ${...} reference passes through
         * untouched. Encoding and decoding return their input unchanged, and resolveValueIn
         * ignores the bundle and resolves the same way.
         */
        private final VariableResolver resolver = new VariableResolver() {
            @Override
            public String resolveValue(String value) {
                return value.replace("${compiler:sub}", "logs");
            }

            @Override
            public String encodeValue(String value) {
                return value;
            }

            @Override
            public String decodeValue(String value) {
                return value;
            }

            @Override
            public String resolveValueIn(String value, ResourceBundleSource bundle) {
                return resolveValue(value);
            }
        };

        @Override
        public VariableResolver getProjectOptions() {
            return resolver;
        }

        /**
         * Fixed values and empty bodies satisfy the remaining abstract members; none of the checks
         * below call them directly.
         */
        @Override
        protected String getVersionString() {
            return "1";
        }

        @Override
        protected int getTransformSequence() {
            return 0;
        }

        @Override
        protected void readContent(Element element) {
        }

        @Override
        protected void writeContent(Element element) {
        }

        @Override
        protected File getBaseDirectory() {
            return new File(".");
        }

        @Override
        protected String getDirectoryPath() {
            return "";
        }

        @Override
        protected String getRootElementName() {
            return "project";
        }
    }

    /**
     * Holds no changing state, so one instance is shared by all checks.
     */
    private static final TestProject PROJECT = new TestProject();

    /**
     * An empty anonymous subclass is enough to reach expandPath; a new section is made for each
     * call, so no check sees state left by another.
     */
    private static String expand(ProjectFile project, String path, boolean expand) {
        return new ConfigSection(project) {
        }.expandPath(path, expand);
    }

    @Test
    void resolvesProjectVariablesThenEnvironmentThenHome() {
        // Takes the first environment variable whose name fits the ${name} syntax and whose value
        // holds no "$", so the expected string need not allow for any further expansion of the
        // value.
        Map.Entry<String, String> env = System.getenv().entrySet().stream()
                .filter(e -> e.getKey().matches("\\w+") && !e.getValue().contains("$")).findFirst().orElse(null);
        assumeTrue(env != null);
        // For a variable X with value v, "~/${compiler:sub}/${X}" (with the platform separator)
        // must become home + "/logs/" + v: the project token, the environment reference and the
        // leading tilde are all replaced in one call.
        String path = "~" + File.separator + "${compiler:sub}" + File.separator + "${" + env.getKey() + "}";
        assertEquals(System.getProperty("user.home") + File.separator + "logs" + File.separator + env.getValue(),
                expand(PROJECT, path, true));
    }

    @Test
    void keepsUnknownEnvironmentVariablesAndInnerTilde() {
        // Only a tilde at the start of the path stands for the home directory; a reference to an
        // undefined environment variable is kept verbatim, so the whole path comes back unchanged.
        String path = "a" + File.separator + "~" + File.separator + "${NO_SUCH_VARIABLE_4711}";
        assertEquals(path, expand(PROJECT, path, true));
    }

    @Test
    void leavesPathAsStoredWithoutExpansion() {
        // With expansion off, neither the tilde nor the project token is touched, even though both
        // would resolve.
        assertEquals("~/${compiler:sub}", expand(PROJECT, "~/${compiler:sub}", false));
    }

    @Test
    void skipsProjectVariablesWithoutProject() {
        // Without a project there is no resolver, so the project token survives the environment
        // step and is returned as is.
        assertEquals("${compiler:sub}", expand(null, "${compiler:sub}", true));
    }
}
