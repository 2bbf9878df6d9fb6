package com.install4j.runtime.installer.config;

/**
 * Supplies a group to the installer runtime.
 */
public interface GroupProvider {
}
