/*
 * Lets package writers accept metadata and maintainer scripts through one interface. The four
 * defaults do nothing unless a writer overrides them, and DebControlFileWriter does not override
 * them.
 */
package com.install4j.archive;

/**
 * Package metadata and maintainer scripts of a Linux package writer (RPM or DEB).
 */
public interface DebPackageBuilder {
    /**
     * The following four are header fields of RPM; a Debian control file has none of them.
     */
    default void setLicense(String license) {
    }

    default void setOsVersion(String osVersion) {
    }

    default void setDistributions(String distributions) {
    }

    default void setPackageType(String packageType) {
    }

    void setPreInstallScript(String script);

    void setPostInstallScript(String script);

    void setPreUninstallScript(String script);

    void setPostUninstallScript(String script);
}
