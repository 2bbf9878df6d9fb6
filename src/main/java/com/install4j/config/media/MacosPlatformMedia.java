/*
 * Lets code set and read which launcher a macOS media set starts, by its id.
 */
package com.install4j.config.media;

/**
 * A macOS media set that starts one of the project's launchers.
 */
public interface MacosPlatformMedia {
    String getLauncherId();

    void setLauncherId(String launcherId);
}
