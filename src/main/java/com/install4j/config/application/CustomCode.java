/*
 * Keeps a project's custom-code entries (class files, class directories, jar-scan directories,
 * archives, resources) and a static-members code fragment, stores both as XML, and builds class
 * loaders over the entries. collectHandlers joins this project's entries with those of each
 * enabled merged project. Two loaders are cached from that list: one installed as thread context
 * loader by activateLoader, and one from getClassesLoader that also packs class directories into
 * its temporary jar. Each loader keeps a cloned snapshot of the list it was built from; when a
 * freshly collected list no longer equals it, the loader is rebuilt or all loaders are reset.
 */
package com.install4j.config.application;

import com.welneria.internal.io.FileUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementAs;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdMergesIntoCaller;
import com.install4j.Install4JApplication;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.config.InstallerGuiConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.CodeFragment;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.report.TableWriter;
import com.install4j.customcode.entry.CustomCodeListPanel;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.zip.ZipArchive;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.jdom2.Element;

@XsdComplexType
public class CustomCode extends ConfigSection {
    @XsdElementName
    @XsdDoc("Sources of custom Java code (.class files, jars, archives, scan directories) added to the installer classpath. Custom screens, actions, and form components reference classes from these sources via 'beanClass'. \u2192 doc/api/")
    @XsdContainsChildren({FileEntry.class, DirectoryEntry.class, ScanDirectoryEntry.class, ArchiveEntry.class, ResourceEntry.class})
    private static final String customCodeElementName = "customCode";
    /**
     * Captured once, when the class is initialized, from the context loader of the initializing
     * thread; resetThreadLoader puts it back on threads that still use the activated loader.
     */
    private static final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    private static final String staticMembersElementName = "staticMembers";
    @XsdElementAs(staticMembersElementName)
    private CodeFragment staticMembers;
    /**
     * This project's own entries in document order; readFrom clears and refills this same list,
     * and getHandlers returns it unwrapped, so callers edit it in place.
     */
    private List<PathEntry> handlers;
    /**
     * Built with class directories as plain URLs and installed on threads by activateLoader; set
     * to null by resetLoaders.
     */
    private CustomCodeClassLoader loader;
    /**
     * Built with class directories packed into its jar; cleared by clearLoaderCache and
     * resetLoaders, and never made a thread's context loader here.
     */
    private CustomCodeClassLoader classesLoader;
    private final Set<Thread> loaderThreads;
    /**
     * Synchronized methods are reentrant, so without this flag a nested call on the same thread
     * during a reset would start a second reset.
     */
    private boolean reloading;

    public CustomCode(ProjectFile config) {
        super(config);
        // Weak keys let a thread that has ended be garbage collected and drop out of the set on
        // its own.
        this.loaderThreads = Collections.newSetFromMap(new WeakHashMap());
        this.staticMembers = new CodeFragment(config, staticMembersElementName);
        this.handlers = new ArrayList();
    }

    public CodeFragment getStaticMembers() {
        return this.staticMembers;
    }

    public List<PathEntry> getHandlers() {
        return this.handlers;
    }

    /**
     * Builds a new list with this project's entries first, then those of each enabled merged
     * project in iteration order. Order matters: snapshots are compared with List.equals and URLs
     * are searched in order. If reading the merged projects throws IOException, the entries
     * gathered so far are returned.
     */
    public List<PathEntry> collectHandlers() {
        List list = new ArrayList(this.handlers);
        try {
            Iterator it = ((ProjectConfig) getConfig()).getTemplates().getMergedProjects().getEnabledProjectConfigs().iterator();
            while (it.hasNext()) {
                ProjectConfig runtime = (ProjectConfig) it.next();
                list.addAll(runtime.getMedia().getCustomCode().getHandlers());
            }
            return list;
        } catch (IOException e) {
            if (!Install4JApplication.quiet) {
                e.printStackTrace();
            }
            return list;
        }
    }

    public synchronized void clearLoaderCache() {
        this.classesLoader = null;
    }

