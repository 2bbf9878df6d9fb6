/*
 * Factory methods for JDOM output formats. Each one starts from a fresh Format, so changes one
 * caller makes never reach another.
 */
package com.welneria.internal.util;

import org.jdom2.output.Format;

/**
 * Output formats for writing XML with JDOM. Each call returns a new format that the caller may
 * change.
 */
public final class XmlFormats {

    private XmlFormats() {
    }

    /**
     * Indented by two spaces, one element per line.
     */
    public static Format prettyFormat() {
        return Format.getPrettyFormat().setIndent("  ");
    }

    /**
     * The format of files the program writes: pretty, UTF-8, with "\n" line ends on every platform.
     */
    public static Format createFormat() {
        // A fixed line separator keeps saved files byte-identical across operating systems.
        return prettyFormat().setEncoding("UTF-8").setLineSeparator("\n");
    }

    public static Format defaultFormat() {
        return createFormat();
    }

    /**
     * No added whitespace.
     */
    public static Format compactFormat() {
        // JDOM's compact format also normalizes whitespace inside text.
        return Format.getCompactFormat();
    }
}
