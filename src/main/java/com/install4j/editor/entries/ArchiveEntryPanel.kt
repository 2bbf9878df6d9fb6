package com.install4j.editor.entries

/**
 * Panel for editing class path archive entries.
 */
class ArchiveEntryPanel : ArchiveEntry("class path")
