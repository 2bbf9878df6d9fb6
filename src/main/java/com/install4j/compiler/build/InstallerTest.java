/*
 * Prepares and launches a test run of a built installer media file with the current build's
 * configuration, without rebuilding the media. runMediaTest extracts the media into a sibling
 * "<media>.test" directory and keeps the extracted i4jparams.conf as ".orig". On Windows and other
 * non-macOS systems the installer is run with an extract flag; on macOS the disk image is mounted
 * with hdiutil and its contents copied. Later runs reuse the extraction unless the media file is
 * newer than the ".orig" file, whose timestamp serves as the extraction marker. Every run then
 * copies the runtime jar and the builder's root folder into the app directory and splices selected
 * sections from ".orig" back into the new config. It then starts the installer without waiting for
 * it to finish.
 */
package com.install4j.compiler.build;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.ProcessUtil;
import com.welneria.internal.util.XmlUtil;
import com.install4j.api.Util;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class InstallerTest {

    /**
     * Sections whose content is taken from the extracted original config and put in place of the
     * same sections in the freshly copied config; each must exist in both documents.
     */
    private static final List<String> configSectionNames = Arrays.asList("launchers", "fileOptions", "uninstallDelete", "externalRoots");

    private InstallerTest() {
    }

    public static void runMediaTest(File mediaFile, MediaSetCompiler builder) throws IOException, InterruptedException, BuildException {
        Logger logger = builder.getLogger();
        // The canonical path fixes the sibling names, e.g. "/out/setup.exe" gives test directory
        // "/out/setup.exe.test".
        mediaFile = mediaFile.getCanonicalFile();

        File testDir = new File(mediaFile.getPath() + ".test");
        // failOnError is false because the test directory may not exist yet; on macOS this falls
        // back to testDir and is resolved again after the bundle has been copied.
        File appDir = resolveAppDirectory(testDir, false);
        File configFile = getConfigFile(appDir, false);
        File originalConfigFile = getConfigFile(appDir, true);

        logger.info("");

        boolean extractionNeeded = !testDir.exists();
        if (!extractionNeeded) {
            // If ".orig" is missing, lastModified is 0, so any existing test directory counts as
            // stale and is deleted and re-extracted.
            if (originalConfigFile.lastModified() < mediaFile.lastModified()) {
                logger.info("Media file has been rebuilt");
                FileUtil.deleteRecursively(testDir);
                extractionNeeded = true;
            } else {
                logger.info("Extracted files are up to date");
            }
        }

        if (extractionNeeded) {
            logger.info("Extracting media file to " + ConsoleFormatter.highlight(testDir.getPath()));
            // The extraction command is not given a destination; the config file must end up in
            // appDir afterwards, or the check below fails with a BuildException.
            if (Util.isWindows()) {
                extractInstaller(mediaFile, false);
            } else if (Util.isMacOS()) {
                copyMediaBundle(mediaFile, testDir);
                appDir = resolveAppDirectory(testDir, true);
                configFile = getConfigFile(appDir, false);
                originalConfigFile = getConfigFile(appDir, true);
            } else {
                // On systems other than Windows and macOS the media file is a script, so it is run
                // through /bin/sh.
                extractInstaller(mediaFile, true);
            }

            // Removes any stale ".orig" so the freshly extracted config can be renamed into its
            // place; the return values of delete and renameTo are not checked.
            originalConfigFile.delete();
            if (!configFile.exists()) {
                throw new BuildException("The config file " + configFile + " does not exist");
            }
            configFile.renameTo(originalConfigFile);
            // Stamping ".orig" with the current time makes the freshness check pass until the
            // media file is rebuilt after this moment.
            originalConfigFile.setLastModified(System.currentTimeMillis());
        }

        // Order matters: the new files are copied first, and the merge then rewrites configFile
        // with the original sections, so a copy done later could replace the merged config.
        copyNewConfiguration(appDir, builder);

        copyConfigElements(originalConfigFile, configFile);

        startInstallerTest(mediaFile, logger, testDir, appDir);
    }

    /**
     * On macOS, exactly one ".app" entry in testDir is required, and the app files live under its
     * Contents/Resources/app; a missing directory makes listFiles return null and takes the
     * fallback or error path.
     */
    private static File resolveAppDirectory(File testDir, boolean failOnError) throws BuildException {
        File appDir;
        if (Util.isMacOS()) {
            File[] contents = testDir.listFiles((dir, name) -> name.endsWith(".app"));
            if (contents != null && contents.length == 1) {
                appDir = new File(contents[0], "Contents/Resources/app");
            } else {
                if (failOnError) {
                    throw new BuildException("Expected one application bundle in extracted media file directory " + testDir);
                } else {
                    appDir = testDir;
                }
            }
        } else {
            appDir = testDir;
        }
        return appDir;
    }

    /**
     * Mounts the disk image, copies the mounted volume's contents into testDir, and then unmounts
     * it.
     */
    private static void copyMediaBundle(File mediaFile, File testDir) throws IOException, InterruptedException, BuildException {
        File sourceDir = mountMediaFile(mediaFile);
        testDir.mkdir();
        FileUtil.copyDirectory(sourceDir, testDir);
        unmountMediaFile(sourceDir);
    }

    /**
     * Walks up from the given file to the nearest ancestor whose name ends in ".app", e.g.
     * testDir/My.app/Contents/Resources/app gives testDir/My.app; BuildException if none.
     */
    private static File findAppBundle(File from) throws BuildException {
        File dir = from;
        while (dir != null) {
            if (dir.getName().endsWith(".app")) {
                break;
            }
            dir = dir.getParentFile();
        }
        if (dir == null) {
            throw new BuildException("Could not find installer bundle");
        }
        return dir;
    }

    private static File getConfigFile(File appDir, boolean original) {
        return new File(appDir, "i4jparams.conf" + (original ? ".orig" : ""));
    }

    private static File identityFile(File file) {
        return file;
    }

    /**
     * Uses a freshly emptied "<media>.dir" as the mount root; hdiutil places the volume as a
     * single subdirectory under it, and that subdirectory is returned.
     */
    private static File mountMediaFile(File mediaFile) throws IOException, InterruptedException, BuildException {
        File sourceDir = new File(mediaFile.getPath() + ".dir");
        FileUtil.deleteRecursively(sourceDir);
        if (!sourceDir.mkdir()) {
            throw new BuildException("Could not create " + sourceDir);
        }
        Process process = new ProcessBuilder("/usr/bin/hdiutil", "attach", mediaFile.getPath(), "-mountroot", sourceDir.getPath())
                .start();
        StringBuffer errorOutput = new StringBuffer();
        ProcessUtil.readOutput(process, errorOutput, false);
        // waitFor must come before exitValue, which would otherwise throw while the process is
        // still running.
        process.waitFor();
        if (process.exitValue() != 0) {
            throw new BuildException("Could not mount media file with message:\n\n" + errorOutput);
        }

        File[] files = sourceDir.listFiles();
        if (files == null || files.length != 1) {
            throw new BuildException("Expected a single directory in directory "+sourceDir);
        }
        return files[0];
    }

    /**
     * After unmounting, the now-empty mount root is deleted, with up to 10 attempts 200 ms apart
     * (about 2 seconds) in case it cannot be removed right away.
     */
    private static void unmountMediaFile(File sourceDir) throws IOException, InterruptedException, BuildException {
        Process process = new ProcessBuilder("umount", sourceDir.getPath()).start();

        StringBuffer errorOutput = new StringBuffer();
        ProcessUtil.readOutput(process, errorOutput, false);
        process.waitFor();
        if (process.exitValue() != 0) {
            throw new BuildException("Could not unmount media file with message:\n\n" + errorOutput);
        }

        File directory = sourceDir.getParentFile();
        for (int i = 0; i < 10; i++) {
            if (directory.delete()) return;
            Thread.sleep(200);
        }

        throw new BuildException("Could not delete "+directory);
    }

    /**
     * Runs the media file with the "__i4j_extract_and_exit" argument, prefixed with /bin/sh when
     * useSh is set, and turns a non-zero exit into a BuildException carrying the collected output.
     */
    private static void extractInstaller(File mediaFile, boolean useSh) throws IOException, InterruptedException, BuildException {
        List<String> command = new ArrayList<>();
        command.add(mediaFile.getPath());
        command.add("__i4j_extract_and_exit");
        Process process = createProcessBuilder(command, useSh)
                .start();
        StringBuffer errorOutput = new StringBuffer();
        ProcessUtil.readOutput(process, errorOutput, false);
        process.waitFor();
        if (process.exitValue() != 0) {
            throw new BuildException("Extracting installer failed with message:\n\n" + errorOutput);
        }
    }

    /**
     * On macOS, "open -n" starts a new instance of the bundle; elsewhere the executable gets
     * "__i4j_lang_restart" ahead of the extra arguments; the process is not waited for, and its
     * output is drained by consumeOutput.
     */
    private static void launchProcess(File mainExe, File workingDir, List<String> additionalArgs, boolean useSh) throws IOException {
        List<String> processCommand = new ArrayList<>();
        if (Util.isMacOS()) {
            processCommand.add("/usr/bin/open");
            processCommand.add("-n");
        }
        processCommand.add(mainExe.getPath());
        if (!Util.isMacOS()) {
            processCommand.add("__i4j_lang_restart");
        }
        processCommand.addAll(additionalArgs);
        Process process = createProcessBuilder(processCommand, useSh)
                .directory(workingDir)
                .start();
        ProcessUtil.consumeOutput(process);
    }

    /**
     * Prepends "/bin/sh" to the caller's list in place, so that list must be mutable; both callers
     * pass freshly built ArrayLists.
     */
    private static ProcessBuilder createProcessBuilder(List<String> processCommand, boolean useSh) {
        if (useSh) {
            processCommand.addFirst("/bin/sh");
        }
        return new ProcessBuilder(processCommand);
    }


    /**
     * destDir is the app directory: i4jruntime.jar comes from the builder's output directory, and
     * the rest from the builder's root folder tree.
     */
    private static void copyNewConfiguration(File destDir, MediaSetCompiler builder) throws IOException {
        builder.getLogger().info("Copying new configuration files");

        FileUtil.copyFile(new File(builder.getOutputDirectory(), "i4jruntime.jar"), new File(identityFile(destDir),"i4jruntime.jar"));
        TreeCopier.copyTree(builder.getRootFolder(), destDir, true, DebugInstallerBuilder.executableMode);
    }

    private static void copyConfigElements(File sourceFile, File destFile) throws IOException, BuildException {
        Document sourceDocument = parseDocument(sourceFile);
        Element sourceRoot = sourceDocument.getRootElement();

        Document destDocument = parseDocument(destFile);
        Element destRoot = destDocument.getRootElement();
        for (String configSectionName : configSectionNames) {
            Element sourceElement = sourceRoot.getChild(configSectionName);
            Element destElement = destRoot.getChild(configSectionName);
            // The original section is inserted at the new section's index before the new one is
            // removed, so the section keeps its position among its siblings.
            destRoot.addContent(destRoot.indexOf(destElement), sourceElement.clone());
            destRoot.removeContent(destElement);
        }

        XMLOutputter outputter = new XMLOutputter(XmlUtil.createFormat());
        // The file is rewritten with full-whitespace trimming of text content, using a format
        // derived from XmlUtil.createFormat.
        Format format = outputter.getFormat().setTextMode(Format.TextMode.TRIM_FULL_WHITE);
        XMLOutputter outputter2 = new XMLOutputter(format);
        try (FileOutputStream fos = new FileOutputStream(destFile)) {
            outputter2.output(destDocument, fos);
        }
    }

    private static Document parseDocument(File source) throws IOException, BuildException {
        Document sourceDocument;
        try (FileInputStream fis = new FileInputStream(source)) {
            InputStream is = new BufferedInputStream(fis);
            SAXBuilder builder = new SAXBuilder();
            // the config files need no external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            try {
                sourceDocument = builder.build(is);
            } catch (JDOMException e) {
                // Parse errors are wrapped in a BuildException so callers handle only IOException
                // and BuildException.
                throw new BuildException(e);
            }
        }
        return sourceDocument;
    }

    private static void startInstallerTest(File mediaFile, Logger logger, File testDir, File appDir) throws IOException, BuildException {
        logger.info("Starting installer");
        // On Windows the media executable itself is restarted with a -J-D property holding the
        // text of testDir/unextracted.txt; on macOS the bundle above appDir is opened; elsewhere
        // the media script is run through sh, always with testDir as working directory.
        if (Util.isWindows()) {
            List<String> additionalArgs = Collections.singletonList("-J-Dexe4j.unextractedPositionRestart=" + FileUtil.readText(new File(testDir, "unextracted.txt")));
            launchProcess(mediaFile, testDir, additionalArgs, false);
        } else if (Util.isMacOS()) {
            File appBundle = findAppBundle(appDir);
            launchProcess(appBundle, testDir, Collections.emptyList(), false);
        } else {
            launchProcess(mediaFile, testDir, Collections.emptyList(), true);
        }

        logger.info("");
        logger.info(ConsoleFormatter.underline("Note: ") + "When you change files, you have to rebuild the media file, otherwise you will not see those changes in the installer test.");
    }

}
