/*
 * Checks the project model without a window, mostly on OLD_PROJECT, a hand-written project in an
 * older format. Tests write it, often changed by a string replace, into the temp directory and
 * load it with loadFromPath. They then assert on the migrated model, on a save and reload, or on
 * the HTML report. firstAction and classPath reach the first screen's first action and the first
 * launcher's class path. The last test runs the resave check as a separate process and reads its
 * exit codes and output.
 */
package com.install4j;

import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.config.MediaSetsConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.config.application.StyleConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.runtime.beans.actions.misc.LoadResponseFileAction;
import com.install4j.steps.MainWindow;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ProjectModelTest {
    /**
     * transformSequenceNumber 7 makes loading run the migration. The file has two launchers, one
     * installer screen whose one action has no id, eleven media sets with ids 20 to 30, and a
     * build selection of media 23 only.
     */
    private static final String OLD_PROJECT = """
            <?xml version="1.0" encoding="UTF-8"?>
            <install4j version="10.0" transformSequenceNumber="7">
              <directoryPresets config="." />
              <application name="Demo" version="1.2" publisher="Example" />
              <files><entries><dirEntry mountPoint="100" file="dist" /></entries></files>
              <launchers>
                <launcher name="Demo" id="10">
                  <executable name="demo" executableMode="console" />
                  <java mainClass="demo.Main" />
                  <splashScreen show="true" />
                </launcher>
                <launcher name="Tool" id="11"><executable name="tool" /></launcher>
              </launchers>
              <installerGui>
                <applications>
                  <application id="installer" beanClass="com.install4j.runtime.beans.applications.InstallerApplication">
                    <screens>
                      <screen id="40" beanClass="com.install4j.runtime.beans.screens.WelcomeScreen">
                        <actions><action beanClass="com.install4j.runtime.beans.actions.misc.RequestPrivilegesAction"><condition>x</condition></action></actions>
                      </screen>
                    </screens>
                  </application>
                </applications>
              </installerGui>
              <mediaSets>
                <windows name="Windows" id="20" /><unixInstaller id="21" /><macosFolder id="22" /><windowsArchive id="23" />
                <msix id="24" /><unixArchive id="25" /><linuxRPM id="26" /><linuxDeb id="27" /><macosArchive id="28" />
                <macosFolderArchive id="29" /><genericUnix id="30" />
              </mediaSets>
              <buildIds buildAll="false"><mediaSet refId="23" /></buildIds>
            </install4j>
            """;

    @TempDir
    Path dir;

    @Test
    void anOlderProjectIsMigratedAndEverySectionIsRead() throws Exception {
        // Migration runs inside loadFromPath; the test never calls it directly.
        ProjectConfig project = ProjectConfig.loadFromPath(write("old.install4j", OLD_PROJECT).toString());

        assertEquals("Demo", project.getTemplates().getName(false));
        List<Launcher2> launchers = project.getLaunchers().getItems();
        assertEquals(2, launchers.size());
        assertEquals("demo.Main", launchers.get(0).getExecutableSettings().getJavaLauncherConfig().getMainClass(false));
        List<String> mediaTypes = project.getInstallers().getItems().stream().map(InstallerConfigBase::getElementName).toList();
        // The first ten loaded types must equal the supported names in their order, and the
        // eleventh must be unixArchive, so loading does not keep the order of the file.
        assertEquals(MediaSetsConfig.getSupportedMediaSetNames(), mediaTypes.subList(0, 10));
        assertEquals("unixArchive", mediaTypes.get(10));
        // buildAll="false" with one refId leaves only media file 23 selected for the build.
        assertEquals(List.of("23"), project.getRuntimes().getSelectedMediaSets().stream().map(InstallerConfigBase::getId).toList());
        // step 8 of the migration gives the action without an id the next free one
        assertEquals("41", firstAction(project).getId());
    }

    @Test
    void aStyleOfAnOlderProjectKeepsTheWidgetStyleItNamesByItsLegacyName() throws Exception {
        // The style refers to its widget style by a name, not by an id.
        String style = "<styles defaultStyleId=\"60\"><style id=\"60\" name=\"S\" beanClass=\"com.install4j.runtime.beans.styles.FormStyle\" widgetStyleName=\"Default widget style\" /></styles>";
        ProjectConfig project = ProjectConfig.loadFromPath(write("old.install4j", OLD_PROJECT.replace("</installerGui>", style + "</installerGui>")).toString());
        // without a widgetStyles element, the widget style is copied from the templates with a new id
        String widgetStyleId = project.getMedia().getAllWidgetStyles().get(0).getId();
        // The style's widget style id must point at the copied widget style.
        assertEquals(widgetStyleId, ((StyleConfig) project.getMedia().getStyles().get(0)).getWidgetStyleId());
    }

    @Test
    void newerFormatsAndExternalEntitiesAreRefused() throws Exception {
        // Sequence number 99 is beyond what this code reads, so loading fails with an IOException
        // saying "incompatible".
        Path newer = write("newer.install4j", OLD_PROJECT.replace("transformSequenceNumber=\"7\"", "transformSequenceNumber=\"99\""));
        IOException e = assertThrows(IOException.class, () -> ProjectConfig.loadFromPath(newer.toString()));
        assertTrue(e.getMessage().contains("incompatible"), e.getMessage());

        // a current file that names an external entity: it is not read
        Path secret = write("secret.txt", "secret");
        // Loading and saving yields a file in the current format, so the entity is the only thing
        // that differs; it overwrites the p.install4j written just before.
        ProjectConfig.loadFromPath(write("p.install4j", OLD_PROJECT).toString()).createFile(dir.resolve("p.install4j").toFile());
        // The DOCTYPE declares entity s as the secret file's URI, and the condition text
        // references it.
        String current = Files.readString(dir.resolve("p.install4j"))
                .replace("<install4j ", "<!DOCTYPE install4j [<!ENTITY s SYSTEM \"" + secret.toUri() + "\">]>\n<install4j ")
                .replace("<condition>x</condition>", "<condition>x&s;</condition>");
        ProjectConfig project = ProjectConfig.loadFromPath(write("entity.install4j", current).toString());
        // The condition stays "x", so nothing from the entity's file was added.
        assertEquals("x", firstAction(project).getCondition(false));
    }

    private static BeanConfig firstAction(ProjectConfig project) {
        // Applications index 0 is the installer, and its screen 0 is the welcome screen holding
        // the single action.
        ApplicationConfig installer = project.getMedia().getApplications().get(0);
        return ((ScreenConfig) installer.getScreens().get(0)).getActionConfigs().get(0);
    }

    @Test
    void copyingAnActionLeavesItsLiveBeanAttachedSoLaterEditsAreSaved() throws Exception {
        // The action class is swapped so the bean has the excludedVariables property the test
        // sets.
        ProjectConfig project = ProjectConfig.loadFromPath(write("old.install4j", OLD_PROJECT.replace("RequestPrivilegesAction", "LoadResponseFileAction")).toString());
        BeanConfig action = firstAction(project);
        // The bean is created before copy(); the edit made after the copy must still reach the
        // saved file.
        LoadResponseFileAction bean = (LoadResponseFileAction) action.getOrInstantiateBean();
        action.copy();
        bean.setExcludedVariables(new String[] {"proxy"});
        File saved = dir.resolve("saved.install4j").toFile();
        project.createFile(saved);

        BeanConfig reloaded = firstAction(ProjectConfig.loadFromPath(saved.getPath()));
        assertArrayEquals(new String[] {"proxy"}, ((LoadResponseFileAction) reloaded.getOrInstantiateBean()).getExcludedVariables());
    }

    @Test
    void aLinkWhoseTargetIsMissingIsNamedByTheTargetId() throws Exception {
        // The link is inserted as the first action; id 999 belongs to nothing in the file.
        ProjectConfig project = ProjectConfig.loadFromPath(write("old.install4j", OLD_PROJECT.replace("<actions>", "<actions><link id=\"50\" targetId=\"999\" />")).toString());
        BeanConfig link = firstAction(project);
        // toString starts with a capital letter, the quoted name with a lowercase one.
        assertEquals("Link to 999", link.toString());
        assertEquals("link to 999", link.getQuotedName());
    }

    @Test
    void aNewProjectComesFromTheTemplate() throws Exception {
        ProjectConfig project = ProjectConfig.createRootElement();
        assertTrue(project.isTemplateMode());
        // A new project takes the template's default name.
        assertEquals("My Application", project.getTemplates().getName(false));
        // the styles are copied from the application templates
        assertEquals(ProjectConfig.loadTemplates().getMedia().getStyles().size(), project.getMedia().getStyles().size());
        // Guards against the count comparison passing as zero equals zero.
        assertFalse(project.getMedia().getStyles().isEmpty());
    }

    @Test
    void savingAndLoadingAgainGivesTheSameFile() throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(write("old.install4j", OLD_PROJECT).toString());
        File first = dir.resolve("first.install4j").toFile();
        // The first save already holds the migrated form. Comparing the second save with the
        // first, not with OLD_PROJECT, checks that a load and save of a current file changes
        // nothing.
        project.createFile(first);
        File second = dir.resolve("second.install4j").toFile();
        ProjectConfig.loadFromPath(first.getPath()).createFile(second);
        assertEquals(Files.readString(first.toPath()), Files.readString(second.toPath()));
    }

    @Test
    void aCompilerVariableClassPathEntryKeepsFailOnErrorOffAfterSavingAndLoading() throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(write("old.install4j", OLD_PROJECT).toString());
        ClassPathList.CompilerVariable variable = new ClassPathList.CompilerVariable(project);
        variable.setName("LIBS");
        // failOnError is set off on purpose; the check is that off survives a save and load.
        variable.setFailOnError(false);
        classPath(project).add(variable);
        File saved = dir.resolve("saved.install4j").toFile();
        project.createFile(saved);

        List<ConfigSection> entries = classPath(ProjectConfig.loadFromPath(saved.getPath()));
        // The variable was appended, so it is the last of the expanded entries.
        assertFalse(((ClassPathList.CompilerVariable) entries.get(entries.size() - 1)).isFailOnError());
    }

    private static List<ConfigSection> classPath(ProjectConfig project) {
        // Launcher 0 is "Demo", the one with a Java main class and so a class path.
        return project.getLaunchers().getItems().get(0).getExecutableSettings().getJavaLauncherConfig().getClassPath().getExpandedEntries(false);
    }

    @Test
    void theSummaryListsEverySection() throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(write("old.install4j", OLD_PROJECT).toString());
        Path report = dir.resolve("report.html");
        // The window is built and used on the event thread and disposed in finally even if writing
        // fails. The IOException is wrapped because a Runnable cannot throw checked exceptions.
        SwingUtilities.invokeAndWait(() -> {
            MainWindow window = new MainWindow(project);
            try {
                window.getContext().writeReport(report.toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                window.dispose();
            }
        });
        String html = Files.readString(report);
        // Each step title must appear as an h2 heading.
        for (String step : List.of("General Settings", "Files", "Launchers", "Installer", "Media", "Build")) {
            assertTrue(html.contains("<h2>" + step + "</h2>"), step);
        }
        // The main class from the file shows that launcher details reach the report, not only
        // headings.
        assertTrue(html.contains("demo.Main"), html);
    }

    @Test
    void theResaveCheckReportsChangedFilesAndLoadErrors() throws Exception {
        Path old = write("old.install4j", OLD_PROJECT);
        // Schema validation is on in every run; failOnChanges is left out of one run below.
        List<String> properties = List.of("-Dinstall4j.schemaValidationTest=true", "-Dresave.failOnChanges=true");
        ConsoleRun changed = ConsoleRun.runMain("com.install4j.config.ResaveProjectFilesCheck",
                List.of(properties.get(0), properties.get(1), "-Dresave.files=" + old));
        // With failOnChanges, a file that resaving would change gives exit code 1 and a CHANGED
        // line naming it.
        assertEquals(1, changed.exitCode(), changed.err());
        assertTrue(changed.out().contains("CHANGED: " + old), changed.out());

        Path broken = write("broken.install4j", "<install4j");
        ConsoleRun failed = ConsoleRun.runMain("com.install4j.config.ResaveProjectFilesCheck",
                List.of(properties.get(0), properties.get(1), "-Dresave.files=" + old + File.pathSeparator + broken));
        assertEquals(2, failed.exitCode(), failed.err());

        ConsoleRun resaved = ConsoleRun.runMain("com.install4j.config.ResaveProjectFilesCheck",
                List.of(properties.get(0), "-Dresave.files=" + old));
        // Without failOnChanges the run exits 0. The next run, with the flag, also exits 0, which
        // shows this run wrote the resaved form back to the file.
        assertEquals(0, resaved.exitCode(), resaved.err());
        ConsoleRun unchanged = ConsoleRun.runMain("com.install4j.config.ResaveProjectFilesCheck",
                List.of(properties.get(0), properties.get(1), "-Dresave.files=" + old));
        assertEquals(0, unchanged.exitCode(), unchanged.err());
    }

    private Path write(String name, String content) throws IOException {
        // Overwrites any earlier file of that name and returns its path for loadFromPath.
        return Files.writeString(dir.resolve(name), content);
    }
}
