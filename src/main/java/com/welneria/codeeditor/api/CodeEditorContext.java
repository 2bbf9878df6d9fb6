/*
 * Pairs the code model of choosable elements with the provider of the current JDK choice, both
 * over the same element type T.
 */
package com.welneria.codeeditor.api;

import com.welneria.codeeditor.jdk.JdkSettingsProvider;

/**
 * Where the code editor finds the elements it can choose from and the settings that hold the
 * choice.
 */
public interface CodeEditorContext<T> {
    CodeModel<T> getCodeModel();

    JdkSettingsProvider<T> getCodeEditor();
}
