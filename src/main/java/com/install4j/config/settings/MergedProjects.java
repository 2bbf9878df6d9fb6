/*
 * Keeps the ordered list of merged projects and moves it to and from a single mergedProjects
 * container element. Lookups find entries by id or by the identity of their compiled
 * configuration, and rebasing is passed on to every entry. The compiled configurations of enabled
 * entries can be gathered with an optional filter, and writeSummary renders the list as an HTML
 * bullet list.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.gui.ProjectContext;
import com.install4j.build.model.project.summary.ProjectDescriber;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.config.ProjectConfig;
import com.install4j.config.SummaryWriter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jdom2.Element;

@XsdComplexType(inline = true)
public class MergedProjects extends ConfigSection implements SummaryWriter {

    @XsdElementName
    @XsdDoc("Projects that are merged into this one at compile time. → doc/concepts/mergedProjects.md")
    private static final String mergedProjectsElement = "mergedProjects";

    /**
     * Live list returned by getProjects; setProjects replaces it with the caller's list instead of
     * copying it.
     */
    private List<MergedProject> projects = new ArrayList<>();

    public MergedProjects(ProjectFile projectFile) {
        super(projectFile);
    }

    public List<MergedProject> getProjects() {
        return projects;
    }

    public MergedProject findProject(String id) {
        // Returns the first entry with an equal id, or null when none matches.
        for (MergedProject project : projects) {
            if (project.getId().equals(id)) return project;
        }

        return null;
    }

    public void setProjects(List<MergedProject> projects) {
        this.projects = projects;
    }

    @Override
    public void writeToElement(Element parentElement) {
        Element mergedProjectsContainer = new Element(mergedProjectsElement);
        for (MergedProject project : projects) {
            project.writeToElement(mergedProjectsContainer);
        }

        attachElement(mergedProjectsContainer, parentElement);
    }

    @Override
    public void readFromElement(Element parentElement) {
        Element mergedProjectsContainer = parentElement.getChild(mergedProjectsElement);
        // A missing container leaves the current list as it is; a present one replaces it.
        if (mergedProjectsContainer == null) return;

        projects.clear();
        for (Element projectElement : mergedProjectsContainer.getChildren()) {
            // Every child becomes a MergedProject, whatever its element name.
            MergedProject project = new MergedProject(getConfig());
            project.readFromElement(projectElement);
            projects.add(project);
        }
    }

    public void rebasePaths(File fromPath, File toPath) {
        for (MergedProject project : projects) {
            project.rebasePaths(fromPath, toPath);
        }
    }

    public List<ProjectConfig> getEnabledProjectConfigs() throws IOException {
        return getProjectConfigs(null);
    }

    public List<ProjectConfig> getProjectConfigs(Predicate<MergedProject> filter) throws IOException {
        List<ProjectConfig> result = new ArrayList<>();
        for (MergedProject project : getProjects()) {
            // Disabled entries are always skipped, and a null filter accepts every enabled one;
            // each hit calls getProjectConfig, which may throw IOException and abort the whole
            // list.
            if (project.isEnabled() && (filter == null || filter.test(project))) {
                result.add(project.getProjectConfig());
            }
        }
        return result;
    }

    public MergedProject findProjectByConfig(ProjectConfig compiledProject) throws IOException {
        for (MergedProject project : projects) {
            // Compared by identity, so only the exact instance returned by getProjectConfig
            // matches; each entry's configuration is fetched in turn.
            if (project.getProjectConfig() == compiledProject) {
                return project;
            }
        }
        return null;
    }

    @Override
    public void writeSummary(PrintWriter w, ProjectContext context) {
        // An empty list prints a plain note without a line break; otherwise each entry prints
        // "<li>" on its own line, followed by "<b>name</b> [file, description]</li>".
        if (projects.isEmpty()) {
            w.print("(no merged projects defined)");
        } else {
            w.println("<ul>");
            for (MergedProject project : projects) {
                w.println("<li>");
                w.print("<b>");
                w.print(project.getName(false));
                w.print("</b> [");
                w.print(project.getProjectFile());
                w.print(", ");
                w.print(ProjectDescriber.describe(project));
                w.println("]</li>");
            }
            w.println("</ul>");
        }
    }
}
