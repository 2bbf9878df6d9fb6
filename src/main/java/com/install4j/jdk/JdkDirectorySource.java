/*
 * Adds a local JDK directory to the provider and release of JdkProvider2.
 */
package com.install4j.jdk;

import java.io.File;

/**
 * A JDK taken from a directory instead of a provider release.
 */
public interface JdkDirectorySource extends JdkProvider2 {
    File getDirectory();
}
