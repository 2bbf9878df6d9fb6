/*
 * Collects entries with absolute paths. In finish it builds the data tarball and the control
 * tarball in a temporary directory, then writes them after debian-binary into an ar archive on the
 * output. The data pass also produces the md5sums lines, the conffiles list and the installed size
 * that the control pass needs, so the data archive must be written first. The temporary files are
 * deleted whether or not writing succeeds.
 */
package com.install4j.archive.deb;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.DebPackageBuilder;
import com.install4j.archive.tar.TarArchive;
import com.install4j.launcher.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Writes a Debian package: an ar archive of debian-binary, control.tar.gz (control file,
 * md5sums, conffiles and maintainer scripts) and data.tar.gz or data.tar.bz2 with the entries
 * below "./". Entries are collected and written in finish, which closes the stream.
 */
public class DebControlFileWriter extends ArchiveBuilder implements DebPackageBuilder {
    private final OutputStream output;
    private final boolean bzip;
    private final boolean longFormatGnu;
    private final boolean useConfigFiles;
    /**
     * Insertion order is output order: the six constructor fields, then Depends and Installed-Size
     * as they are first put. A repeated put keeps the field's place.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final String description;
    private String additionalControlFileEntries = "";
    /**
     * Keyed by the Debian script name, so a second call for the same script replaces the first.
     */
    private final Map<String, String> scripts = new LinkedHashMap<>();

    public DebControlFileWriter(OutputStream output, ProgressRange progressRange, ArchiveCallbacks.Monitor monitor, Logger logger, boolean bzip, String packageName, String version, String revision, String maintainerName, String maintainerEmail, String section, String description, String architecture, boolean longFormatGnu, boolean useConfigFiles) {
        super(progressRange, monitor, logger, false);
        this.output = output;
        this.bzip = bzip;
        this.longFormatGnu = longFormatGnu;
        this.useConfigFiles = useConfigFiles;
        this.description = description;
        fields.put("Package", packageName);
        // E.g. version "1.2" with revision "3" gives "1.2-3"; an empty revision gives "1.2".
        fields.put("Version", revision.isEmpty() ? version : version + "-" + revision);
        fields.put("Section", section);
        fields.put("Priority", "optional");
        fields.put("Architecture", architecture);
        fields.put("Maintainer", maintainerName + " <" + maintainerEmail + ">");
    }

    public void setDependencies(String dependencies) {
        fields.put("Depends", dependencies);
    }

    /**
     * Lines such as "Homepage: https://example.com", added to the control file as they are.
     */
    public void setAdditionalControlFileEntries(String entries) {
        additionalControlFileEntries = entries;
    }

    @Override
    public void setPreInstallScript(String script) {
        scripts.put("preinst", script);
    }

    @Override
    public void setPostInstallScript(String script) {
        scripts.put("postinst", script);
    }

    @Override
    public void setPreUninstallScript(String script) {
        scripts.put("prerm", script);
    }

    @Override
    public void setPostUninstallScript(String script) {
        scripts.put("postrm", script);
    }

