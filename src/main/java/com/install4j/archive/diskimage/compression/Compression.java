/*
 * DmgBuilder uses this to choose whether each 1 MiB chunk is stored raw or deflated, and which
 * chunk type it records.
 */
package com.install4j.archive.diskimage.compression;

/**
 * How the blocks of a disk image are stored: raw or zlib-compressed.
 */
public enum Compression {
    NONE,
    ZLIB
}
