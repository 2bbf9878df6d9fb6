/*
 * Adapts the shared path editor to the class path: items are named "class path entry" or "class
 * path entries", the mode is CLASSPATH, and createDialog and createEntryList both build a new
 * ClassPathEntryDialog bound to this editor.
 */
package com.install4j.editor.entries

import com.install4j.dsl.annotations.ClassPathMode
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.gui.launcher.JavaInvocationConfigPanel

/**
 * Panel for editing class path entries.
 */
abstract class ClassPathEditor(context: JavaInvocationConfigPanel) : PathEntryPanel(context) {

    override fun getItemName(plural: Boolean): String {
        return if (plural) "class path entries" else "class path entry"
    }

    override fun createDialog(): EntryTypeDialog {
        return createEntryList()
    }

    override fun createEntryList(): EntryEditorPanel {
        return ClassPathEntryDialog(this)
    }

    override val componentType: ClassPathMode
        get() = ClassPathMode.CLASSPATH
}
