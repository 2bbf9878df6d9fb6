package com.install4j.compiler.scripting;

import com.welneria.codeeditor.language.JavaLevel;
import com.welneria.codeeditor.compiler.ClassCompiler;
import com.welneria.internal.util.TextUtil;
import com.install4j.Install4JApplication;
import com.install4j.runtime.installer.config.ScriptClassOrigin;
import com.install4j.runtime.installer.helper.InstallerUtil;

import java.io.File;
import java.util.LinkedHashMap;

public class ScriptClassCompiler extends ClassCompiler<ScriptClassOrigin> {

    public static final JavaLevel javaLevel = JavaLevel.JAVA_1_8;

    @Override
    protected void appendJarClasspath(StringBuffer sb) {
        // listFiles returns null if the lib directory is missing or unreadable, and then no jars
        // are added. Each match is prefixed with the path separator, so it is appended to a path
        // the buffer already holds.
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
        // The count is newlines plus one, so "a\nb\n" gives 3 because the empty line after the
        // final newline is counted.
        if (origin != null) {
            // the last value is the number of lines in the source text
            origin.setLineCounts(sourceClassData.getPrefixLineCount(), sourceClassData.getSuffixLineCount(), TextUtil.countOccurrences('\n', sourceClassData.getSourceText()) + 1);
        }
    }

    @Override
    protected String insertBeanNames(String text, LinkedHashMap<String, ScriptClassOrigin> linkedHashMap) {
        return InstallerUtil.insertBeanNames(text, linkedHashMap);
    }
}