    /**
     * Collects entries on every call and keeps the cached loader only while its snapshot still
     * equals them; any change, even a reordering, builds a new loader with packed directories and
     * the old one is dropped.
     */
    public synchronized CustomCodeClassLoader getClassesLoader() {
        List<PathEntry> collectHandlers = collectHandlers();
        if (this.classesLoader == null || !this.classesLoader.matchesHandlers(collectHandlers)) {
            this.classesLoader = new CustomCodeClassLoader(collectHandlers, true);
        }
        return this.classesLoader;
    }

    /**
     * refreshLoader runs first, so a loader built from outdated entries is discarded before a new
     * one is lazily created. The calling thread is recorded so restoreThreadLoaders can later give
     * it back the original loader.
     */
    public synchronized CustomCodeClassLoader activateLoader() {
        refreshLoader();
        if (this.loader == null) {
            this.loader = new CustomCodeClassLoader(collectHandlers(), false);
        }
        this.loaderThreads.add(Thread.currentThread());
        Thread.currentThread().setContextClassLoader(this.loader);
        return this.loader;
    }

    public synchronized void resetLoaders() {
        if (this.reloading) {
            return;
        }
        // Must run while loader is still set: resetThreadLoader only restores threads whose
        // context loader equals the current loader.
        restoreThreadLoaders();
        this.reloading = true;
        try {
            InstallerGuiConfig media = ((ProjectConfig) getConfig()).getMedia();
            media.releaseBeanInstances();
            // Introspector.flushCaches drops cached BeanInfo that can reference classes of the old
            // loaders; both loaders are then cleared, and fireBeanChanged runs last, once both
            // fields are null.
            Introspector.flushCaches();
            this.loader = null;
            this.classesLoader = null;
            media.fireBeanChanged();
        } finally {
            this.reloading = false;
        }
    }

    private void restoreThreadLoaders() {
        // First the threads recorded by activateLoader, then every thread found in the current
        // thread group, so threads set up elsewhere in that group are restored too.
        for (Thread thread : this.loaderThreads) {
            resetThreadLoader(thread);
        }
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        // activeCount is only an estimate, so slots may stay null or threads may be left out;
        // resetThreadLoader skips the null slots.
        Thread[] threadArr = new Thread[threadGroup.activeCount()];
        threadGroup.enumerate(threadArr);
        for (Thread thread2 : threadArr) {
            resetThreadLoader(thread2);
        }
    }

    private void resetThreadLoader(Thread thread) {
        // When loader is null, as after a reset, equals never matches and no thread is changed.
        if (thread != null && thread.getContextClassLoader() != null && thread.getContextClassLoader().equals(this.loader)) {
            thread.setContextClassLoader(originalClassLoader);
        }
    }

    public void refreshLoader() {
        // Only the activated loader is checked here; getClassesLoader checks its own loader. A
        // loader never built leaves everything as is.
        if (this.loader != null && !this.loader.matchesHandlers(collectHandlers())) {
            resetLoaders();
        }
    }

    @Override
    @XsdMergesIntoCaller
    public void writeTo(Element element) {
        // Entries are nested in a customCode element, each writing its own tag through writeXml,
        // in list order.
        Element element2 = new Element(customCodeElementName);
        Iterator<PathEntry> it = this.handlers.iterator();
        while (it.hasNext()) {
            it.next().writeXml(element2);
        }
        addChild(element2, element);
        // Static members go straight into the given element, beside customCode rather than inside
        // it, which is where readFrom looks for them.
        this.staticMembers.writeTo(element);
    }

    @Override
    public void readFrom(Element element) {
        // Without a staticMembers child the fragment keeps its current content, whereas the entry
        // list below is always cleared, so a missing customCode element leaves it empty.
        Element child = element.getChild(staticMembersElementName);
        if (child != null) {
            this.staticMembers.readFrom(child);
        }
        this.handlers.clear();
        Element child2 = element.getChild(customCodeElementName);
        if (child2 != null) {
            Iterator it = child2.getChildren().iterator();
            while (it.hasNext()) {
                // Children whose tag is none of the five known names yield null and are skipped.
                PathEntry readHandler = readHandler((Element) it.next());
                if (readHandler != null) {
                    this.handlers.add(readHandler);
                }
            }
        }
    }

