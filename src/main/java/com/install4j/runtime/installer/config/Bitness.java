/*
 * Tells 32-bit from 64-bit Windows media, with a neutral value for everything else.
 */
package com.install4j.runtime.installer.config;

/**
 * Bitness of the Windows media an installer was built for; UNDEFINED for other platforms.
 */
public enum Bitness {
    UNDEFINED, BIT32, BIT64
}
