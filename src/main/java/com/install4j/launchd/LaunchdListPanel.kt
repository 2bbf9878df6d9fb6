/*
 * Lists the launchd agents and daemons of a project, one styled line with its own icon per entry.
 * New entries are added through LaunchdEntriesPanel, and modified() marks the owner's frame as
 * modified. LaunchdCellRenderer writes StyledLabelBuilder markup with the identifier in bold and
 * the executable in parentheses.
 */
package com.install4j.launchd

import com.welneria.internal.gui.StyledLabelUtil
import com.welneria.internal.gui.list.StyledElementRenderer
import com.install4j.GuiSupport
import com.install4j.config.macos.LaunchdService
import com.install4j.editor.model.ConfigSelector
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.dsl.annotations.ConfigSection
import com.jidesoft.swing.StyledLabelBuilder
import javax.swing.Icon
import javax.swing.JList

class LaunchdListPanel(private val owner: LaunchdConfigPanel) : ConfigSelector<ConfigSection>(owner) {
    override fun isAutoInitSelector(): Boolean {
        return false
    }

    override fun createElement(element: ConfigSection): LaunchdService {
        // Throws ClassCastException for a section that is not a LaunchdService.
        return element as LaunchdService
    }

    override fun createCellRenderer(): LaunchdCellRenderer {
        return LaunchdCellRenderer()
    }

    /**
     * Marks the media set of the owner's wizard as modified.
     */
    override fun modified() {
        // Goes through owner.frame, the same frame whose context LaunchdEntriesPanel receives.
        owner.frame.setModified(true)
    }

    override fun createDialog(): EntryTypeDialog {
        return LaunchdEntriesPanel(owner)
    }

    init {
        // Called once owner is assigned, after the superclass constructor has finished.
        initSelector()
    }

    class LaunchdCellRenderer() : StyledElementRenderer() {
        override fun customizeStyledLabel(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) {
            super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus)
            // Only the selected row paints a background. Old style ranges are cleared because one
            // renderer instance draws every row.
            isOpaque = isSelected
            clearStyleRanges()
            // A null value keeps the superclass's content. For an agent the text is "Launch
            // agent", a space, the escaped identifier wrapped in "{" and ":b}" for bold, and then
            // the escaped executable in parentheses.
            value?.let {
                icon = iconFor(it)
                StyledLabelBuilder.setStyledText(this, buildString {
                    append(labelFor(it))
                    append(" ")
                    appendDetails(it)
                })
            }
        }

        private fun iconFor(value: Any): Icon? = when (value) {
            is LaunchdService.Agent -> agentIcon
            is LaunchdService.Daemon -> daemonIcon
            else -> null
        }

        /**
         * Any other type gets a markup label rather than plain text.
         */
        private fun labelFor(value: Any): String = when (value) {
            is LaunchdService.Agent -> "Launch agent"
            is LaunchdService.Daemon -> "Launch daemon"
            else -> "{unknown entry:f:(255,0,0)}"
        }

        private fun StringBuilder.appendDetails(value: Any) {
            if (value is LaunchdService) {
                val identifier = StyledLabelUtil.escape(value.getIdentifier(false))
                appendStyled(identifier)
                append(" (${StyledLabelUtil.escape(value.getExecutable(false) + ")")}")
            }
        }

        private fun StringBuilder.appendStyled(text: String) {
            append("{")
            append(StyledLabelUtil.escape(text))
            append(":b}")
        }
    }

    companion object {
        /**
         * Loaded once for the class and shared by all renderer instances.
         */
        private val agentIcon: Icon = GuiSupport.loadSmallIcon("launch_agent.svg")
        private val daemonIcon: Icon = GuiSupport.loadSmallIcon("launch_daemon.svg")
    }
}