    /**
     * Creates the entry for the tag, then lets it read itself from the same element; null for an
     * unknown tag.
     */
    private PathEntry readHandler(Element element) {
        PathEntry createHandler = createHandler(element);
        if (createHandler != null) {
            createHandler.readXml(element);
        }
        return createHandler;
    }

    private PathEntry createHandler(Element element) {
        PathEntry pathEntry;
        // Each case string equals the elementName constant of the nested class it creates.
        switch (element.getName()) {
            case "file":
                pathEntry = new FileEntry(getConfig());
                break;
            case "directory":
                pathEntry = new DirectoryEntry(getConfig());
                break;
            case "scanDirectory":
                pathEntry = new ScanDirectoryEntry(getConfig());
                break;
            case "archive":
                pathEntry = new ArchiveEntry(getConfig());
                break;
            case "resource":
                pathEntry = new ResourceEntry(getConfig());
                break;
            default:
                pathEntry = null;
                break;
        }
        return pathEntry;
    }

    /**
     * Only this project's own entries are rewritten, not those of merged projects. Each location
     * is resolved first and then passed, with the two files, to ProjectConfig.resolveReference,
     * whose result replaces it.
     */
    public void relocateHandlers(File file, File file2) {
        for (PathEntry pathEntry : getHandlers()) {
            pathEntry.setLocation(ProjectConfig.resolveReference(pathEntry.resolveLocation(false), file, file2));
        }
    }

    /**
     * Copies any file into a target directory. For a .class file the class name is read from the
     * bytecode, so the copy lands in the package's directory wherever the source sat, and its
     * inner class files beside it are copied along.
     */
    public static void copyClassFile(File file, File file2, Logger logger) throws IOException {
        String name = file.getName();
        if (name.toLowerCase().endsWith(".class")) {
            try {
                String classPath = ClassFileReader.readFromFile(file).getThisClassName().replace('.', '/');
                if (classPath.indexOf(47) > 0) {
                    String substring = classPath.substring(0, classPath.lastIndexOf(47));
                    logger.verbose("root path for this class is " + substring);
                    // Reassigning the target sends both the inner classes below and the final copy
                    // into the package subdirectory, which mkdirs creates as needed.
                    file2 = new File(file2, substring);
                    file2.mkdirs();
                }
            } catch (InvalidByteCodeException e) {
                logger.warning(file.getAbsolutePath() + " is not a valid class file. It will not be added to the custom code jar file.", "customCodeInvalidClassFile");
            }
            // inner classes are stored next to the outer class as Outer$Inner.class
            String str = name.substring(0, name.length() - 6) + "$";
            // Example: for Outer.class the prefix is Outer$, so Outer$Inner.class and
            // Outer$1.class in the same directory match, while OuterX.class does not;
            // subdirectories are never copied. A null listing skips this step.
            File[] listFiles = file.getParentFile().listFiles();
            if (listFiles != null) {
                for (File file3 : listFiles) {
                    if (!file3.isDirectory() && file3.getName().startsWith(str)) {
                        logger.verbose("found inner class " + file3.getName());
                        FileUtil.copyFile(file3, new File(file2, file3.getName()));
                    }
                }
            }
        }
        // Runs for every file: a non-class file such as a jar lands directly in the given
        // directory, a class file in its package subdirectory when it has one.
        FileUtil.copyFile(file, new File(file2, name));
    }

    public void writeReport(PrintWriter printWriter) {
        // One-row table whose cell lists only this project's own entries, not those of merged
        // projects.
        TableWriter.writeTable(printWriter, new String[][]{{"Custom code &amp; Resources", describeHandlers()}});
    }

    private String describeHandlers() {
        return TableWriter.formatList(getHandlers(), new CustomCodeListPanel.CustomCodeCellRenderer(this::getConfig), true);
    }

    /**
     * Checks the collected entries, merged projects included; only file and directory entries
     * count, and an empty list gives false.
     */
    public boolean hasClassesRoot() {
        for (PathEntry pathEntry : collectHandlers()) {
            if ((pathEntry instanceof FileEntry) || (pathEntry instanceof DirectoryEntry)) {
                return true;
            }
        }
        return false;
    }

    public void releaseLoaders() {
        // Restores threads to the original loader but, unlike resetLoaders, keeps both cached
        // loaders and runs without the object lock.
        restoreThreadLoaders();
    }

