/*
 * Lists the kinds of class path entry a user can pick. Each kind ties together a display label,
 * the ConfigSection class it creates, the FormPanel class that edits it, and whether it is
 * directory-based. The order of the constants is the order ClassPathEntryDialog offers them.
 */
package com.install4j.editor.entries

import com.install4j.dsl.annotations.ConfigSection
import com.install4j.b.b.classpath.ClassPathList.Archive
import com.install4j.b.b.classpath.ClassPathList.CompilerVariable
import com.install4j.b.b.classpath.ClassPathList.Directory
import com.install4j.b.b.classpath.ClassPathList.EnvVar
import com.install4j.b.b.classpath.ClassPathList.ScanDirectory
import com.install4j.editor.model.FormPanel

/**
 * Entry types available for class path editing.
 */
enum class ClassPathEntryType(
    private val verbose: String,
    private val configComponentClass: Class<out ConfigSection>,
    private val entryPanelClass: Class<out FormPanel>,
    private val isDirectory: Boolean
) : ActivatableEntryType {
    /**
     * Only SCAN_DIRECTORY and DIRECTORY are directory entries; VARIABLE uses RelativePrefixPanel,
     * the same panel as module path compiler variables.
     */
    SCAN_DIRECTORY("Scan directory", ScanDirectory::class.java, ScanDirectoryPanel::class.java, true),
    DIRECTORY("Directory", Directory::class.java, DirectoryEntryPanel::class.java, true),
    ARCHIVE("Archive", Archive::class.java, ArchiveEntryPanel::class.java, false),
    ENVVAR("Environment variable", EnvVar::class.java, EnvVarEntryPanel::class.java, false),
    VARIABLE("Compiler variable", CompilerVariable::class.java, RelativePrefixPanel::class.java, false);

    override fun getConfigClass(): Class<out ConfigSection> {
        return configComponentClass
    }

    override fun getPanelClass(): Class<out FormPanel> {
        return entryPanelClass
    }

    override fun isDirectoryEntry(): Boolean {
        return isDirectory
    }

    /**
     * The key is the constant name, e.g. "ENVVAR", so renaming a constant changes its key.
     */
    override fun getKey(): String {
        return name
    }

    /**
     * Display text is the label, e.g. "Scan directory" rather than SCAN_DIRECTORY.
     */
    override fun toString(): String = verbose
}
