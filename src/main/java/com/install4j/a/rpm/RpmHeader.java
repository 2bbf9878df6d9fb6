/*
 * Collects the RPM header tags of a package. The constructor stores name, version, format values
 * and the base rpmlib requirements, the setters add package data and scripts, and prepare turns
 * the builder's entries plus the ghost paths into parallel file arrays. Requirements and replaced
 * packages are kept in lists and rewritten as whole tag arrays on every change, so each call
 * leaves their tags consistent. The sha256 flag chooses both the file digest algorithm and the
 * algorithm value that putFileList writes.
 */
package com.install4j.a.rpm;

import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * The RPM header: package data, scripts, dependencies and the file list. prepare fills the file
 * list from the archive entries; write may then run more than once and always gives the same
 * size.
 */
public class RpmHeader extends RpmStructure {
    private static final int HEADERIMMUTABLE = 63;
    private static final int RPMSENSE_LESS = 2;
    private static final int RPMSENSE_GREATER = 4;
    private static final int RPMSENSE_EQUAL = 8;
    /**
     * Requirement flag bits that are ORed together; the rpmlib entries combine RPMSENSE_RPMLIB
     * with LESS and EQUAL.
     */
    private static final int RPMSENSE_RPMLIB = 1 << 24;
    private static final int RPMFILE_CONFIG = 1;
    private static final int RPMFILE_NOREPLACE = 1 << 4;
    private static final int RPMFILE_GHOST = 1 << 6;

    /**
     * Fixed at construction. It decides the extra rpmlib requirement, the digest algorithm in
     * digestFile and the value putFileList writes.
     */
    private final boolean sha256;
    /**
     * The three require lists are parallel: index i of each describes one requirement, and
     * addRequire appends to all three together.
     */
    private final List<String> requireNames = new ArrayList<>();
    private final List<String> requireVersions = new ArrayList<>();
    private final List<Integer> requireFlags = new ArrayList<>();
    private final List<String> obsoleteNames = new ArrayList<>();
    /**
     * Paths from addFiles and addDirectories; prepare lists them after the archive entries.
     */
    private final List<String> ghostFiles = new ArrayList<>();
    private final List<String> ghostDirectories = new ArrayList<>();

    public RpmHeader(String name, String version, String release, String os, String arch, boolean sha256) {
        super(HEADERIMMUTABLE);
        this.sha256 = sha256;
        putStrings(100, "C");
        putString(1000, name);
        putString(1001, version);
        putString(1002, release);
        putString(1021, os);
        putString(1022, arch);
        putString(1064, "4.4.2");
        putString(1124, "cpio");
        putString(1125, "gzip");
        putString(1126, "9");
        // Each rpmlib requirement is written as less than or equal to the given version.
        addRequire("rpmlib(CompressedFileNames)", "3.0.4-1", RPMSENSE_RPMLIB | RPMSENSE_LESS | RPMSENSE_EQUAL);
        addRequire("rpmlib(PayloadFilesHavePrefix)", "4.0-1", RPMSENSE_RPMLIB | RPMSENSE_LESS | RPMSENSE_EQUAL);
        if (sha256) {
            addRequire("rpmlib(FileDigests)", "4.6.0-1", RPMSENSE_RPMLIB | RPMSENSE_LESS | RPMSENSE_EQUAL);
        }
        // The payload digest tag is filled from the start with a 32-byte value. A later
        // setPayloadDigest call with another 32-byte digest writes hex text of the same
        // 64-character length.
        setPayloadDigest(new byte[32]);
    }

