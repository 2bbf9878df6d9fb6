package com.install4j.editor.entries

/**
 * Panel for editing module path directory entries.
 */
class ModuleDirectoryEntryPanel : DirectoryEntry2("module path")
