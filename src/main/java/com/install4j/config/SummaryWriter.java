/*
 * Callback for writing an object's summary into a report writer.
 */
package com.install4j.config;

import com.install4j.gui.ProjectContext;

import java.io.PrintWriter;

public interface SummaryWriter {
    void writeSummary(PrintWriter w, ProjectContext context);
}
