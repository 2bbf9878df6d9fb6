/*
 * Splits a bundle file name into platform and version once, in the constructor. Entries are
 * ordered by their whole name.
 */
package com.install4j.config.jre;

/**
 * A JRE bundle archive in the bundle directory, named "platform-version", for example
 * "windows-amd64-17.0.2" for the platform "windows-amd64".
 */
public class BundleEntry implements Comparable<BundleEntry> {
    private final String name;
    private final String platform;
    private final String version;

    /**
     * Throws IllegalArgumentException for a name without a platform and a version that starts
     * with a digit.
     */
    public BundleEntry(String name) {
        // The last hyphen separates the parts, so the platform may itself contain hyphens:
        // "windows-amd64-17.0.2" splits at index 13 into "windows-amd64" and "17.0.2". Names with
        // no hyphen, a leading or trailing hyphen, or a version such as "x1" are rejected.
        int index = name.lastIndexOf('-');
        if (index <= 0 || index == name.length() - 1 || !Character.isDigit(name.charAt(index + 1))) {
            throw new IllegalArgumentException("Not a JRE bundle name: " + name);
        }
        this.name = name;
        this.platform = name.substring(0, index);
        this.version = name.substring(index + 1);
    }

    public String getName() {
        return name;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The name does not record a JDK provider, so this is null.
     */
    public String getJdkProviderId() {
        return null;
    }

    public String getRelease() {
        return version;
    }

    @Override
    public int compareTo(BundleEntry other) {
        // Plain string order, so "linux-x64-9" sorts after "linux-x64-17".
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
