/*
 * Subclasses answer the abstract questions about the installer or uninstaller. build turns those
 * answers into nine string resources under fixed IDs, then hands over to the Windows executable
 * build of the base class. Booleans become "1" or "0", and the compression level becomes its
 * decimal text. The map used is the base class's string resource map, created as a TreeMap if none
 * was set, so resources put there earlier are kept and only these IDs are replaced.
 */
package com.install4j.compiler.windows;

import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.config.launcher.Launcher2;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the executable of an installer or uninstaller. Besides the launcher settings it writes
 * the installer settings of the hooks below as string resources that the installer stub reads.
 */
public abstract class ExecutableGenerator extends WindowsExeCompiler {
    /**
     * Fixed resource IDs, one per setting; the installer stub reads the values under these
     * numbers.
     */
    private static final int INSTALLER_ID = 20101;
    private static final int UNINSTALLER_ID = 20102;
    private static final int REQUIRE_JRE32_ID = 20103;
    private static final int SUPPRESS_PROGRESS_DIALOG_ID = 20104;
    private static final int COMPRESSION_LEVEL_ID = 20105;
    private static final int INSTALL_DIRS_KEY_ID = 20106;
    private static final int ALLOW_MULTIPLE_INSTALLATIONS_ID = 20107;
    private static final int SHOW_LOCATE_ID = 20108;
    private static final int TEST_BUILD_ID = 20109;

    public ExecutableGenerator(Launcher2 launcher, boolean bundled, Logger logger, MediaBuilder mediaBuilder, FileTreeNode fileStore) {
        super(launcher, bundled, logger, mediaBuilder, fileStore);
    }

    protected abstract boolean isRequireJre32();

    protected abstract boolean isInstaller();

    protected abstract boolean isUninstaller();

    protected abstract boolean isSuppressProgressDialog();

    protected abstract int getCompressionLevel();

    protected abstract boolean isConsoleExecutable();

    protected abstract String getInstallDirsKey();

    protected abstract boolean isAllowMultipleInstallations();

    protected abstract boolean isShowLocate();

    protected abstract boolean isTestBuild();

    /**
     * For installer executables this decides between a console and a GUI executable.
     */
    @Override
    protected boolean isInstallerMode() {
        return isConsoleExecutable();
    }

    @Override
    public void build(File launcherFile, File tempDir) throws BuildException, InterruptedException {
        // The entries are filled before super.build runs, so the base class has them when it
        // builds.
        Map<Integer, String> stringResources = getStringResources();
        if (stringResources == null) {
            stringResources = new TreeMap<>();
            // The new map is registered with the base class; filling a local map alone would not
            // reach the build.
            setStringResources(stringResources);
        }
        stringResources.put(INSTALLER_ID, toFlag(isInstaller()));
        stringResources.put(UNINSTALLER_ID, toFlag(isUninstaller()));
        stringResources.put(REQUIRE_JRE32_ID, toFlag(isRequireJre32()));
        stringResources.put(SUPPRESS_PROGRESS_DIALOG_ID, toFlag(isSuppressProgressDialog()));
        stringResources.put(COMPRESSION_LEVEL_ID, String.valueOf(getCompressionLevel()));
        // The only value stored as it is, with no conversion to a flag or a number.
        stringResources.put(INSTALL_DIRS_KEY_ID, getInstallDirsKey());
        stringResources.put(ALLOW_MULTIPLE_INSTALLATIONS_ID, toFlag(isAllowMultipleInstallations()));
        stringResources.put(SHOW_LOCATE_ID, toFlag(isShowLocate()));
        stringResources.put(TEST_BUILD_ID, toFlag(isTestBuild()));
        super.build(launcherFile, tempDir);
    }

    private static String toFlag(boolean b) {
        return b ? "1" : "0";
    }
}
