package com.install4j.editor.entries

import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.b.b.classpath.ScanDirectory
import com.install4j.editor.model.DirectoryChooserPanel
import com.install4j.runtime.filechooser.DirectoryChooser

class ScanDirectoryPanel : DirectoryChooserPanel("Directory:", "") {
    /**
     * Variables are allowed in the directory path.
     */
    override fun showsVariables(): Boolean {
        return true
    }

    override fun isInputValid(): Boolean {
        // The field must name a directory that holds the archives to scan.
        return validateDirectory(field, "a directory that contains archives")
    }

    override val directoryChooser: DirectoryChooser?
        get() = (dialog as EntryEditorPanel).getDirectoryChooser()

    override val chooserTitle: String
        get() = "Choose directory with archives"

    override fun createConfig(project: ProjectFile): ConfigSection {
        return ScanDirectory(project)
    }

    override fun getNote(): String {
        // The fixed description is followed directly by the panelTitle of the created entry type
        // panel.
        return "Scan the specified directory for JAR and ZIP files (non-recursively) and add them to the class path." + (dialog as EntryEditorPanel).createEntryTypePanel().panelTitle
    }
}
