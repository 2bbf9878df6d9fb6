package com.install4j.editor.entries

/**
 * Panel for editing class path directory entries.
 */
class DirectoryEntryPanel : DirectoryEntry2("class path")