    /**
     * Paths become absolute, e.g. "opt/app/" is stored as "/opt/app".
     */
    @Override
    public boolean addEntry(ArchiveEntry newEntry) throws IOException, InterruptedException {
        // The stored name stays absolute, because finish uses it for md5sums and conffiles and
        // derives the "./" tar name from it.
        newEntry.prepareForRpm();
        return super.addEntry(newEntry);
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        File tempDir = Files.createTempDirectory("deb").toFile();
        try (OutputStream out = new BufferedOutputStream(output)) {
            String dataName = bzip ? "data.tar.bz2" : "data.tar.gz";
            File dataFile = new File(tempDir, dataName);
            StringBuilder md5sums = new StringBuilder();
            StringBuilder conffiles = new StringBuilder();
            long installedSize = 0;
            try (OutputStream dataOut = new BufferedOutputStream(new FileOutputStream(dataFile))) {
                TarArchive data = new TarArchive(bzip ? new BZip2CompressorOutputStream(dataOut) : new GZIPOutputStream(dataOut), progress, monitor, logger, longFormatGnu);
                data.setModificationTime(getModificationTime());
                data.setBuildDirectory(getBuildDirectory());
                for (ArchiveEntry entry : getEntries()) {
                    // A copy is renamed, e.g. "/opt/app/run" to "./opt/app/run", so the absolute
                    // name stays available for the lists below.
                    ArchiveEntry copy = entry.copy();
                    copy.setName("." + entry.getName());
                    data.addEntry(copy);
                    // Only regular files count; directories and symlinks add no size, checksum or
                    // conffile line.
                    if (entry instanceof ArchiveEntry2 && !((ArchiveEntry2) entry).isDirectory()) {
                        File file = ((ArchiveEntry2) entry).getFile();
                        installedSize += file.length();
                        // One md5sums line is the lowercase hex digest, two spaces, and the path
                        // without its leading '/', e.g. "opt/app/run".
                        md5sums.append(md5(file)).append("  ").append(entry.getName().substring(1)).append('\n');
                        // Only files below /etc can become conffiles, and they are listed with
                        // their absolute path.
                        if (useConfigFiles && entry.getName().startsWith("/etc/")) {
                            conffiles.append(entry.getName()).append('\n');
                        }
                    }
                }
                data.finish();
            }

            TarArchive control = new TarArchive(new GZIPOutputStream(new FileOutputStream(new File(tempDir, "control.tar.gz"))), null, monitor, logger, longFormatGnu);
            control.setModificationTime(getModificationTime());
            control.setBuildDirectory(getBuildDirectory() == null ? null : tempDir);
            // Sizes are summed in bytes and rounded up to KiB; e.g. 1500 bytes give (1500 + 1023)
            // / 1024 = 2, and no files give 0.
            fields.put("Installed-Size", String.valueOf((installedSize + 1023) / 1024));
            // This must come after the Installed-Size put, because createControlFile reads the
            // fields map.
            addControlFile(control, tempDir, "control", 0644, createControlFile());
            addControlFile(control, tempDir, "md5sums", 0644, md5sums.toString());
            if (conffiles.length() > 0) {
                addControlFile(control, tempDir, "conffiles", 0644, conffiles.toString());
            }
            for (Map.Entry<String, String> script : scripts.entrySet()) {
                // Scripts get mode 0755 so they are executable; their order follows the first call
                // of each setter.
                addControlFile(control, tempDir, script.getKey(), 0755, script.getValue());
            }
            control.finish();

            // Global ar magic; dpkg expects the members in this order: debian-binary, then the
            // control archive, then the data archive.
            out.write("!<arch>\n".getBytes(StandardCharsets.US_ASCII));
            File debianBinary = new File(tempDir, "debian-binary");
            Files.writeString(debianBinary.toPath(), "2.0\n");
            writeArMember(out, debianBinary);
            writeArMember(out, new File(tempDir, "control.tar.gz"));
            writeArMember(out, dataFile);
        } finally {
            // All temporary files sit directly in tempDir, so one level of deletion empties it
            // before the directory itself is removed.
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            tempDir.delete();
        }
    }

    /**
     * Empty fields are left out. The first description line is the synopsis; later lines are
     * indented by one space and empty ones become " .".
     */
    private String createControlFile() {
        StringBuilder control = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null && !field.getValue().trim().isEmpty()) {
                control.append(field.getKey()).append(": ").append(field.getValue().trim()).append('\n');
            }
        }
        // A blank description falls back to the package name. E.g. "Tool\nFirst\n\nSecond" yields
        // "Description: Tool", " First", " ." and " Second", and split drops any trailing empty
        // lines.
        String[] lines = (description.trim().isEmpty() ? fields.get("Package") : description.trim()).split("\r?\n");
        control.append("Description: ").append(lines[0]).append('\n');
        for (int i = 1; i < lines.length; i++) {
            // Continuation lines keep their own leading spaces after the added one; only blank
            // lines are replaced.
            control.append(' ').append(lines[i].trim().isEmpty() ? "." : lines[i]).append('\n');
        }
        if (!additionalControlFileEntries.trim().isEmpty()) {
            control.append(additionalControlFileEntries.trim()).append('\n');
        }
        return control.toString();
    }

    private static void addControlFile(TarArchive control, File tempDir, String name, int mode, String content) throws IOException, InterruptedException {
        File file = new File(tempDir, name);
        Files.writeString(file.toPath(), content);
        control.addEntry(new ArchiveEntry2("./" + name, mode, file));
    }

    /**
     * Header: name, mtime, owner, group, octal mode and size in fixed-width fields, then "`\n".
     * The data is padded to an even length with '\n'.
     */
    private void writeArMember(OutputStream out, File file) throws IOException {
        long mtime = getFileTime(null) / 1000;
        // Each header is 60 bytes: 16 for the name, 12 for mtime, 6 each for uid and gid, 8 for
        // the mode, 10 for the decimal size, and the two-byte terminator.
        String header = String.format("%-16s%-12d%-6s%-6s%-8s%-10d`\n", file.getName(), mtime, "0", "0", "100644", file.length());
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        Files.copy(file.toPath(), out);
        // Members start on even offsets; e.g. the 4-byte debian-binary needs no pad byte, but a
        // 1001-byte file gets one.
        if (file.length() % 2 != 0) {
            out.write('\n');
        }
    }

    private static String md5(File file) throws IOException {
        // The file is streamed through the digest and discarded, so it is never held in memory
        // whole.
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("MD5"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
