/*
 * Checks the command line compiler's option handling in two ways. ConsoleRun starts a separate JVM
 * when the exit code or console output must be seen. applyCommandLine parses options in this JVM
 * and reads back the BuildSettings of the application instance from getInstance. Every separate
 * run points test.configFile at a settings file in the temporary directory. BuildDriver is a main
 * class that also loads the project and calls onConfigLoaded after applying the options. The
 * in-process tests share that one application instance, so each reads the settings right after its
 * own applyCommandLine.
 */
package com.install4j;

import com.install4j.codesigning.SigningTestKeys;
import com.install4j.compiler.BuildSettings;
import com.install4j.compiler.BuildType;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.KeySourceType;
import com.install4j.config.variable.Variable;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.*;

class CommandLineAppTest {
    @TempDir
    Path dir;

    @Test
    void helpVersionAndMediaTypesEndTheRun() throws Exception {
        // config.xml is never created; only its path is passed to the child JVM.
        ConsoleRun help = ConsoleRun.run(dir.resolve("config.xml"), "--help");
        assertEquals(0, help.exitCode());
        assertTrue(help.err().contains("--list-media-types"), help.err());

        ConsoleRun version = ConsoleRun.run(dir.resolve("config.xml"), "-V");
        assertEquals(0, version.exitCode());
        assertTrue(version.out().startsWith("install4j version "), version.out());

        ConsoleRun mediaTypes = ConsoleRun.run(dir.resolve("config.xml"), "-M");
        assertEquals(0, mediaTypes.exitCode());
        // Counts the lines indented by two spaces: there are 10 media type entries.
        assertEquals(10, mediaTypes.out().lines().filter(line -> line.startsWith("  ")).count(), mediaTypes.out());
        assertTrue(mediaTypes.out().contains("  macosFolderArchive"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "--build-selected --build-ids=a p.install4j | cannot specify --build-selected and --build-ids",
            "-t -i p.install4j | cannot specify --test and --incremental",
            "-m windows,dmg p.install4j | 'dmg' is not a valid media type.",
            "-D NAME p.install4j | 'NAME' is not a valid variable definition",
            "-f missing.txt p.install4j | cannot read file 'missing.txt'",
            "--no-such-option p.install4j | unknown option '--no-such-option'",
            "-v | missing config file argument"})
    void badInputPrintsTheUsage(String args, String message) throws Exception {
        // Each case's argument string is split on single spaces into separate arguments.
        ConsoleRun run = ConsoleRun.run(dir.resolve("config.xml"), args.split(" "));
        // Every bad input exits with 1 and prints both the specific message and the usage line.
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains(message), run.err());
        assertTrue(run.err().contains("Usage: install4jc [OPTIONS] [config file]"), run.err());
    }

    @Test
    void variablesGoIntoTheBuildSettings() throws Exception {
        Path varFile = dir.resolve("vars.txt");
        // Writes a UTF-8 byte order mark first, then appends the text after it. The file has CRLF
        // line endings, an indented comment line and a line with a platform prefix.
        byte[] bom = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
        Files.write(varFile, bom);
        Files.writeString(varFile, "d=1\r\n  # a=comment\r\na=file\r\nwindows:b=file\r\n", java.nio.file.StandardOpenOption.APPEND);
        Path utf16File = dir.resolve("utf16.txt");
        // The UTF-16LE prefix on the -f value below selects this file's encoding.
        Files.writeString(utf16File, "e=\u00fc\n", StandardCharsets.UTF_16LE);

        // -D entries are split at commas, and each entry at its first '='. So "ID7:c=x=y" gives c
        // the value x=y, and a=define replaces the a=file read from the file.
        BuildSettings buildSettings = applyCommandLine("-t", "-n", "-f", varFile.toString(), "-f", "UTF-16LE:" + utf16File,
                "-D", "a=define,windows:b=w,ID7:c=x=y", "p.install4j");

        // Outer keys are the category before the colon, null for plain names.
        Map<String, Map<String, Variable>> variables = buildSettings.getVariableOverrides();
        assertEquals("1", variables.get(null).get("d").getValue());
        assertEquals("define", variables.get(null).get("a").getValue());
        assertEquals("\u00fc", variables.get(null).get("e").getValue());
        assertEquals("w", variables.get("windows").get("b").getValue());
        assertEquals("x=y", variables.get("ID7").get("c").getValue());
        // Exactly d, a and e: the commented line adds nothing, and windows:b is stored under
        // "windows".
        assertEquals(3, variables.get(null).size());
        assertEquals(BuildType.DRY_RUN, buildSettings.getBuildType());
        assertTrue(buildSettings.isNoCompression());
    }

