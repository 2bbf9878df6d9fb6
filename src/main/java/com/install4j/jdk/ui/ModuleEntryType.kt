/*
 * Lists the kinds of module entry a JRE bundle can hold: selected JDK modules, default JDK
 * modules, a JMOD file and a JMOD directory. Each constant pairs its display label with the config
 * class it stores and the form panel class that edits it. The key is the constant's name, so
 * renaming a constant changes its key. toString returns the label shown to users.
 */
package com.install4j.jdk.ui

import com.install4j.config.settings.JreModules
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.editor.model.EntryType
import com.install4j.editor.model.FormPanel

enum class ModuleEntryType(
    private val label: String,
    private val configClass: Class<out ConfigSection>,
    private val panelClass: Class<out FormPanel>
) : EntryType {
    SELECTED_MODULES(
        "Selected JDK Modules",
        JreModules.Module::class.java,
        ModuleSelectionEditor::class.java
    ),
    DEFAULT_MODULES(
        "Default JDK modules",
        JreModules.DefaultModules::class.java,
        DefaultModulesEditor::class.java
    ),
    JMOD(
        "JMOD",
        JreModules.JmodFile::class.java,
        JmodEditor::class.java
    ),
    JMOD_DIRECTORY(
        "JMOD directory",
        JreModules.JmodDirectory::class.java,
        JmodDirectoryEditor::class.java
    );

    override fun getKey(): String {
        return name
    }

    override fun toString(): String {
        return label
    }

    override fun getConfigClass(): Class<out ConfigSection> {
        return configClass
    }

    override fun getPanelClass(): Class<out FormPanel> {
        return panelClass
    }
}
