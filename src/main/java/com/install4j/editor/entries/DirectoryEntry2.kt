/*
 * Editor panel for a path entry naming a directory, the directory counterpart of ArchiveEntry. It
 * reads its chooser and the appended panel title from the enclosing dialog, which must be an
 * EntryEditorPanel or the casts fail, and it stores each edit in a Directory config section.
 */
package com.install4j.editor.entries

import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.b.b.classpath.ClassPathList.Directory
import com.install4j.editor.model.DirectoryChooserPanel
import com.install4j.runtime.filechooser.DirectoryChooser

abstract class DirectoryEntry2(private val pathName: String) : DirectoryChooserPanel("Directory:", "") {

    override fun getNote(): String = "Add the specified directory to the $pathName." + (dialog as EntryEditorPanel).entry.panelTitle

    override fun createConfig(projectFile: ProjectFile): ConfigSection = Directory(projectFile)

    override fun isInputValid(): Boolean = validateField(textField, "a directory")

    override fun getChooserTitle(): String = "Choose directory"

    override fun getDirectoryChooser(): DirectoryChooser? = (dialog as EntryEditorPanel).getDirectoryChooser()

    override fun showsVariables(): Boolean = true
}
