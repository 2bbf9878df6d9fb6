/*
 * Records, for one generated script class, the bean it came from and the layout of the generated
 * source, so that compiler messages can be tied to a bean and a script line. The constructor fixes
 * the identity and the import count. setLineCounts must be called once the class text is built,
 * because getHeaderLineCount and getScriptLine read the counts it sets.
 */
package com.install4j.runtime.installer.config;

/**
 * Where a compiled script class comes from: the bean and screen it belongs to. The line counts
 * map lines of the generated class back to the lines of the script.
 */
public class ScriptClassOrigin {
    private final String className;
    private final String beanId;
    private final String beanType;
    private final String propertyName;
    private final String parentScreen;
    private final String beanName;
    private final int importLineCount;
    /**
     * Counts all lines before the first script line, imports included; it stays zero until
     * setLineCounts is called.
     */
    private int prefixLineCount;
    private int suffixLineCount;
    private int lineCount;

    public ScriptClassOrigin(String className, String beanId, String beanType, String propertyName, String parentScreen, String beanName, int importLineCount) {
        this.className = className;
        this.beanId = beanId;
        this.beanType = beanType;
        this.propertyName = propertyName;
        this.importLineCount = importLineCount;
        this.parentScreen = parentScreen;
        this.beanName = beanName;
    }

    public String getClassName() {
        return className;
    }

    public String getBeanId() {
        return beanId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public int getImportLineCount() {
        return importLineCount;
    }

    /**
     * The generated lines between the imports and the script.
     */
    public int getHeaderLineCount() {
        // Example: 3 import lines and a prefix of 10 lines give a header of 7 lines.
        return prefixLineCount - importLineCount;
    }

    public int getScriptLineCount() {
        return lineCount;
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
