/*
 * Exercises the per-user settings store against a throwaway installation and home directory. setUp
 * points user.home at a temporary folder, builds an install tree holding a copy of the settings
 * template, clears both singletons and installs a minimal launcher; only then does
 * ConfigPaths.getInstance() create the settings file. The checks cover creation from the template,
 * the directory lock, the recent-projects list and its cap, saving and reloading through a second
 * ConfigPaths, and loading from another directory. tearDown restores the system properties and
 * clears both singletons so later tests start fresh.
 */
package com.install4j.dsl.annotations;

import com.install4j.config.ConfigPaths;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.launcher.CommandLineParser;
import com.welneria.internal.io.DirectoryLock;
import com.welneria.internal.license.LicenseDialog;
import com.welneria.internal.license.LicenseSettings;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ConfigStoreTest {

    /**
     * Supplies the program's directories; nothing else is used by the settings store.
     */
    private static class TestLauncher extends AbstractLauncher {
        TestLauncher() {
            super(true);
        }

        static void install(File installDir) {
            TestLauncher launcher = new TestLauncher();
            // The bin folder made in setUp is passed here, inside the temporary install tree that
            // also holds the resource and config folders.
            launcher.initPaths(new File(installDir, "bin"));
            setInstance(launcher);
        }

        @Override public String getAppName() { return "test"; }
        @Override protected String getAppId() { return "test"; }
        @Override public void saveLicenseSettings() { }
        @Override protected void initGui() { }
        @Override protected void showConfig(ProjectFile config) { }
        @Override protected String getDistSubdir() { return "dist"; }
        @Override protected LicenseSettings getLicenseSettings() { return null; }
        @Override protected ProjectFile loadConfig(String configFileName) { return null; }
        @Override protected String getSplashMessage() { return ""; }
        @Override protected void onConfigLoaded(ProjectFile config) { }
        /**
         * Hands the settings store back as the launcher's config model, so launcher and test share
         * one ConfigPaths instance.
         */
        @Override protected ConfigStore getConfigModel() { return ConfigPaths.getInstance(); }
        @Override protected CommandLineParser createCommandLineParser() { return null; }
        @Override protected void applyCommandLine(CommandLineParser.CommandLineOptions commandLineOptions) { }
        @Override protected void prepareConfig(ProjectFile config) { }
        @Override protected String getPlatformDir() { return ""; }
        @Override protected List<Image> getIconImages() { return List.of(); }
        @Override protected LicenseDialog getLicenseDialog() { return null; }
        @Override protected boolean shouldUseTemplate() { return false; }
        @Override protected File getSourceFile() { return null; }
        @Override protected void onLicenseExpired() { }
        @Override protected void onLicenseLimit() { }
        @Override protected void onLicenseNotSupported() { }
        @Override protected void onNoLicense() { }
        @Override protected void onLicenseInvalid() { }
        @Override protected void onLicenseBlocked() { }
    }

    @TempDir
    Path tmp;
    /**
     * Stays null when setUp is aborted by the assumption, which tells tearDown that user.home was
     * never changed.
     */
    private String userHome;
    /**
     * Read when the test instance is created, before setUp clears the property, so tearDown can
     * put the original value back.
     */
    private final String testConfigFile = System.getProperty(ConfigStore.CONFIG_FILE_PROPERTY);

    @BeforeEach
    void setUp() throws Exception {
        // The per-user settings directory is taken from user.home, unless the environment names one.
        assumeTrue(System.getenv("XDG_CONFIG_HOME") == null && System.getenv("APPDATA") == null);
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.resolve("home").toString());
        // the store under test finds its file itself, without the tests' settings file
        System.clearProperty(ConfigStore.CONFIG_FILE_PROPERTY);
        Path install = tmp.resolve("install");
        Files.createDirectories(install.resolve("bin"));
        Files.createDirectories(install.resolve("resource"));
        Files.createDirectories(install.resolve("config"));
        // The template comes from the test classpath and is copied to where the store looks for it
        // when it first creates the settings file.
        try (InputStream in = getClass().getResourceAsStream("/config/config_template.xml")) {
            Files.copy(in, install.resolve("config/config_template.xml"));
        }
        // Drops any instance built earlier, so the next getInstance() resolves its directory under
        // the redirected user.home.
        ConfigStore.replaceInstance(null);
        TestLauncher.install(install.toFile());
    }

    @AfterEach
    void tearDown() {
        if (userHome != null) {
            System.setProperty("user.home", userHome);
        }
        if (testConfigFile != null) {
            System.setProperty(ConfigStore.CONFIG_FILE_PROPERTY, testConfigFile);
        }
        // Clearing both singletons keeps the temporary directories from leaking into tests that
        // run afterwards.
        ConfigStore.replaceInstance(null);
        AbstractLauncher.clearInstance();
    }

    @Test
    void createsSettingsFromTemplateAndReadsSavedSettingsBack() throws Exception {
        ConfigPaths config = ConfigPaths.getInstance();
        File configFile = config.getConfigFile();
        // The first getInstance() must already have written the settings file, in a directory
        // named CONFIG_DIR_NAME that also holds the lock file.
        assertTrue(configFile.exists());
        assertEquals(ConfigPaths.CONFIG_DIR_NAME, configFile.getParentFile().getName());
        assertTrue(new File(configFile.getParentFile(), DirectoryLock.LOCK_FILE_NAME).exists());

        // Re-adding a project moves it to the front without making a duplicate: a gives [a], b
        // gives [b, a], a again gives [a, b].
        config.addRecentProject("a.install4j");
        config.addRecentProject("b.install4j");
        config.addRecentProject("a.install4j");
        config.setMultipleTabsNoticeShown(false);
        config.getUserState().setDirectory("projects");
        config.saveConfig();

        // A separate instance reading the same file proves the values reached disk through
        // saveConfig and are not just held in memory.
        ConfigPaths reloaded = new ConfigPaths();
        reloaded.load(false);
        assertEquals(List.of("a.install4j", "b.install4j"), reloaded.getRecentProjects());
        // After setMultipleTabsNoticeShown(false) is saved, the reloaded settings report the
        // notice as hidden.
        assertTrue(reloaded.isMultipleTabsNoticeHidden());
        assertEquals("projects", reloaded.getUserState().getDirectory());
    }

    @Test
    void keepsTenRecentProjects() {
        ConfigPaths config = ConfigPaths.getInstance();
        // Adds p0 to p10, eleven entries with the newest first; the list holds ten, so p10 leads
        // and p0, the oldest, is dropped.
        for (int i = 0; i < 11; i++) {
            config.addRecentProject("p" + i);
        }
        assertEquals(10, config.getRecentProjects().size());
        assertEquals("p10", config.getRecentProjects().get(0));
        assertFalse(config.getRecentProjects().contains("p0"));
    }

    @Test
    void loadsFromAnotherDirectoryOnlyIfItHasSettings() throws Exception {
        ConfigPaths config = ConfigPaths.getInstance();
        config.addRecentProject("x.install4j");
        config.saveConfig();

        ConfigPaths other = new ConfigPaths();
        // A directory with no settings file makes loadFromDirectory return false; the directory of
        // the saved file returns true and supplies its recent projects.
        assertFalse(other.loadFromDirectory(tmp.resolve("missing").toString()));
        assertTrue(other.loadFromDirectory(config.getConfigFile().getParent()));
        assertEquals(List.of("x.install4j"), other.getRecentProjects());
    }
}
