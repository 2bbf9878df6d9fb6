package com.install4j.runtime.installer.config;

/**
 * Where a compiled script class comes from: the bean and screen it belongs to. The line counts
 * map lines of the generated class back to the lines of the script.
 */
public class ScriptClassOrigin {
    private final String className;
    private final String beanType;
    private final String parentScreen;
    private final String beanName;
    private int prefixLineCount;
    private int suffixLineCount;
    private int lineCount;

    public ScriptClassOrigin(String className, String beanType, String parentScreen, String beanName) {
        this.className = className;
        this.beanType = beanType;
        this.parentScreen = parentScreen;
        this.beanName = beanName;
    }

    public String getClassName() {
        return className;
    }

    public String getBeanType() {
        return beanType;
    }

    public String getParentScreen() {
        return parentScreen;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setLineCounts(int prefixLineCount, int suffixLineCount, int lineCount) {
        this.prefixLineCount = prefixLineCount;
        this.suffixLineCount = suffixLineCount;
        this.lineCount = lineCount;
    }

    /**
     * The script line of a line in the generated class, or -1 for generated lines.
     */
    public int getScriptLine(int classLine) {
        int line = classLine - prefixLineCount;
        return line >= 1 && line <= lineCount ? line : -1;
    }
}
