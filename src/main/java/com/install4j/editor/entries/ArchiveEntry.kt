/*
 * Editor panel for a path entry that names one JAR or ZIP archive, built on the generic file
 * chooser panel. Its note ends with the panel title of the owning entry, and its chooser comes
 * from the enclosing dialog, which must be an EntryEditorPanel or the casts fail.
 */
package com.install4j.editor.entries

import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.b.b.classpath.ClassPathList.Archive
import com.install4j.editor.model.FileChooserPanel
import com.install4j.runtime.filechooser.FileChooser

abstract class ArchiveEntry(private val pathName: String) : FileChooserPanel("Archive:", "") {

    override fun getNote(): String = "Add the specified JAR or ZIP archive to the $pathName. The last path component can include a * as a placeholder for a frequently changing version number. This is not a wildcard for processing multiple matching paths." + (dialog as EntryEditorPanel).entry.panelTitle

    override fun getChooserTitle(): String = "Choose JAR or ZIP archive"

    override fun getFileExtensions(): Array<String> = FileChooserPanel.ARCHIVE_EXTENSIONS

    override fun getFileDescription(): String = "Java archives"

    override fun getFileChooser(): FileChooser? = (dialog as EntryEditorPanel).getFileChooser()

    /**
     * Each edit is stored in an Archive config section bound to the given project file.
     */
    override fun createConfig(projectFile: ProjectFile): ConfigSection = Archive(projectFile)

    /**
     * An empty or invalid field blocks the dialog, with "an archive" used in the message.
     */
    override fun isInputValid(): Boolean = validateField(textField, "an archive")

    override fun showsVariables(): Boolean = true
}
