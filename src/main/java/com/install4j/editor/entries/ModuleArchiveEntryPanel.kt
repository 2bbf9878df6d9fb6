package com.install4j.editor.entries

/**
 * Panel for editing module path archive entries.
 */
class ModuleArchiveEntryPanel : ArchiveEntry("module path")
