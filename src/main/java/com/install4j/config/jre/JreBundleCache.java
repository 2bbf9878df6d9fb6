/*
 * Keeps a lazily created, process-wide list of JRE bundle names, taken from .tar.gz files in the
 * application's bundle directory and sorted after each scan. Callers filter the list by provider,
 * release and an optional predicate, look entries up by name, or build a UI choice array.
 * resolveBundle finds an archive by trying, in order, an absolute path, a path relative to a
 * config section, and the bundle directory. It can also reject vendor downloads by inspecting the
 * archive's first tar entry. getInstance and resetInstance share an unsynchronized static field;
 * after resetInstance, the next getInstance call rescans the directory.
 */
package com.install4j.config.jre;

import com.install4j.Install4JApplication;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.dsl.annotations.ConfigSection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.NotNull;

public class JreBundleCache {
    public interface BundleFilter {
        boolean use(BundleEntry bundleEntry);
    }
    public static final String TAR_GZ_SUFFIX = ".tar.gz";
    private static JreBundleCache instance;

    public static JreBundleCache getInstance() {
        if (instance == null) {
            instance = new JreBundleCache();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    private List<BundleEntry> bundles = new ArrayList<>();

    public JreBundleCache() {
        refresh();
    }

    /**
     * Clearing first keeps repeated refreshes from duplicating entries; the sort uses
     * BundleEntry's natural order.
     */
    public void refresh() {
        bundles.clear();
        scanDirectory(Install4JApplication.getInstance().getJreBundleDirectory());
        Collections.sort(bundles);
    }

    private void scanDirectory(File dir) {
        final String[] files = dir.list();
        // File.list returns null when the directory is missing or unreadable, which leaves the
        // cache empty.
        if (files == null) {
            return;
        }
        for (String name : files) {
            // Names are lowercased before both matching and storing, so "Linux.TAR.GZ" is
            // recognized and stored as "linux".
            name = name.toLowerCase();
            if (name.endsWith(TAR_GZ_SUFFIX)) {
                addBundle(name.substring(0, name.length() - TAR_GZ_SUFFIX.length()));
            }
        }
    }

    /**
     * The two labels take indices 0 and 1, so matching bundle i lands at index i+2. With no
     * matches, the array holds only the two labels.
     */
    public Object[] getChoices(String jdkProviderId, String release, BundleFilter filter) {
        final BundleEntry[] entries = filterBundles(jdkProviderId, release, filter);
        Object[] result = new Object[entries.length + 2];
        result[0] = "Choose one";
        result[1] = "Manual entry";
        System.arraycopy(entries, 0, result, 2, entries.length);
        return result;
    }

    public BundleEntry findBundle(String name) {
        for (BundleEntry bundleEntry : bundles) {
            if (bundleEntry.getName().equals(name)) {
                return bundleEntry;
            }
        }
        // A name that is not cached still yields an entry built from its last path segment; for
        // example, "/a/b/x" gives an entry for "x". If BundleEntry rejects that segment with
        // IllegalArgumentException, the method returns null.
        try {
            return new BundleEntry(new File(name).getName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public BundleEntry[] filterBundles(String jdkProviderId, String release, BundleFilter filter) {
        ArrayList<BundleEntry> result = new ArrayList<>();
        for (BundleEntry bundleEntry : this.bundles) {
            // A null filter, provider or release skips that test, and every non-null criterion
            // must match for an entry to be kept.
            if (filter != null && !filter.use(bundleEntry)) {
                continue;
            }
            if (jdkProviderId != null && !Objects.equals(bundleEntry.getJdkProviderId(), jdkProviderId)) {
                continue;
            }
            if (release != null && !Objects.equals(bundleEntry.getRelease(), release)) {
                continue;
            }
            result.add(bundleEntry);
        }
        Collections.sort(result);
        return result.toArray(new BundleEntry[0]);
    }

    public File getBundleFile(String bundleName) {
        String fileName = toArchiveName(bundleName);
        final Install4JApplication i4jApp = Install4JApplication.getInstance();
        File result = new File(i4jApp.getJreBundleDirectory(), fileName);
        // Returns null instead of a File for a missing archive, so callers such as resolveFile can
        // test for absence.
        return result.exists() ? result : null;
    }

    public File resolveBundle(String jreEntry, ConfigSection section, boolean failOnJdkDownload) throws FileNotFoundException, BuildException {
        File jreFile = resolveFile(jreEntry, section);
        if (failOnJdkDownload) {
            // a top-level jre/jdk directory means an unpacked vendor download rather than a created bundle
            try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(jreFile))))) {
                // Only the first entry is inspected. A first directory such as "jdk-17/" is
                // rejected, while "jre/" or a first plain file passes.
                TarArchiveEntry nextEntry = in.getNextEntry();
                if (nextEntry == null) {
                    throw new BuildException("JRE bundle does not contain readable tar entries.");
                }
                if (nextEntry.isDirectory() && (nextEntry.getName().startsWith("jre1") || nextEntry.getName().startsWith("jdk1")  ||
                        nextEntry.getName().startsWith("jre-") || nextEntry.getName().startsWith("jdk-"))) {
                    throw new BuildException("JRE downloads cannot be used directly. Please unpack the file and use Project -> Create a JRE bundle.");
                }
            } catch (IOException e) {
                // I/O failures while opening or reading, such as a file that is not gzip data, are
                // wrapped in a BuildException.
                throw new BuildException("JRE bundle could not be read: " + e, e);
            }
        }
        return jreFile;
    }

    @NotNull
    private File resolveFile(String jreEntry, ConfigSection section) throws FileNotFoundException {
        String fileName = toArchiveName(jreEntry);
        File file = new File(fileName);
        if (file.isAbsolute()) {
            if (file.exists()) {
                return file;
            }
            throw new FileNotFoundException("Could not find " + file.getPath());
        } else {
            file = LauncherFiles.resolveFile(fileName, section);
            if (file.exists()) {
                return file;
            }
            // The unsuffixed name is passed here because getBundleFile appends the suffix itself.
            File result = getBundleFile(jreEntry);
            if (result == null) {
                Install4JApplication i4jApp = Install4JApplication.getInstance();
                throw new FileNotFoundException("Could not find JRE bundle file " + new File(i4jApp.getJreBundleDirectory(), fileName));
            }
            return result;
        }
    }

    private String toArchiveName(String name) {
        // The suffix is appended without a check, so an input of "x.tar.gz" becomes
        // "x.tar.gz.tar.gz".
        return name + TAR_GZ_SUFFIX;
    }


    private void addBundle(String name) {
        try {
            // Names that BundleEntry rejects with IllegalArgumentException are skipped without any
            // message.
            bundles.add(new BundleEntry(name));
        } catch (IllegalArgumentException ignored) {
        }
    }

}
