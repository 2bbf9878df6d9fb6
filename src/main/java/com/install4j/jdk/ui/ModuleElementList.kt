/*
 * Edits the list of JRE module entries in an undoable list panel and draws each entry as an icon
 * with styled text. When a Module entry is added or renamed with a comma-separated name, it is
 * split into one entry per name. acceptsConfig rejects a second DefaultModules entry and any
 * Module whose name is already in the list. The renderer adds the entry kind, then the name or
 * location in bold. A JMOD location that cannot be found is shown in red.
 */
package com.install4j.jdk.ui

import com.welneria.internal.gui.IconColors
import com.welneria.internal.gui.Icons
import com.welneria.internal.gui.StyledLabelUtil
import com.welneria.internal.gui.list.StyledElementRenderer
import com.install4j.GuiSupport
import com.install4j.config.settings.JreModules.DefaultModules
import com.install4j.config.settings.JreModules.JmodDirectory
import com.install4j.config.settings.JreModules.JmodFile
import com.install4j.config.settings.JreModules.Module
import com.install4j.editor.binding.UndoableListPanel
import com.install4j.launcher2.LauncherFiles
import com.install4j.dsl.annotations.BaseConfigProvider
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.gui.ProjectContext
import com.jidesoft.swing.StyledLabelBuilder
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList

open class ModuleElementList(component: JComponent, private val configuration: ProjectContext, private val moduleConfig: BaseConfigProvider) : UndoableListPanel<ConfigSection>(component, configuration) {
    /**
     * The selector is set up here because isAutoInitSelector returns false.
     */
    init {
        initSelector()
    }

    override fun isAutoInitSelector(): Boolean {
        return false
    }

    override fun createDialog(): ModuleEntryDialog {
        return ModuleEntryDialog(this, configuration, moduleConfig)
    }

    /**
     * The edited config object itself becomes the list element; no copy is made.
     */
    override fun createElement(config: ConfigSection): ConfigSection {
        return config
    }

    override fun createCellRenderer(): ModuleElementRenderer {
        return ModuleElementRenderer(moduleConfig)
    }

    /**
     * The added Module itself is never stored; each name becomes its own copy. For example, "a,,b"
     * yields entries a and b, and a copy whose name is already listed is skipped.
     */
    override fun addItem(config: ConfigSection) {
        if (config is Module) {
            for (name in splitModuleNames(config)) {
                val copy = copyEntryWithName(name, config)
                if (acceptsConfig(copy)) {
                    addElement(copy)
                }
            }
        } else {
            super.addItem(config)
        }
    }

    /**
     * The first name stays on config and the remaining names become copies after it. Then config
     * itself is checked and may be removed.
     */
    override fun onNameChanged(config: ConfigSection, oldName: String) {
        // Index is taken before any copies are inserted; copies go after it, so it still points at
        // config.
        val index = getElementsInternal().indexOf(config)
        if (config is Module) {
            val description = config.getName(false)
            // A comma-separated entry is split into one entry per module name
            if (description.contains(",")) {
                // Copies keep their order: at index 3, "a,b,c" leaves a at 3, b at 4 and c at 5.
                var insertAt = index + 1
                for ((i, name) in splitModuleNames(config).withIndex()) {
                    // Blank pieces are filtered first, so config takes the first non-blank name.
                    if (i == 0) {
                        config.setName(name)
                    } else {
                        val copy = copyEntryWithName(name, config)
                        if (acceptsConfig(copy)) {
                            insertElementAt(copy, insertAt++)
                            notifyAdded(copy)
                        }
                    }
                }
            }
        }
        // This runs after the rename, so config is removed if its new name clashes with another
        // entry, including one inserted just above. Listeners are told only when the displayed
        // text really changed.
        if (keepIfValid(config, index)) {
            if (oldName != config.toString()) {
                super.onNameChanged(config, oldName)
            }
        }
    }

    /**
     * Removes the rejected entry at index and notifies listeners; returns false so the caller stops.
     */
    private fun keepIfValid(config: ConfigSection, index: Int): Boolean {
        if (!acceptsConfig(config)) {
            removeIndex(index)
            elementsRemoved(intArrayOf(index), listOf(config))
            return false
        }
        return true
    }

    /**
     * Pieces are not trimmed, so "a, b" gives "a" and " b", and " b" does not match an existing
     * "b" in the duplicate check.
     */
    private fun splitModuleNames(module: Module): List<String> {
        val description = module.getName(false)
        return description.split(",").filterNot { it.isBlank() }
    }

