/*
 * Shows and manages a list of launcher associations (file associations and URL handlers) in a
 * selector tied to a FileAssociationsPage. The base selector gets its cell renderer, its editing
 * dialog and its new elements through the overridden factory hooks, which delegate to
 * createRenderer, createEditor and toAssociation. When the base class reports a change, the page's
 * frame is marked modified. Each list row shows a type icon with a bold value, then, for a
 * non-blank launcher id, the launcher's title, its bracketed grey id, or both.
 */
package com.install4j.association.ui

import com.welneria.internal.gui.Icons
import com.welneria.internal.gui.StyledLabelUtil
import com.welneria.internal.gui.laf.CustomStyledLabelUI
import com.welneria.internal.gui.list.ElementRenderer
import com.welneria.internal.gui.list.LabelCellRenderer
import com.welneria.internal.gui.list.RendererProperties
import com.install4j.GuiSupport
import com.install4j.config.ConfigPaths
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.config.launcher2.FileAssociation
import com.install4j.config.launcher2.LauncherAssociation
import com.install4j.config.launcher2.LauncherUrlHandler
import com.install4j.editor.model.ConfigSelector
import com.install4j.editor.model.EntryTypeDialog
import com.jidesoft.swing.StyledLabel
import com.jidesoft.swing.StyledLabelBuilder
import java.awt.Color
import java.awt.Component
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import net.miginfocom.swing.MigLayout

class AssociationPanel(private val context: FileAssociationsPage) : ConfigSelector<LauncherAssociation>(context) {

    companion object {
        private val fileIcon: Icon = Icons.FILE_ASSOCIATION
        private val urlIcon: Icon = Icons.URL_HANDLER
        private val associationIcon: Icon = GuiSupport.loadSmallIcon("association.svg")
    }

    /**
     * Selector setup runs here, once, because isAutoInitSelector returns false and the base class
     * therefore does not start it itself.
     */
    init {
        this.initSelector()
    }

    override fun isAutoInitSelector(): Boolean {
        return false
    }

    protected fun createRenderer(): AssociationCellRenderer = AssociationCellRenderer(context)

    protected fun createEditor(): FileAssociationDialog = FileAssociationDialog(context)

    /**
     * A plain cast, so a section that is not a LauncherAssociation throws ClassCastException.
     */
    protected open fun toAssociation(section: ConfigSection): LauncherAssociation = section as LauncherAssociation

    override fun modified() {
        context.frame.setModified(true)
    }

    /**
     * The inherited main label holds the type icon and the "label: value" text, followed by a
     * launcher icon and a styled launcher label; the "[][][grow]" columns place the three side by
     * side, and the last column takes any extra width.
     */
    class AssociationCellRenderer(private val context: FileAssociationsPage) : LabelCellRenderer() {

        private val iconLabel = JLabel(associationIcon)
        private val textLabel = StyledLabel()

        init {
            iconLabel.isOpaque = false
            textLabel.isOpaque = false
            textLabel.putClientProperty(CustomStyledLabelUI.IN_RENDERER, true)
            textLabel.putClientProperty(RendererProperties.IN_LIST_RENDERER, true)
            // With "hidemode 3", an invisible component takes no space, so hiding iconLabel
            // collapses its column on rows that have no launcher.
            layout = MigLayout("insets 0, nocache, hidemode 3", "[][][grow]", "[]")
            add(getMainLabel())
            add(iconLabel)
            add(textLabel)
        }

        /**
         * Colours are passed on to both extra labels so the whole row follows the selected or
         * unselected look.
         */
        override fun applyForeground(color: Color) {
            super.applyForeground(color)
            iconLabel.setForeground(color)
            textLabel.setForeground(color)
        }

        override fun applyBackground(color: Color) {
            super.applyBackground(color)
            iconLabel.setBackground(color)
            textLabel.setBackground(color)
        }

        override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)

            // A null value throws NullPointerException here, and a value that is not a
            // LauncherAssociation throws ClassCastException on the next line.
            value!!
            val association = value as LauncherAssociation

            // One renderer instance paints every row, so the extra labels are reset first;
            // otherwise one row's launcher text and icon would carry over to the next.
            textLabel.isIgnoreColorSettings = isSelected
            textLabel.clearStyleRanges()
            textLabel.text = ""
            iconLabel.setVisible(false)

            val mainLabel = getMainLabel()

            mainLabel.isIgnoreColorSettings = isSelected

            mainLabel.clearStyleRanges()
            mainLabel.icon = iconFor(association)
            val label: StyledLabel = mainLabel
            // For example, a file association with extension "txt" becomes "File association:
            // {txt:b}", which shows the value in bold; the value is escaped before it is wrapped
            // in that markup.
            StyledLabelBuilder.setStyledText(label, buildString {
                append(labelFor(association))
                append(": ")
                append("{")
                append(StyledLabelUtil.escape(valueFor(association)))
                append(":b}")
            })

            val launcherId = association.launcherId
            // A null launcher id throws NullPointerException; a blank id leaves the launcher icon
            // and text hidden.
            launcherId!!
            if (!launcherId.isBlank()) {
                iconLabel.setVisible(true)
                val title = findTitleById(launcherId)
                // the raw launcher id is shown if the launcher has no title or if ids are requested
                val showId = !(!title.isBlank() && !ConfigPaths.getInstance().isShowIds())

                // Example: with title "Editor", id "42" and ids shown, the result is "Editor
                // [42]", with "[42]" in grey (128,128,128); with a blank title, only "[42]"
                // appears.
                StyledLabelBuilder.setStyledText(textLabel, buildString {
                    if (!title.isBlank()) {
                        append(StyledLabelUtil.escape(title))
                        if (showId) {
                            append(" ")
                        }
                    }
                    if (showId) {
                        append("{[")
                        append(StyledLabelUtil.escape(launcherId))
                        append("]:f:(128,128,128)}")
                    }
                })
            }

            this.finishRendering(list, index)

            return this
        }

        /**
         * This is a linear search over the project's launchers. If no launcher has the id, it
         * returns "", and the row then shows the raw id.
         */
        private fun findTitleById(id: String): String {
            val list = context.frame.getProject().getLaunchers().getItems()
            val launcher = list.firstOrNull { it.id == id }
            return launcher?.getName(false) ?: ""
        }

        /**
         * These whens have no else branch, so the compiler must treat these two subtypes as
         * covering all of LauncherAssociation; a new subtype would need a branch in all three.
         */
        private fun iconFor(association: LauncherAssociation): Icon = when (association) {
            is FileAssociation -> fileIcon
            is LauncherUrlHandler -> urlIcon
        }

        private fun labelFor(association: LauncherAssociation): String = when (association) {
            is FileAssociation -> "File association"
            is LauncherUrlHandler -> "URL handler"
        }

        /**
         * For a URL handler, the extension property holds the URL pattern that UrlHandlerPanel
         * edits.
         */
        private fun valueFor(association: LauncherAssociation): String = when (association) {
            is FileAssociation -> association.getExtension(false)
            is LauncherUrlHandler -> association.getExtension(false)
        }
    }

    override fun createCellRenderer(): ElementRenderer = createRenderer()

    override fun createDialog(): EntryTypeDialog = createEditor()

    /**
     * A null section fails the non-null assertion with NullPointerException.
     */
    override fun createElement(section: ConfigSection?): LauncherAssociation = toAssociation(section!!)
}
