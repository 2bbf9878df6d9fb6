/*
 * Prints a nested HTML list for each installer application: a section with the startup screen,
 * then the screens. Each bean appears with its escaped name, its ID if the options ask for it, its
 * type and a disabled mark. Screens recurse into their actions and groups into their beans, each
 * child list inside the parent's list item.
 */
package com.install4j.config;

import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.GroupConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.report.ReportOptions;
import com.install4j.report.TableWriter;
import com.welneria.internal.text.HtmlUtil;

import java.io.PrintWriter;
import java.util.List;

/**
 * Writes the installer applications and styles of a project summary: each bean with its type,
 * nested as in the project (screens with their actions, groups with their beans).
 */
public class ItemSummaryWriter {
    private final ReportOptions options;
    private final ProjectConfig projectConfig;

    public ItemSummaryWriter(ReportOptions options, ProjectConfig projectConfig) {
        this.options = options;
        this.projectConfig = projectConfig;
    }

    public void writeApplication(PrintWriter pw, ApplicationConfig applicationConfig) {
        TableWriter.startSection(pw, applicationConfig.getDisplayName(), null);
        // List.of throws a NullPointerException for a null element, so the application must have a
        // startup screen.
        writeBeans(pw, List.of(applicationConfig.getStartupScreen()));
        writeBeans(pw, applicationConfig.getScreens());
        TableWriter.endSection(pw);
    }

    /**
     * Disabled beans are marked as such.
     */
    public void writeBeans(PrintWriter pw, List<BeanConfig> beans) {
        if (beans.isEmpty()) {
            // No empty <ul> is written for a bean without children.
            return;
        }
        pw.println("<ul>");
        for (BeanConfig bean : beans) {
            pw.print("<li><b>" + HtmlUtil.escape(bean.getDisplayName()) + "</b>");
            if (options.showIds()) {
                pw.print(" <font color=\"#888888\">[ID " + HtmlUtil.escape(bean.getDisplayedId()) + "]</font>");
            }
            if (bean.getType() != null) {
                // The name is lowercased and underscores become spaces, e.g. SOME_TYPE gives "some
                // type".
                pw.print(" (" + bean.getType().name().toLowerCase().replace('_', ' ') + ")");
            }
            if (!bean.isEnabled()) {
                pw.print(" <i>disabled</i>");
            }
            if (bean instanceof ScreenConfig screenConfig) {
                // The nested list is printed before </li>, so it belongs to this item.
                writeBeans(pw, screenConfig.getActionConfigs());
            } else if (bean instanceof GroupConfig<?> groupConfig) {
                writeBeans(pw, groupConfig.getBeanConfigs());
            }
            pw.println("</li>");
        }
        pw.println("</ul>");
    }
}
