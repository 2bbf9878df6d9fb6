/*
 * Gives the code editor the project's Java language level for scripts.
 */
package com.welneria.codeeditor.jdk;

/**
 * Project settings the code editor reads when it compiles scripts.
 */
public interface CodeEditorSettings {
    LanguageLevel getScriptJavaVersion();
}
