/*
 * Keeps a class's prefix, user text and suffix apart, so that the joined source can be compiled
 * while line numbers can still be mapped back to the user text.
 */
package com.welneria.codeeditor.compiler;

/**
 * The source of one generated class: user text wrapped between a generated prefix and suffix.
 */
public class SourceClassData {
    private final String className;
    private final String prefix;
    private final String sourceText;
    private final String suffix;

    public SourceClassData(String className, String prefix, String sourceText, String suffix) {
        this.className = className;
        this.prefix = prefix;
        this.sourceText = sourceText;
        this.suffix = suffix;
    }

    public String getClassName() {
        return className;
    }

    public String getSourceText() {
        return sourceText;
    }

    public int getPrefixLineCount() {
        // Counts '\n' characters, so "package a;\nclass X {\n" gives 2; a last line without a
        // newline is not counted.
        return (int)prefix.chars().filter(c -> c == '\n').count();
    }

    public int getSuffixLineCount() {
        return (int)suffix.chars().filter(c -> c == '\n').count();
    }

    String getFullSource() {
        return prefix + sourceText + suffix;
    }
}
