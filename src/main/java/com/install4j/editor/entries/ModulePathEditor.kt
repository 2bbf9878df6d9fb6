/*
 * Adapts the shared path editor to the module path: items are named "module path entry" or "module
 * path entries", the mode is MODULE, and createDialog and createEntryList both build a new
 * ModulePathEntryDialog bound to this editor.
 */
package com.install4j.editor.entries

import com.install4j.dsl.annotations.ClassPathMode
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.gui.launcher.JavaInvocationConfigPanel

/**
 * Panel for editing module path entries.
 */
abstract class ModulePathEditor(context: JavaInvocationConfigPanel) : PathEntryPanel(context) {

    override fun getItemName(plural: Boolean): String {
        return if (plural) "module path entries" else "module path entry"
    }

    override fun createDialog(): EntryTypeDialog {
        return createEntryList()
    }

    override fun createEntryList(): EntryEditorPanel {
        return ModulePathEntryDialog(this)
    }

    override val componentType: ClassPathMode
        get() = ClassPathMode.MODULE
}
