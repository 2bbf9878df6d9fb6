/*
 * Entry type that also reports whether it counts as a directory entry.
 */
package com.install4j.editor.entries

import com.install4j.editor.model.EntryType

interface ActivatableEntryType : EntryType {
    fun isDirectoryEntry(): Boolean
}