    @XsdComplexType
    public static class ArchiveEntry extends PathEntry {
        @XsdElementName
        @XsdDoc("Zip archive whose contents are extracted onto the custom code classpath.")
        private static final String elementName = "archive";

        public ArchiveEntry(ProjectFile config) {
            super(config, elementName);
        }
    }

    @XsdComplexType
    public static class DirectoryEntry extends PathEntry {
        @XsdElementName
        @XsdDoc("Directory of compiled .class files added to the custom code classpath as a classes root.")
        private static final String elementName = "directory";

        public DirectoryEntry(ProjectFile config) {
            super(config, elementName);
        }
    }

    @XsdComplexType
    public static class FileEntry extends PathEntry {
        @XsdElementName
        @XsdDoc("Single .class or .jar file added to the custom code classpath.")
        private static final String elementName = "file";

        public FileEntry(ProjectFile config) {
            super(config, elementName);
        }
    }

    /**
     * URL loader that also keeps a cloned snapshot of the entries it was built from. Its URLs come
     * from static helpers because they are computed in the super constructor call, before any
     * field exists.
     */
    public static class CustomCodeClassLoader extends URLClassLoader {
        /**
         * Shared by all loaders; nextId is synchronized so concurrent constructions get distinct
         * ids, starting at 1.
         */
        private static int idCounter = 0;
        private int id;
        private List<PathEntry> handlersSnapshot;

        private static synchronized int nextId() {
            idCounter++;
            return idCounter;
        }

