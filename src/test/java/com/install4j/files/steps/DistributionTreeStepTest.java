/*
 * Tests how a project's file settings hold distribution entries and components. The cases cover
 * the report written through the distribution tree and components steps, saving a component tree
 * that contains folders, and keeping a directory entry's exclusions through a save and load to
 * disk and through cloning. The last case expands a variable entry into file entries. Each test
 * builds its own ProjectConfig, so no state is shared between them.
 */
package com.install4j.files.steps;

import com.install4j.config.FileSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.component.Component2;
import com.install4j.config.component.ComponentNode;
import com.install4j.config.component.Folder;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.distribution.EntryItem;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.VariableEntry;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.gui.ProjectContext;
import com.install4j.report.ReportOptions;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DistributionTreeStepTest {

    @Test
    void reportShowsDistributionTreeAndComponents() {
        ProjectConfig project = new ProjectConfig();
        FileSettings files = project.getFileSettings();
        FileEntry entry = new FileEntry(project);
        entry.setFile("lib/app.jar");
        files.addEntry(entry);
        Component2 component = new Component2(project);
        component.setName("Core");
        files.setComponents(new ArrayList<>(List.of(component)));
        ProjectContext context = new ProjectContext(project);
        DistributionTreeStep treeStep = new DistributionTreeStep(context, true);
        ComponentsStep componentsStep = new ComponentsStep(context, true);
        // Both steps get lateInit before they are registered with the context under their titles,
        // and the report is written only after that.
        treeStep.lateInit();
        componentsStep.lateInit();
        context.addStep(treeStep, DistributionTreeStep.TITLE);
        context.addStep(componentsStep, ComponentsStep.TITLE);

        StringWriter out = new StringWriter();
        files.writeReport(new PrintWriter(out), context, new ReportOptions(false));

        // The report text is passed as the failure message so a failed check shows what was
        // written.
        assertTrue(out.toString().contains("lib/app.jar"), out.toString());
        assertTrue(out.toString().contains("Core"), out.toString());
    }

    @Test
    void savedComponentTreeKeepsFolderChildren() {
        ProjectConfig project = new ProjectConfig();
        Folder folder = new Folder(project);
        Component2 component = new Component2(project);
        folder.setChildren(new ArrayList<>(List.of(component)));
        project.getFileSettings().setComponents(new ArrayList<>(List.of(folder)));
        ComponentsStep step = new ComponentsStep(new ProjectContext(project), true);
        step.lateInit();

        // Saving writes the step's tree back into the file settings; the checks below expect the
        // same folder with its child component still inside it, not a flattened list.
        step.saveConfiguration();

        List<ComponentNode> saved = project.getFileSettings().getComponents();
        assertEquals(List.of(folder), saved);
        assertEquals(List.of(component), ((Folder)saved.get(0)).getChildren());
    }

    @Test
    void directoryExclusionsSurviveSaving(@TempDir File dir) throws Exception {
        ProjectConfig project = ProjectConfig.createRootElement();
        DirectoryEntry2 entry = new DirectoryEntry2(project);
        entry.setFile("dist");
        EntryItem excluded = new EntryItem(project);
        excluded.setLocation("lib/old.jar");
        entry.getExclusions().getEntries().add(excluded);
        project.getFileSettings().addEntry(entry);
        // The project is written to p.install4j and read back through ProjectConfig.loadFromPath,
        // so the exclusion must survive both a save and a load.
        project.createFile(new File(dir, "p.install4j"));

        ProjectConfig loaded = ProjectConfig.loadFromPath(new File(dir, "p.install4j").getPath());

        DirectoryEntry2 loadedEntry = (DirectoryEntry2)loaded.getFileSettings().getEntries(false).get(0);
        // The assertion expects resolveLocation(false) to return the location exactly as it was
        // set.
        assertEquals(List.of("lib/old.jar"), loadedEntry.getExclusions().getEntries().stream().map(e -> e.resolveLocation(false)).toList());
    }

    @Test
    void aPastedDirectoryEntryKeepsItsOwnExclusions() {
        ProjectConfig project = new ProjectConfig();
        DirectoryEntry2 entry = new DirectoryEntry2(project);
        EntryItem excluded = new EntryItem(project);
        excluded.setLocation("lib/old.jar");
        entry.getExclusions().getEntries().add(excluded);
        // copy and paste in the file tree add clones
        DirectoryEntry2 pasted = (DirectoryEntry2)entry.clone();
        assertEquals(List.of("lib/old.jar"), pasted.getExclusions().getEntries().stream().map(e -> e.resolveLocation(false)).toList());
        // Clearing the clone's exclusions must leave the original's single exclusion in place, so
        // the clone may not share the exclusion list.
        pasted.getExclusions().getEntries().clear();
        assertEquals(1, entry.getExclusions().getEntries().size());
    }

    @Test
    void variableEntryBecomesOneFileEntryPerListedFile() {
        ProjectConfig project = new ProjectConfig();
        PlatformVariable jars = new PlatformVariable(project);
        jars.setName("jars");
        // Two paths joined with the platform path separator, for example lib/a.jar:lib/b.jar on
        // Unix or lib/a.jar;lib/b.jar on Windows.
        jars.setValue("lib/a.jar" + File.pathSeparator + "lib/b.jar");
        project.getTemplates().getCompilerVariables().getItems().add(jars);
        VariableEntry entry = new VariableEntry(project);
        entry.setName("jars");
        project.getFileSettings().addEntry(entry);

        // getEntries(true) is expected to replace the variable entry named jars with one FileEntry
        // per path in its value, in order; the cast would fail on any other entry type.
        List<String> files = project.getFileSettings().getEntries(true).stream().map(e -> ((FileEntry)e).getFile(false)).toList();

        assertEquals(List.of("lib/a.jar", "lib/b.jar"), files);
    }
}
