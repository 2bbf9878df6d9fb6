/*
 * Two roles that tell a launcher app bundle from an installer app bundle.
 */
package com.install4j.compiler.macos;

/**
 * What the executable of an app bundle starts: a launcher or the installer.
 */
public enum ExecutableRole {
    LAUNCHER,
    INSTALLER
}