    private static String getHostName() {
        try {
            // Any lookup failure falls back to "localhost".
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    public void setSummary(String summary) {
        putI18nString(1004, summary);
    }

    public void setDescription(String description) {
        putI18nString(1005, description);
    }

    public void setLicense(String license) {
        putString(1014, license);
    }

    public void setOsVersion(String osVersion) {
        putString(1155, osVersion);
    }

    public void setDistributions(String distributions) {
        putString(1010, distributions);
    }

    public void setPackageType(String packageType) {
        putI18nString(1016, packageType);
    }

    public void setVendor(String vendor) {
        putString(1011, vendor);
    }

    public void setUrl(String url) {
        putString(1020, url);
    }

    public void setRelease(String release) {
        // Stores under the same tag the constructor used for its release argument.
        putString(1002, release);
    }

    /**
     * The icon is XPM text.
     */
    public void setIcon(String icon) {
        putBin(1013, icon.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Files and directories that the package owns but does not ship, e.g. ones the installer
     * creates. They are listed as ghosts.
     */
    public void addFiles(String[] files) {
        // Calls accumulate; duplicates are kept, and each one gets its own slot in the file list.
        ghostFiles.addAll(Arrays.asList(files));
    }

    public void addDirectories(String[] directories) {
        ghostDirectories.addAll(Arrays.asList(directories));
    }

    public void setPrefix(String prefix) {
        putStrings(1098, prefix);
    }

    public void setPreInstall(String script) {
        putScript(1023, 1085, script);
    }

    public void setPostInstall(String script) {
        putScript(1024, 1086, script);
    }

    public void setPreUninstall(String script) {
        putScript(1025, 1087, script);
    }

    public void setPostUninstall(String script) {
        putScript(1026, 1088, script);
    }

    private void putScript(int tag, int programTag, String script) {
        putString(tag, script);
        // Every script is declared to run with /bin/sh, which is stored under the paired program
        // tag.
        putString(programTag, "/bin/sh");
    }

    /**
     * Each dependency is a package name, optionally followed by an operator and a version, e.g.
     * "libc6 >= 2.17".
     */
    public void addDependencies(String[] dependencies) {
        for (String dependency : dependencies) {
            // Splitting on whitespace: "libc6 >= 2.17" gives three parts, "libc6" gives one, and
            // "libc6 2.17" gives two.
            String[] parts = dependency.trim().split("\\s+");
            if (parts.length == 3) {
                // The operator is read by its characters: ">=" sets GREATER and EQUAL (4 | 8 =
                // 12), "<" sets LESS (2), and "=" sets EQUAL (8).
                int flags = (parts[1].contains("<") ? RPMSENSE_LESS : 0) | (parts[1].contains(">") ? RPMSENSE_GREATER : 0) | (parts[1].contains("=") ? RPMSENSE_EQUAL : 0);
                addRequire(parts[0], parts[2], flags);
            } else if (!parts[0].isEmpty()) {
                addRequire(parts[0], "", 0);
            }
        }
    }

    private void addRequire(String name, String version, int flags) {
        requireNames.add(name);
        requireVersions.add(version);
        requireFlags.add(flags);
        // All three tags are rewritten from the full lists on each call, which keeps their arrays
        // the same length.
        putStrings(1049, requireNames.toArray(new String[0]));
        putStrings(1050, requireVersions.toArray(new String[0]));
        putInts(1048, requireFlags.stream().mapToInt(Integer::intValue).toArray());
    }

    public void addReplacedPackages(String[] packages) {
        for (String name : packages) {
            // Names are trimmed and blank ones dropped; calls accumulate.
            if (!name.trim().isEmpty()) {
                obsoleteNames.add(name.trim());
            }
        }
        putStrings(1090, obsoleteNames.toArray(new String[0]));
        // Every replaced package gets flags 0 and an empty version, so no version constraint is
        // written.
        putInts(1114, new int[obsoleteNames.size()]);
        String[] versions = new String[obsoleteNames.size()];
        Arrays.fill(versions, "");
        putStrings(1115, versions);
    }

    public void setPayloadDigest(byte[] digest) {
        // Stored as lowercase hex text, together with a fixed algorithm value.
        putStrings(5092, HexFormat.of().formatHex(digest));
        putInts(5093, 8);
    }

    /**
     * Builds the file list from the entries, whose names are absolute. With useConfigFiles,
     * regular files below /etc/ are kept on upgrade and removal like %config(noreplace).
     */
    public void prepare(ArchiveBuilder builder, boolean useConfigFiles) throws IOException {
        // getFileTime returns milliseconds and the tag holds seconds, so 12345 ms becomes 12.
        putInts(1006, (int) (builder.getFileTime(null) / 1000));
        // The local host name is recorded only when the builder has no build directory; otherwise
        // the fixed "localhost" is used.
        putString(1007, builder.getBuildDirectory() == null ? getHostName() : "localhost");
        List<FileInfo> files = new ArrayList<>();
        // Only regular files add to the total; symlinks, directories and ghosts do not.
        int totalSize = 0;
        for (ArchiveEntry entry : builder.getEntries()) {
            FileInfo info = new FileInfo(entry.getName());
            if (entry instanceof SymlinkArchiveEntry) {
                info.linkTarget = ((SymlinkArchiveEntry) entry).getLinkTarget();
                // Symlinks get the link type bits with 0777 permissions, and their size is the
                // UTF-8 length of the target, e.g. 6 for "../lib".
                info.mode = 0120777;
                info.size = info.linkTarget.getBytes(StandardCharsets.UTF_8).length;
                info.mtime = builder.getFileTime(null);
            } else if (((ArchiveEntry2) entry).isDirectory()) {
                // Directories combine the directory type bits with the entry's own permissions and
                // report a fixed size of 4096.
                info.mode = 040000 | entry.getMode();
                info.size = 4096;
                info.mtime = builder.getFileTime(((ArchiveEntry2) entry).getFile());
            } else {
                ArchiveEntry2 fileEntry = (ArchiveEntry2) entry;
                info.mode = 0100000 | entry.getMode();
                // The length and the digest both come from the file on disk, so every entry's file
                // must exist when prepare runs.
                info.size = (int) fileEntry.getFile().length();
                info.mtime = builder.getFileTime(fileEntry.getFile());
                info.digest = digestFile(fileEntry);
                // Only names beginning with "/etc/" qualify, so neither "/etc" itself nor
                // "/opt/etc/x" does.
                if (useConfigFiles && entry.getName().startsWith("/etc/")) {
                    info.flags = RPMFILE_CONFIG | RPMFILE_NOREPLACE;
                }
                totalSize += info.size;
            }
            files.add(info);
        }
        // Ghost files and directories get fixed modes with 0644 and 0755 permissions, size 0,
        // flags RPMFILE_GHOST, and no digest or link target.
        for (String path : ghostFiles) {
            FileInfo info = new FileInfo(path);
            info.mode = 0100644;
            info.flags = RPMFILE_GHOST;
            files.add(info);
        }
        for (String path : ghostDirectories) {
            FileInfo info = new FileInfo(path);
            info.mode = 040755;
            info.flags = RPMFILE_GHOST;
            files.add(info);
        }
        putInts(1009, totalSize);
        putFileList(files);
    }

    private void putFileList(List<FileInfo> files) {
        int count = files.size();
        // The arrays are parallel by file index, in the order prepare built the list.
        int[] sizes = new int[count], modes = new int[count], mtimes = new int[count], flags = new int[count];
        int[] devices = new int[count], inodes = new int[count], dirIndexes = new int[count];
        String[] digests = new String[count], links = new String[count], users = new String[count], langs = new String[count], baseNames = new String[count];
        List<String> dirNames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FileInfo info = files.get(i);
            sizes[i] = info.size;
            modes[i] = info.mode;
            // Milliseconds become whole seconds, with the remainder truncated.
            mtimes[i] = (int) (info.mtime / 1000);
            flags[i] = info.flags;
            devices[i] = 1;
            // Inodes are just positions 1 to n, unique within the package, all on device 1.
            inodes[i] = i + 1;
            digests[i] = info.digest;
            links[i] = info.linkTarget;
            users[i] = "root";
            langs[i] = "";
            // "/opt/app/bin" gives the directory "/opt/app/" and the base name "bin"
            int slash = info.path.lastIndexOf('/');
            String dirName = info.path.substring(0, slash + 1);
            // Directory names are kept in order of first appearance, and each file points to its
            // directory by index. A path without a slash gets the directory "" and keeps the whole
            // path as its base name.
            if (!dirNames.contains(dirName)) {
                dirNames.add(dirName);
            }
            dirIndexes[i] = dirNames.indexOf(dirName);
            baseNames[i] = info.path.substring(slash + 1);
        }
        putInts(1028, sizes);
        putShorts(1030, modes);
        putShorts(1033, new int[count]);
        putInts(1034, mtimes);
        putStrings(1035, digests);
        putStrings(1036, links);
        putInts(1037, flags);
        putStrings(1039, users);
        // The same "root" array is written under both tags.
        putStrings(1040, users);
        putInts(1095, devices);
        putInts(1096, inodes);
        putStrings(1097, langs);
        putInts(1116, dirIndexes);
        putStrings(1117, baseNames);
        putStrings(1118, dirNames.toArray(new String[0]));
        // Follows the same flag as digestFile, so the recorded algorithm matches the digests
        // stored above.
        putInts(5011, sha256 ? 8 : 1);
    }

    private String digestFile(ArchiveEntry2 entry) throws IOException {
        try (InputStream in = new DigestInputStream(new BufferedInputStream(new FileInputStream(entry.getFile())), MessageDigest.getInstance(sha256 ? "SHA-256" : "MD5"))) {
            // The stream is read to the end only to feed the digest; the bytes themselves are
            // discarded.
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(((DigestInputStream) in).getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 and MD5 are required on every Java platform, so this branch is not expected
            // to run.
            throw new RuntimeException(e);
        }
    }

    private static class FileInfo {
        private final String path;
        private int mode;
        private int size;
        private long mtime;
        private int flags;
        /**
         * Empty defaults keep the digest and link target non-null for entries that set neither,
         * such as directories and ghosts.
         */
        private String digest = "";
        private String linkTarget = "";

        private FileInfo(String path) {
            this.path = path;
        }
    }
}
