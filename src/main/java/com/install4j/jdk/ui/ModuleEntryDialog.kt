/*
 * A dialog that defines one module entry. It is owned by the module list's window and offers the
 * four ModuleEntryType constants as entry kinds. It reports a frame width of 500 and calls
 * initComponents in init, which runs after the superclass constructor has finished.
 */
package com.install4j.jdk.ui

import com.install4j.dsl.annotations.BaseConfigProvider
import com.install4j.editor.model.EntryType
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.variables.ComponentFactory
import javax.swing.SwingUtilities
import kotlin.enums.EnumEntries

class ModuleEntryDialog(
    moduleList: ModuleElementList,
    factory: ComponentFactory,
    configAccess: BaseConfigProvider
) : EntryTypeDialog(
    SwingUtilities.getWindowAncestor(moduleList),
    factory,
    configAccess
) {

    init {
        initComponents()
    }

    override fun getTitleText() = "Define Module Entry"

    override fun getEntryTypes(): List<EntryType> {
        return moduleEntryTypes()
    }

    protected fun moduleEntryTypes(): EnumEntries<ModuleEntryType> {
        return ModuleEntryType.entries
    }

    override fun getFrameWidth() = 500
}
