/*
 * Builds a one-line summary of what a merged project contributes. A disabled project reads
 * "disabled" whatever its flags; otherwise the enabled merge flags are listed in a fixed order.
 */
package com.install4j.build.model.project.summary;

import com.install4j.config.settings.MergedProject;

import java.util.ArrayList;
import java.util.List;

/**
 * Short descriptions of merged projects for the project summary.
 */
public class ProjectDescriber {

    /**
     * What is merged from the project, e.g. "merges files, launchers", or "disabled".
     */
    public static String describe(MergedProject project) {
        if (!project.isEnabled()) {
            return "disabled";
        }
        List<String> parts = new ArrayList<>();
        if (project.isMergeFiles()) {
            parts.add("files");
        }
        if (project.isMergeLaunchers()) {
            parts.add("launchers");
        }
        if (project.isMergeInstallerApplications()) {
            parts.add("installer applications");
        }
        if (project.isMergeStyles()) {
            parts.add("styles");
        }
        // For example, files and styles enabled give "merges files, styles", and no flags give
        // "merges nothing".
        return parts.isEmpty() ? "merges nothing" : "merges " + String.join(", ", parts);
    }
}
