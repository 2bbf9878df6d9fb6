package com.welneria.codeeditor.base;

import javax.swing.JEditorPane;

/**
 * Text component for editing script code.
 */
public class CodeEditor extends JEditorPane {
}
