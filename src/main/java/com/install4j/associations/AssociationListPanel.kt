/*
 * Shows the file associations and URL scheme handlers of a macOS launcher as a list, one styled
 * line with an icon per entry. New entries are added through CompileTimeAssociationDialog, and
 * modified() marks the owner's LauncherWizard as changed. The init block sets up the selector.
 * AssociationCellRenderer turns each entry into StyledLabelBuilder markup with the extension or
 * scheme in bold.
 */
package com.install4j.associations

import com.welneria.internal.gui.Icons
import com.welneria.internal.gui.StyledLabelUtil
import com.welneria.internal.gui.list.StyledElementRenderer
import com.install4j.config.launcher.FileAssociation
import com.install4j.config.launcher.UrlHandler
import com.install4j.editor.model.ConfigSelector
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.ide.steps.launchers.LauncherWizard
import com.jidesoft.swing.StyledLabelBuilder
import javax.swing.Icon
import javax.swing.JList

class AssociationListPanel(private val owner: MacOsLauncherOptionsPage) : ConfigSelector<ConfigSection>(owner) {
    override fun isAutoInitSelector(): Boolean {
        return false
    }

    /**
     * Entries are kept as the same ConfigSection objects, with no wrapping.
     */
    override fun createElement(element: ConfigSection) = element

    override fun createCellRenderer(): AssociationCellRenderer = AssociationCellRenderer()

    override fun createDialog(): EntryTypeDialog = CompileTimeAssociationDialog(owner)

    /**
     * The cast throws ClassCastException if the owner's editor is not a LauncherWizard.
     */
    override fun modified() {
        (owner.editor as LauncherWizard).markChanged()
    }

    init {
        // Runs after the superclass constructor has returned, so owner is already assigned when
        // the selector is set up.
        initSelector()
    }

    class AssociationCellRenderer : StyledElementRenderer() {
        override fun customizeStyledLabel(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) {
            super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus)
            // Only selected rows paint a background. The style ranges are cleared because one
            // renderer instance draws every row, and old bold ranges would otherwise carry over.
            isOpaque = isSelected
            clearStyleRanges()
            // A null value keeps what the superclass set. For a file association the text is the
            // label, a space, "{" plus the escaped extension plus ":b}", and then the description
            // in parentheses.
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
            is FileAssociation -> fileIcon
            is UrlHandler -> urlIcon
            else -> null
        }

        /**
         * Any other type gets a markup label rather than plain text.
         */
        private fun labelFor(value: Any): String = when (value) {
            is FileAssociation -> "File association"
            is UrlHandler -> "URL scheme handler"
            else -> "{unknown entry:f:(255,0,0)}"
        }

        private fun StringBuilder.appendDetails(value: Any) {
            if (value is FileAssociation) {
                val extension = StyledLabelUtil.escape(value.getExtension(false))
                appendStyled(extension)
                append(" (${StyledLabelUtil.escape(value.getDescription(false) + ")")}")
            } else if (value is UrlHandler) {
                val scheme = StyledLabelUtil.escape(value.getScheme(false))
                appendStyled(scheme)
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
         * Shared by every renderer instance, so each icon is looked up once.
         */
        private val fileIcon: Icon = Icons.FILE_ASSOCIATION
        private val urlIcon: Icon = Icons.URL_HANDLER
    }
}
