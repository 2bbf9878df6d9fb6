/*
 * Puts a launcher's VM options file into the file tree. An existing file is rewritten with
 * platform line endings and keeps its timestamp. Otherwise a file is generated from a default
 * template or from configured content, depending on the launcher's mode. Rewritten and generated
 * files are temp files in the output directory.
 */
package com.install4j.compiler.build;

import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.UninstallMode;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher.VmOptionsFile;
import com.install4j.config.launcher.VmOptionsFileMode;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class VmOptionsWriter {

    private final Logger log;
    private final File tempDir;
    @NotNull
    private final MediaSetCompiler context;

    public VmOptionsWriter(MediaSetCompiler context) {
        this.log = context.getLogger();
        this.tempDir = context.getOutputDirectory();
        this.context = context;
    }

    /**
     * Returns true only when a file was generated; adapting an existing file, or the NONE mode
     * falling through the switch, returns false.
     */
    public boolean writeOptionsFile(FileTreeNode root, Launcher2 launcher, String vmOptionsFileName, boolean windows) throws BuildException, IOException {
        VmOptionsFile vmOptionsFile = launcher.getVmOptionsFile();
        // Adaptation runs first, so a file already in the tree always wins; the warning below is
        // logged only if the configuration asked for generation.
        if (!adaptForCrossPlatform(root, vmOptionsFileName, windows)) {
            switch (vmOptionsFile.getMode()) {
                case TEMPLATE:
                    generateOptionsFile(root, vmOptionsFileName, getDefaultTemplate(), windows, launcher);
                    return true;
                case CONTENT:
                    generateOptionsFile(root, vmOptionsFileName, vmOptionsFile.getContent(true), windows, launcher);
                    return true;
            }
        } else {
            if (vmOptionsFile.getMode() != VmOptionsFileMode.NONE) {
                log.warning("\"" + vmOptionsFileName + "\" already exists, it will not be generated as specified in the launcher wizard.", "vmOptionsFileExists");
            }
        }
        return false;
    }

    private String getDefaultTemplate() {
        return "# Enter one VM parameter per line\n" +
                "# For example, to adjust the maximum memory usage to 512 MB, uncomment the following line:\n" +
                "# -Xmx512m\n" +
                "# To include another file, uncomment the following line:\n" +
                "# -include-options [path to other .vmoption file]\n";
    }

    private void generateOptionsFile(FileTreeNode root, String fileName, String def, boolean windows, Launcher2 launcher) throws BuildException, IOException {
        log.info("Generating VM options file " + ConsoleFormatter.highlight(fileName) + ".");

        File temp = File.createTempFile("gen", ".vmoptions", tempDir);
        // Splitting on "\n" drops trailing empty strings, so the template's final newline adds no
        // blank line; its five lines are each written with their own terminator.
        List<String> lines = Arrays.asList(def.split("\n"));
        writeLines(temp, lines, windows);

        FileTreeNode optionsNode = root.addEntryPath(fileName, temp, null, true);
        // The node's tree info is a FileEntry carrying the configured file mode, overwrite mode
        // and uninstall mode, each set to override the defaults.
        optionsNode.setTree(createFileEntry(launcher, launcher.getVmOptionsFile()));
    }

    @NotNull
    private FileEntry createFileEntry(Launcher2 launcher, VmOptionsFile vmOptionsFile) {
        FileEntry fileEntry = new FileEntry(vmOptionsFile.getConfig(), vmOptionsFile.getFileMode());
        fileEntry.setOverrideOverwriteMode(true);
        fileEntry.setOverwriteMode(vmOptionsFile.getOverwriteMode());
        MediaBuilder ctx = context.getContext();
        // The uninstall mode is looked up first in the launcher-specific variable
        // "vmoptionsUninstallMode.<id>", then in the global "vmoptionsUninstallMode", and finally
        // falls back to IF_CREATED_BUT_NOT_FOR_UPDATE.
        fileEntry.setUninstallMode(UninstallMode.getUninstallMode(ctx.getExtensionVariable("vmoptionsUninstallMode." + launcher.getDisplayedId(),
                ctx.getExtensionVariable("vmoptionsUninstallMode", UninstallMode.IF_CREATED_BUT_NOT_FOR_UPDATE.getXMLValue()))));
        fileEntry.setOverrideUninstallMode(true);
        return fileEntry;
    }

    public boolean adaptForCrossPlatform(FileTreeNode root, String optionsFileName, boolean windows) throws BuildException, IOException {
        FileTreeNode optionsFileNode = root.findChild(optionsFileName);
        if (optionsFileNode != null && optionsFileNode.isFile()) {
            log.info("Adapting VM options file " + ConsoleFormatter.highlight(optionsFileName) + " for cross-platform use.");
            // The original modification time is carried over to the rewritten copy, so only the
            // line endings change.
            long oldTime = optionsFileNode.getFile().lastModified();
            List<String> lines = readLines(optionsFileNode.getFile());
            File temp = File.createTempFile("adapt", ".vmoptions", tempDir);
            writeLines(temp, lines, windows);
            temp.setLastModified(oldTime);
            optionsFileNode.setFile(temp);
            return true;
        }
        return false;
    }

    private List<String> readLines(File optionsFile) throws BuildException {
        List<String> lines = new ArrayList<String>();
        // Reads with the platform default charset, and the writer below uses it as well.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(optionsFile)))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new BuildException("Error reading VM options file " + optionsFile, e);
        }
        return lines;
    }

    /**
     * Every line, including the last, ends in CRLF when windows is set and in LF otherwise; an
     * IOException from opening the file is wrapped as a BuildException.
     */
    private void writeLines(File store, List<String> lines, boolean windows) throws BuildException {
        try (PrintWriter out = new PrintWriter(new FileOutputStream(store))) {
            for (String line : lines) {
                out.write(line);
                if (windows) {
                    out.write('\r');
                }

                out.write('\n');
            }
        } catch (IOException e) {
            throw new BuildException("Error writing VM options file " + store, e);
        }
    }
}
