/*
 * Lists where a chosen file lies; external is the only location here.
 */
package com.install4j.core.design.editor.editors;

/**
 * Where a file chosen for a property lies; EXTERNAL files are read from the build machine.
 */
public enum FileLocationMode {
    EXTERNAL
}
