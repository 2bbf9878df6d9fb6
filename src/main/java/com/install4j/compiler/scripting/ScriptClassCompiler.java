/*
 * Compiles script classes against a class path made of custom code entries, the output directory
 * and the JAR files in the application's lib directory, with javac options derived from a language
 * level. Callers add entries with appendJarClasspath, call finish to turn them into path text, and
 * then call compile with a language level and output directory. compile stores both values in
 * fields that the overridden hooks getTargetOptions and appendJarClasspath read while the
 * superclass compilation runs. For each non-null origin, the prefix, suffix and total line counts
 * of its source are recorded.
 */
package com.install4j.compiler.scripting;

import com.welneria.codeeditor.compiler.CompilationException;
import com.welneria.codeeditor.compiler.CompilationResult;
import com.welneria.codeeditor.jdk.LanguageLevel;
import com.welneria.codeeditor.language.JavaLevel;
import com.welneria.codeeditor.compiler.ClassCompiler;
import com.welneria.internal.util.TextUtil;
import com.install4j.Install4JApplication;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.config.application.CustomCode;
import com.install4j.runtime.installer.config.ScriptClassOrigin;
import com.install4j.runtime.installer.helper.InstallerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ScriptClassCompiler extends ClassCompiler<ScriptClassOrigin> {

    /**
     * Reported by getJavaVersion no matter which language level is later passed to compile.
     */
    public static final JavaLevel javaLevel = JavaLevel.JAVA_1_8;

    /**
     * Pending entries that have not yet been resolved; finish empties this list after turning them
     * into path text.
     */
    private final List<PathEntry> libraries = new ArrayList<>();
    /**
     * Each element is written with a leading path separator, so two entries a.jar and b.jar on
     * Unix give ":a.jar:b.jar".
     */
    private final StringBuilder libraryPath = new StringBuilder();
    private File javaHome;
    private LanguageLevel languageLevel;
    private File classDirectory;

    /**
     * Adds the custom code entries to the class path; they are resolved by finish.
     */
    public void appendJarClasspath(List<PathEntry> entries) {
        libraries.addAll(entries);
    }

    /**
     * The JDK whose class library the scripts are compiled against, or null for the running one.
     */
    public void setJavaHome(@Nullable File javaHome) {
        this.javaHome = javaHome;
    }

    /**
     * Resolves the added custom code entries to class path elements.
     */
    public void finish() {
        // A scan directory contributes every archive file it lists, and any other entry
        // contributes its canonical location.
        for (PathEntry entry : libraries) {
            if (entry instanceof CustomCode.ScanDirectoryEntry) {
                for (File file : ((CustomCode.ScanDirectoryEntry)entry).listArchiveFiles()) {
                    libraryPath.append(File.pathSeparatorChar).append(file.getPath());
                }
            } else {
                libraryPath.append(File.pathSeparatorChar).append(entry.getCanonicalLocation().getPath());
            }
        }
        // Because the list is cleared here, calling finish again adds nothing twice; only entries
        // added since the last call are appended.
        libraries.clear();
    }

    /**
     * Compiles the added sources for the language level into outputDir, which also holds the classes
     * they refer to from earlier compilations.
     */
    public CompilationResult<ScriptClassOrigin> compile(LanguageLevel languageLevel, File outputDir) throws CompilationException {
        // Both fields must be set before delegating, because the hooks called during the
        // superclass compile read them; they stay set for later calls.
        this.languageLevel = languageLevel;
        this.classDirectory = outputDir;
        return compile(outputDir);
    }

    @Override
    protected List<String> getTargetOptions() {
        // The level is null until compile(LanguageLevel, File) has run, or when null was passed to
        // it; in that case the superclass options apply.
        if (languageLevel == null) {
            return super.getTargetOptions();
        }
        String version = String.valueOf(languageLevel.getMajorVersion());
        // A lib/modules file marks a modular JDK image, so javac is pointed at that JDK's system
        // modules with matching -source and -target. Otherwise --release is used; for example,
        // major version 11 gives "--release 11". -Xlint:-options turns off javac's option
        // warnings.
        if (javaHome != null && new File(javaHome, "lib/modules").isFile()) {
            return List.of("--system", javaHome.getPath(), "-source", version, "-target", version, "-Xlint:-options");
        }
        return List.of("--release", version, "-Xlint:-options");
    }

    @Override
    protected void appendJarClasspath(StringBuffer sb) {
        // Order of the class path: custom code first, then the output directory holding classes
        // from earlier compilations, then the lib JARs.
        sb.append(libraryPath);
        if (classDirectory != null) {
            sb.append(File.pathSeparatorChar).append(classDirectory.getPath());
        }
        // listFiles returns null when the directory is missing or unreadable, hence the check; the
        // .jar suffix is matched case-insensitively.
        File[] list = Install4JApplication.getInstance().getLibDirectory().listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.getName().toLowerCase().endsWith(".jar")) {
                    sb.append(File.pathSeparatorChar).append(file.getPath());
                }
            }
        }
    }

    @Override
    protected JavaLevel getJavaVersion() {
        return javaLevel;
    }

    @Override
    protected void applyLineCounts(ScriptClassOrigin origin, com.welneria.codeeditor.compiler.SourceClassData sourceClassData) {
        super.applyLineCounts(origin, sourceClassData);
        // The line count is the number of newlines plus one, so "a\nb" gives 2 and "a\n" also
        // gives 2.
        if (origin != null) {
            // the last value is the number of lines in the source text
            origin.setLineCounts(sourceClassData.getPrefixLineCount(), sourceClassData.getSuffixLineCount(), TextUtil.countOccurrences('\n', sourceClassData.getSourceText()) + 1);
        }
    }

    @Override
    protected String insertBeanNames(String text, LinkedHashMap<String, ScriptClassOrigin> linkedHashMap) {
        // Bean name insertion is delegated to the installer runtime helper.
        return InstallerUtil.insertBeanNames(text, linkedHashMap);
    }
}