    /**
     * The copy is built on the same config as the source and keeps its exclude flag.
     */
    private fun copyEntryWithName(name: String, module: Module): Module {
        val copy = Module(module.config)
        copy.setName(name)
        copy.isExclude = module.isExclude
        return copy
    }

    public override fun modified() {
        // The old and new values differ, so PropertyChangeSupport always delivers the event.
        firePropertyChange(CONFIG_MODIFIED_PROPERTY, true, false)
    }

    /**
     * Entries are compared by identity to skip config itself, so re-checking an entry already in
     * the list does not reject it. A second module set gets an info dialog; a duplicate Module
     * name is rejected silently.
     */
    override fun acceptsConfig(config: ConfigSection?): Boolean {
        getElementsInternal().forEach { f2 ->
            if (f2 !== config) {
                if (config is DefaultModules && f2 is DefaultModules) {
                    GuiSupport.showInfo(this, "This entry can only be contained once in the list of module elements.", null, 2)
                    return false
                }
                if (config is Module && f2 is Module) {
                    if (config.getName(false) == f2.getName(false)) {
                        return false
                    }
                }
            }
        }
        return super.acceptsConfig(config)
    }

    companion object {
        /**
         * Property name fired by modified().
         */
        const val CONFIG_MODIFIED_PROPERTY = "configModified"

        /**
         * Icons are loaded once and shared by every renderer instance.
         */
        private val moduleIcon: Icon = GuiSupport.loadSmallIcon("module.svg")
        private val excludeModuleIcon: Icon = GuiSupport.loadSmallIcon("module_exclude.svg").tinted(IconColors.STOP)
        private val jreModulesIcon: Icon = GuiSupport.loadSmallIcon("jre_modules.svg")
        private val moduleSetIcon: Icon = Icons.FILE
        private val jmodDirectoryIcon: Icon = Icons.FOLDER
    }

    class ModuleElementRenderer(val baseConfig: BaseConfigProvider) : StyledElementRenderer() {
        override fun customizeStyledLabel(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) {
            super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus)
            // The cell paints its own background only when selected.
            isOpaque = isSelected
            // Style ranges are cleared because the renderer is reused for every cell.
            clearStyleRanges()
            if (value != null) {
                icon = iconFor(value)
                // A Module named java.sql with exclude set renders as "Exclude module
                // {java.sql:b}", with the name in bold.
                StyledLabelBuilder.setStyledText(this, StringBuilder().apply {
                    append(textFor(value))
                    append(" ")
                    appendEntry(this, value)
                }.toString())
            }
        }

        private fun iconFor(value: Any?): Icon? = when (value) {
            is Module -> if (value.isExclude) excludeModuleIcon else moduleIcon
            is DefaultModules -> jreModulesIcon
            is JmodFile -> moduleSetIcon
            is JmodDirectory -> jmodDirectoryIcon
            else -> null
        }

        private fun textFor(value: Any?): String = when (value) {
            is Module -> if (value.isExclude) "Exclude module" else "Module"
            is DefaultModules -> "Module set"
            is JmodFile -> "JMOD"
            is JmodDirectory -> "JMOD directory"
            else -> "{unknown entry:f:(255,0,0)}"
        }

        private fun appendEntry(builder: StringBuilder, value: Any?) {
            when (value) {
                is Module -> {
                    appendModuleStyle(builder, value.getName(false))
                }
                is DefaultModules -> {
                    appendModuleStyle(builder, value.preset.toString())
                }
                is JmodFile -> {
                    appendJmodStyle(builder, value.resolveLocation(false))
                }
                is JmodDirectory -> {
                    appendJmodStyle(builder, value.resolveLocation(false))
                }
            }
        }

        private fun appendModuleStyle(builder: StringBuilder, fileName: String) {
            builder.append("{")
            // The name is escaped so that braces or colons in it cannot break the style markup.
            builder.append(StyledLabelUtil.escape(fileName))
            builder.append(":b}")
        }

        private fun appendJmodStyle(builder: StringBuilder, fileName: String) {
            builder.append("{").append(StyledLabelUtil.escape(fileName)).append(":b")
            // A location not found against the base config gets a red foreground, as in
            // "{path:b,f:(255,0,0)}".
            if (!LauncherFiles.exists2(fileName, baseConfig.baseConfig)) {
                builder.append(",f:(255,0,0)")
            }
            builder.append("}")
        }
    }
}