        /**
         * The classes jar, if any, comes first, then the other entries in list order. Example:
         * file entry A.class, directory d, scan directory s holding x.jar and y.zip, resource r;
         * packDirectories false gives [jar with A, d, x.jar, y.zip], true gives [jar with A and
         * d's contents, x.jar, y.zip]. The order of x.jar and y.zip follows the file system
         * listing.
         */
        private static URL[] createUrls(List<PathEntry> list, boolean packDirectories) {
            List arrayList = new ArrayList(list.size());
            File classesJar = createClassesJar(list, packDirectories);
            if (classesJar != null) {
                try {
                    arrayList.add(classesJar.toURI().toURL());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            for (PathEntry pathEntry : list) {
                try {
                    // file entries are already contained in the classes jar, resources are not loaded as code
                    if (!(pathEntry instanceof FileEntry) && !(pathEntry instanceof ResourceEntry)) {
                        // With packDirectories a class directory is already inside the classes
                        // jar, so it is not added again.
                        if (!packDirectories || !(pathEntry instanceof DirectoryEntry)) {
                            if (pathEntry instanceof ScanDirectoryEntry) {
                                ScanDirectoryEntry scanDirectoryEntry = (ScanDirectoryEntry) pathEntry;
                                File[] files = scanDirectoryEntry.listArchiveFiles();
                                // A directory that cannot be listed adds nothing; since the try
                                // wraps the whole loop, a URL failure for one file also drops that
                                // directory's remaining files.
                                if (files != null) {
                                    for (File file : files) {
                                        arrayList.add(file.toURI().toURL());
                                    }
                                }
                            } else {
                                // Archive entries, and class directories when not packed, resolve
                                // against the current directory to one URL each.
                                arrayList.add(LauncherFiles.resolveFile(pathEntry.resolveAgainst("."), pathEntry).toURI().toURL());
                            }
                        }
                    }
                } catch (MalformedURLException e2) {
                    e2.printStackTrace();
                }
            }
            return (URL[]) arrayList.toArray(new URL[0]);
        }

        // Packs the single class files (and optionally the class directories) into a temporary jar.
        // Returns null if the jar would be empty.
        private static File createClassesJar(List<PathEntry> list, boolean packDirectories) {
            File classesDir = null;
            try {
                // Created in the default temp directory and kept until JVM exit, since the loader
                // reads from it; the .dir staging directory next to it is removed in finally on
                // every path.
                File jarFile = File.createTempFile("i4j", ".jar", null);
                jarFile.deleteOnExit();
                classesDir = new File(jarFile.getAbsolutePath() + ".dir");
                classesDir.mkdir();
                for (PathEntry pathEntry : list) {
                    try {
                        if (pathEntry instanceof FileEntry) {
                            // Copy warnings go to the no-op logger. An IOException from copying is
                            // not caught by this catch, so it ends the whole build and null is
                            // returned.
                            CustomCode.copyClassFile(LauncherFiles.resolveFile(pathEntry.resolveAgainst("."), pathEntry), classesDir, Logger.NO_OP_LOGGER);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                ArchiveCallbacks.Monitor checker = () -> {
                    return false;
                };
                ZipArchive zipArchive = new ZipArchive(jarFile, 0, 0, checker, Logger.NO_OP_LOGGER, null);
                // Staging contents are added at the jar root, so a class copied to a/b/C.class
                // becomes the jar entry a/b/C.class.
                ArchiveBuilder.addDirectory(zipArchive, classesDir, "", true, checker, '/');
                if (packDirectories) {
                    for (PathEntry pathEntry2 : list) {
                        if (pathEntry2 instanceof DirectoryEntry) {
                            ArchiveBuilder.addDirectory(zipArchive, LauncherFiles.resolveFile(pathEntry2.resolveAgainst("."), pathEntry2), "", true, checker, '/');
                        }
                    }
                }
                zipArchive.finish();
                // Checked after finish, so the count covers every added directory; no entries
                // gives null.
                if (zipArchive.getEntryCount() <= 0) {
                    return null;
                }
                return jarFile;
            } catch (IOException | InterruptedException e2) {
                e2.printStackTrace();
                return null;
            } finally {
                if (classesDir != null) {
                    FileUtil.deleteDirectory(classesDir);
                }
            }
        }

        public CustomCodeClassLoader(List<PathEntry> list, boolean packDirectories) {
            super(createUrls(list, packDirectories));
            this.id = nextId();
            // Cloning keeps later edits to the live entries from changing the snapshot that
            // matchesHandlers compares against.
            this.handlersSnapshot = copyHandlers(list);
        }

        public int getId() {
            return this.id;
        }

        public boolean matchesHandlers(List<PathEntry> list) {
            // List.equals compares sizes and then entries pairwise with PathEntry.equals, in
            // order; the same entries in another order do not match.
            return this.handlersSnapshot.equals(list);
        }

        private List<PathEntry> copyHandlers(List<PathEntry> list) {
            List arrayList = new ArrayList(list.size());
            Iterator<PathEntry> it = list.iterator();
            while (it.hasNext()) {
                arrayList.add((PathEntry) it.next().clone());
            }
            return arrayList;
        }
    }

    @XsdComplexType
    public static class ScanDirectoryEntry extends PathEntry {
        @XsdElementName
        @XsdDoc("Directory whose contained .jar files are added to the custom code classpath. Re-scanned on every build.")
        private static final String elementName = "scanDirectory";

        public ScanDirectoryEntry(ProjectFile config) {
            super(config, elementName);
        }

        /**
         * Null when the directory cannot be listed; otherwise each matching name joined to the
         * resolved directory.
         */
        public File[] listArchiveFiles() {
            File directory = getDirectory();
            String[] names = listArchiveNames();
            if (names == null) {
                return null;
            }
            File[] fileArr = new File[names.length];
            for (int i = 0; i < names.length; i++) {
                fileArr[i] = new File(directory, names[i]);
            }
            return fileArr;
        }

        public String[] listArchiveNames() {
            // Tests the raw ending, ignoring case: lib.JAR and x.zip match, so would foojar
            // without a dot, and subdirectories with such names are not excluded.
            return getDirectory().list((file, str) -> {
                String lowerCase = str.toLowerCase();
                return lowerCase.endsWith("jar") || lowerCase.endsWith("zip");
            });
        }

        private File getDirectory() {
            return LauncherFiles.resolveFile(resolveAgainst("."), getConfig());
        }
    }

    @XsdComplexType
    public static class ResourceEntry extends PathEntry {
        @XsdElementName
        @XsdDoc("Resource file (e.g. images, properties) added to the installer classpath as-is.")
        private static final String elementName = "resource";

        public ResourceEntry(ProjectFile config) {
            super(config, elementName);
        }
    }
}
