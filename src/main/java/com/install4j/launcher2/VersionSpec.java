/*
 * Parses the Java version string attached to each VM option into a VersionSpec. A spec matches
 * everything, holds a quoted or unquoted wildcard pattern, or bounds the major version to exactly,
 * at most, at least or between given numbers. parse turns a VmOptions list into specs in option
 * order, and isValid reports whether a string parses. describe renders a spec as text, which
 * ExeLauncherConfig writes next to the option's source line.
 */
package com.install4j.launcher2;

import com.install4j.b.b.classpath.JvmOption;
import com.install4j.b.b.classpath.VmOptions;

import java.util.ArrayList;
import java.util.List;

public class VersionSpec {

    /**
     * Upper bound stored for ALL and MIN specs to stand for no limit.
     */
    public static final int UNBOUNDED = 100000;

    public enum VersionType {
        ALL,
        WILDCARD,
        EQUAL,
        RANGE,
        MIN,
        MAX;

        /**
         * True for EQUAL, RANGE, MIN and MAX, the types that compare major numbers.
         */
        public static boolean isSpecific(VersionType t) {
            return t != WILDCARD && t != ALL;
        }
    }

    private final VersionType type;
    private final String pattern;
    private final int minMajor;
    private final int maxMajor;
    private final String source;

    private VersionSpec(String v, String source) throws NumberFormatException {
        this.source = source;
        v = v.trim();
        // ALL is tested before the quoted case, so '"*"' becomes ALL rather than a WILDCARD with
        // pattern '*'. An empty string and '*' likewise cover 0 to UNBOUNDED.
        if (v.isEmpty() || v.equals("*") || v.equals("\"*\"")) {
            type = VersionType.ALL;
            pattern = "*";
            minMajor = 0;
            maxMajor = UNBOUNDED;
        } else if (v.startsWith("\"") && v.endsWith("\"")) {
            type = VersionType.WILDCARD;
            pattern = v.substring(1, v.length() - 1);
            minMajor = 0;
            maxMajor = 0;
        } else if (v.contains("?") || v.contains("*")) {
            type = VersionType.WILDCARD;
            pattern = v;
            minMajor = 0;
            maxMajor = 0;
        } else {
            pattern = "";
            // The position of the first dash picks the type: '11' is EQUAL 11..11, '-17' is MAX
            // 0..17, '9-' is MIN 9..UNBOUNDED and '1.8-11' is RANGE 8..11.
            int indexOfDash = v.indexOf("-");
            if (indexOfDash == -1) {
                minMajor = parseMajor(v);
                maxMajor = minMajor;
                type = VersionType.EQUAL;
            } else if (indexOfDash == 0) {
                v = v.substring(1).trim();
                minMajor = 0;
                maxMajor = parseMajor(v);
                type = VersionType.MAX;
            } else if (indexOfDash == v.length() - 1) {
                v = v.substring(0, v.length() - 1).trim();
                minMajor = parseMajor(v);
                maxMajor = UNBOUNDED;
                type = VersionType.MIN;
            } else {
                String min = v.substring(0, indexOfDash).trim();
                String max = v.substring(indexOfDash + 1).trim();
                minMajor = parseMajor(min);
                maxMajor = parseMajor(max);
                type = VersionType.RANGE;
            }
        }
    }

    private int parseMajor(String str) {
        // Only a leading '1.' is dropped, so '1.8' gives 8. '1.8.0' or '11.0' still contain a dot,
        // so Integer.parseInt throws the NumberFormatException that isValid and parse depend on.
        if (str.startsWith("1.")) {
            str = str.substring(2);
        }
        return Integer.parseInt(str);
    }

    public VersionType getType() {
        return type;
    }

    public String getPattern() {
        return pattern;
    }

    public int getMinMajor() {
        return minMajor;
    }

    public int getMaxMajor() {
        return maxMajor;
    }

    public String getSource() {
        return source;
    }

    public String describe() {
        if (type == VersionType.WILDCARD || type == VersionType.ALL) {
            // Pattern types print '*' followed by the pattern, so ALL gives '**'. Numeric types
            // print 'min-max', e.g. '11-11' for EQUAL 11 or '9-100000' for MIN 9.
            return "*" + pattern;
        } else {
            return minMajor + "-" + maxMajor;
        }
    }

    public static boolean isValid(String versionString) {
        try {
            new VersionSpec(versionString, "");
            return true;
        } catch (NumberFormatException ignore) {
            return false;
        }
    }

    public static List<VersionSpec> parse(VmOptions options) throws BuildException {
        List<VersionSpec> result = new ArrayList<VersionSpec>();
        // The first option whose version fails to parse aborts the whole list with a
        // BuildException that keeps the NumberFormatException as its cause.
        for (JvmOption option : options.getVmOptions()) {
            String versionString = option.getJavaVersion(true);
            try {
                result.add(new VersionSpec(versionString, option.getLine(true)));
            } catch (NumberFormatException e) {
                throw new BuildException("Could not parse VM specific options: " + versionString + ". Only the major version can be specified.\nYou can specify a string comparison with wildcards in quotes to select more specific releases.", e);
            }
        }
        return result;
    }
}
