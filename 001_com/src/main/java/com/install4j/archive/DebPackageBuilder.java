package com.install4j.archive;

/**
 * Package metadata and maintainer scripts of a Linux package writer (RPM or DEB).
 */
public interface DebPackageBuilder {
    void setLicense(String license);

    void setOsVersion(String osVersion);

    void setDistributions(String distributions);

    void setPackageType(String packageType);

    void setPreInstallScript(String script);

    void setPostInstallScript(String script);

    void setPreUninstallScript(String script);

    void setPostUninstallScript(String script);
}
