/*
 * Lets callers ask any media configuration which platform type it targets.
 */
package com.install4j.config.media;

import com.install4j.runtime.installer.MediaPlatformType;

/**
 * The settings of a media file for the platform that it is built for.
 */
public interface PlatformMediaConfig {
    MediaPlatformType getPlatformType();
}
