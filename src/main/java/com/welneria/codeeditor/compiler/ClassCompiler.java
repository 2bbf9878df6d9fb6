/*
 * Collects generated class sources with their origins, compiles them in memory with the
 * javax.tools compiler and reports the origins of the compiled classes. addSource fills two maps
 * keyed by class name. compile turns each entry into a string-backed unit and compiles into the
 * output directory, using the running JVM's class path plus any extra jars. It then sorts the
 * diagnostics into errors and warnings. Subclasses choose the release, extend the class path and
 * rewrite messages through the protected hooks.
 */
package com.welneria.codeeditor.compiler;

import com.welneria.codeeditor.language.JavaLevel;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles generated classes with the system Java compiler (javax.tools). Each class is added
 * with the origin it was generated from; compiler messages name the origins instead of the
 * generated class names.
 */
public abstract class ClassCompiler<O> {
    /**
     * Insertion ordered, so units are compiled and origins reported in addSource order; adding a
     * class name again replaces its entry but keeps its first position.
     */
    private final Map<String, SourceClassData> sources = new LinkedHashMap<>();
    private final LinkedHashMap<String, O> origins = new LinkedHashMap<>();

    /**
     * Appends further jars, each prefixed with the path separator, to the class path.
     */
    protected void appendJarClasspath(StringBuffer sb) {
    }

    protected abstract JavaLevel getJavaVersion();

    /**
     * The compiler options that select the Java release the classes are compiled for.
     */
    protected List<String> getTargetOptions() {
        // For JAVA_1_8 this gives ["--release", "8"].
        return List.of("--release", String.valueOf(getJavaVersion().getRelease()));
    }

    /**
     * Called for each compiled class, before the result is returned.
     */
    protected void applyLineCounts(O origin, SourceClassData sourceClassData) {
    }

    /**
     * Replaces generated class names in compiler messages by something the user recognizes.
     */
    protected String insertBeanNames(String text, LinkedHashMap<String, O> origins) {
        return text;
    }

    public void addSource(String className, String prefix, String sourceText, String suffix, O origin) {
        sources.put(className, new SourceClassData(className, prefix, sourceText, suffix));
        origins.put(className, origin);
    }

    /**
     * Compiles all added sources into outputDir and clears them.
     */
    public CompilationResult<O> compile(File outputDir) throws CompilationException {
        List<O> compiled = new ArrayList<>();
        if (sources.isEmpty()) {
            // With nothing added, this returns an empty result without looking for a compiler.
            return new CompilationResult<>("", compiled);
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // ToolProvider returns null when the running Java has no compiler, as with a plain JRE;
        // this throw comes before the try, so the added sources are kept.
        if (compiler == null) {
            throw new CompilationException("No Java compiler is available, a JDK is required.");
        }
        StringBuffer classPath = new StringBuffer(System.getProperty("java.class.path"));
        appendJarClasspath(classPath);
        List<JavaFileObject> units = new ArrayList<>();
        for (SourceClassData source : sources.values()) {
            units.add(new SimpleJavaFileObject(URI.create("string:///" + source.getClassName().replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source.getFullSource();
                }
            });
        }
        outputDir.mkdirs();
        List<String> options = new ArrayList<>(List.of("-d", outputDir.getPath(), "-classpath", classPath.toString(), "-nowarn"));
        options.addAll(getTargetOptions());
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        StringWriter output = new StringWriter();
        boolean success = compiler.getTask(output, null, diagnostics, options, null, units).call();
        StringBuilder errors = new StringBuilder();
        // Text that the compiler writes to its output writer is counted among the warnings.
        StringBuilder warnings = new StringBuilder(output.toString());
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            // getName gives the URI path "/com/foo/Bar.java", which becomes "com.foo.Bar:12: ";
            // line numbers count the prefix lines as well, because the full source was compiled.
            // Every diagnostic that is not an error, such as a warning or a note, goes to the
            // warnings text.
            String source = diagnostic.getSource() == null ? "" : diagnostic.getSource().getName().substring(1).replace('/', '.').replaceAll("\\.java$", "") + ":" + diagnostic.getLineNumber() + ": ";
            (diagnostic.getKind() == Diagnostic.Kind.ERROR ? errors : warnings).append(source).append(diagnostic.getMessage(null)).append('\n');
        }
        try {
            if (!success) {
                throw new CompilationException(insertBeanNames(errors.toString(), origins));
            }
            for (Map.Entry<String, SourceClassData> entry : sources.entrySet()) {
                O origin = origins.get(entry.getKey());
                applyLineCounts(origin, entry.getValue());
                // applyLineCounts is also called for a null origin, but only non-null origins are
                // reported as compiled.
                if (origin != null) {
                    compiled.add(origin);
                }
            }
            return new CompilationResult<>(insertBeanNames(warnings.toString(), origins), compiled);
        } finally {
            // The maps are cleared on success and on failure alike, so every compile starts from
            // an empty set of sources.
            sources.clear();
            origins.clear();
        }
    }
}