    @Test
    void mediaSelectionGoesIntoTheBuildSettings() {
        // -m takes media types separated by ';', and -b takes ids separated by ','.
        BuildSettings buildSettings = applyCommandLine("-i", "-m", "windows;unixArchive", "-b", "7,8", "--win-keystore-password=secret", "p.install4j");
        assertEquals(BuildType.TEST_INSTALLER, buildSettings.getBuildType());
        assertArrayEquals(new String[]{"windows", "unixArchive"}, buildSettings.getMediaTypes());
        assertArrayEquals(new String[]{"7", "8"}, buildSettings.getBuildIds());
        assertEquals("secret", buildSettings.getKeyStorePasswords().get(com.install4j.compiler.build.SigningPlatform.WINDOWS));
    }

    @Test
    void theProjectIsLoadedWithTheVariables() throws Exception {
        Install4JApplication application = Install4JApplication.getInstance();
        // Starts from the template project in the application's config directory.
        Path project = Files.copy(application.getConfigDir().toPath().resolve("template.install4j"), dir.resolve("p.install4j"));
        applyCommandLine("-D", "v=1", project.toString());

        ProjectConfig projectConfig = (ProjectConfig) application.loadConfig(project.toString());
        // After loading, the project resolves ${compiler:v} to the value given with -D.
        assertEquals("1", projectConfig.getVariables().resolveValue("${compiler:v}"));
    }

    @Test
    void aSignedBuildWithoutPasswordOrConsoleSaysWhatIsMissing() throws Exception {
        SigningTestKeys.writeKeys(dir.toFile(), "CN=Test");
        ProjectConfig project = ProjectConfig.createRootElement();
        CodeSigningConfig signing = project.getTemplates().getCodeSigning();
        signing.setWindowsEnabled(true);
        signing.setWindowsKeySource(KeySourceType.PKCS12);
        signing.setWindowsPkcs12File(dir.resolve("key.p12").toString());
        project.getInstallers().addItem(new WindowsArchiveMedia(project));
        project.createFile(dir.resolve("p.install4j").toFile());
        // No --win-keystore-password is given, and ConsoleRun closes the child's input, so nothing
        // can supply the password.
        ConsoleRun run = ConsoleRun.runMain(BuildDriver.class.getName(), List.of("-Dtest.configFile=" + dir.resolve("config.xml")),
                "-d", dir.resolve("media").toString(), dir.resolve("p.install4j").toString());
        assertEquals(1, run.exitCode(), run.err());
        // The run must end with this message on standard error and exit code 1.
        assertTrue(run.err().endsWith("install4j: The build cannot continue without the password for the Windows key store.\n"), run.err());
    }

    /**
     * Builds from the command line where the program goes after the licence check.
     */
    public static class BuildDriver {
        public static void main(String[] args) throws Exception {
            Install4JApplication application = Install4JApplication.getInstance();
            CommandLineApp.CommandLineOptions options = (CommandLineApp.CommandLineOptions) new CommandLineApp().getOptions();
            options.parse(args);
            application.applyCommandLine(options);
            // The last argument is the project file.
            application.onConfigLoaded(application.loadConfig(args[args.length - 1]));
        }
    }

    private static BuildSettings applyCommandLine(String... args) {
        Install4JApplication application = Install4JApplication.getInstance();
        CommandLineApp.CommandLineOptions options = (CommandLineApp.CommandLineOptions) new CommandLineApp().getOptions();
        options.parse(args);
        application.applyCommandLine(options);
        return application.getBuildSettings();
    }
}
