/*
 * Writes the text of a TextContent to a print writer, or captures that text as a string through an
 * ExtendedPrintWriter over a StringWriter.
 */
package com.install4j.compiler;

import com.welneria.internal.io.ExtendedPrintWriter;
import com.install4j.config.launcher.TextContent;
import com.install4j.launcher2.BuildException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ConfigWriter {

    /**
     * A null holder writes nothing, so configToString then returns an empty string.
     */
    public static void writeConfig(PrintWriter printWriter, TextContent textContentHolder) {
        if (textContentHolder != null) {
            printWriter.println(textContentHolder.getText(true));
        }
    }

    public static String configToString(TextContent textContentHolder) throws BuildException {
        StringWriter writer = new StringWriter(16);
        ExtendedPrintWriter indentedWriter = new ExtendedPrintWriter(writer);
        writeConfig(indentedWriter, textContentHolder);
        // Flushing before the buffer is read makes sure text held in the print writer reaches the
        // StringWriter.
        indentedWriter.flush();
        return writer.getBuffer().toString();
    }
}
