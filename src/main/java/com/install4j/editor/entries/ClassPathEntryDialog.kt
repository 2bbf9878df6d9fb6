/*
 * Entry dialog for the class path that offers every ClassPathEntryType, in declaration order, as a
 * selectable type and is titled "Define Class Path Entry".
 */
package com.install4j.editor.entries

import kotlin.enums.EnumEntries

/**
 * Dialog for editing class path entries of various types.
 */
class ClassPathEntryDialog(editor: ClassPathEditor) : EntryEditorPanel(editor) {

    override fun getEntryTypes(): List<ActivatableEntryType> {
        return selectedPanel
    }

    protected val selectedPanel: EnumEntries<ClassPathEntryType>
        get() = ClassPathEntryType.entries

    override fun getTitleText(): String {
        return "Define Class Path Entry"
    }
}
