package com.install4j.runtime.installer.config;

/**
 * Supplies a form component to the installer runtime.
 */
public interface FormComponentProvider {
}
