package com.install4j.editor.entries

import kotlin.enums.EnumEntries

/**
 * Dialog for editing module path entries of various types.
 */
class ModulePathEntryDialog(editor: ModulePathEditor) : EntryEditorPanel(editor) {

    /**
     * Offers every ModulePathEntryType in declaration order. There is no scan directory type here.
     */
    override fun getEntryTypes(): List<ActivatableEntryType> {
        return selectedPanel
    }

    protected val selectedPanel: EnumEntries<ModulePathEntryType>
        get() = ModulePathEntryType.entries
}
