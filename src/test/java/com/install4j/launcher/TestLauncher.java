package com.install4j.launcher;

import com.welneria.internal.license.LicenseDialog;
import com.welneria.internal.license.LicenseSettings;
import com.install4j.dsl.annotations.ConfigStore;
import com.install4j.dsl.annotations.ProjectFile;

import java.awt.Image;
import java.io.File;
import java.util.List;

/**
 * A launcher instance for tests of code that runs after the licence check, such as the console
 * formatting of build output. It never runs the check; its licence callbacks are never reached.
 * It counts as a GUI launcher, so that it leaves java.awt.headless alone for other tests.
 */
public class TestLauncher extends AbstractLauncher {

    private TestLauncher() {
        super(true);
    }

    public static void install() {
        if (getInstance() == null) {
            setInstance(new TestLauncher());
        }
    }

    @Override
    public String getAppName() {
        return "test";
    }

    @Override
    public void saveLicenseSettings() {
    }

    @Override
    protected void initGui() {
    }

    @Override
    protected void showConfig(ProjectFile config) {
    }

    @Override
    protected String getDistSubdir() {
        return null;
    }

    @Override
    protected LicenseSettings getLicenseSettings() {
        return null;
    }

    @Override
    protected ProjectFile loadConfig(String configFileName) {
        return null;
    }

    @Override
    protected String getSplashMessage() {
        return null;
    }

    @Override
    protected void onConfigLoaded(ProjectFile config) {
    }

    @Override
    protected ConfigStore getConfigModel() {
        return null;
    }

    @Override
    protected CommandLineParser createCommandLineParser() {
        return null;
    }

    @Override
    protected void applyCommandLine(CommandLineParser.CommandLineOptions commandLineOptions) {
    }

    @Override
    protected void prepareConfig(ProjectFile config) {
    }

    @Override
    protected String getPlatformDir() {
        return null;
    }

    @Override
    protected List<Image> getIconImages() {
        return List.of();
    }

    @Override
    protected LicenseDialog getLicenseDialog() {
        return null;
    }

    @Override
    protected boolean shouldUseTemplate() {
        return false;
    }

    @Override
    protected File getSourceFile() {
        return null;
    }

    @Override
    protected String getAppId() {
        return "test";
    }

    @Override
    protected void onLicenseExpired() {
    }

    @Override
    protected void onLicenseLimit() {
    }

    @Override
    protected void onLicenseNotSupported() {
    }

    @Override
    protected void onNoLicense() {
    }

    @Override
    protected void onLicenseInvalid() {
    }

    @Override
    protected void onLicenseBlocked() {
    }
}
