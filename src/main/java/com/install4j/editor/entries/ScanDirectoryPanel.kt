/*
 * Form for a scan-directory class path entry: a directory text field that accepts variables and is
 * checked by validateField against the description "a directory that contains archives". The
 * directory chooser is borrowed from the owning EntryEditorPanel, and each new entry is a
 * ScanDirectory config for the project.
 */
package com.install4j.editor.entries

import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.b.b.classpath.ClassPathList.ScanDirectory
import com.install4j.editor.model.DirectoryChooserPanel
import com.install4j.runtime.filechooser.DirectoryChooser

class ScanDirectoryPanel : DirectoryChooserPanel("Directory:", "") {
    override fun showsVariables(): Boolean {
        return true
    }

    override fun isInputValid(): Boolean {
        return validateField(textField, "a directory that contains archives")
    }

    override fun getDirectoryChooser(): DirectoryChooser? =
        (dialog as EntryEditorPanel).getDirectoryChooser()

    override fun getChooserTitle(): String =
        "Choose directory with archives"

    override fun createConfig(project: ProjectFile): ConfigSection {
        return ScanDirectory(project)
    }

    override fun getNote(): String {
        // The note ends with the owning editor's panelTitle, appended directly after the fixed
        // text.
        return "Scan the specified directory for JAR and ZIP files (non-recursively) and add them to the class path." + (dialog as EntryEditorPanel).entry.panelTitle
    }
}
