/*
 * Shared base for the class path and module path editors: a ConfigSelector over ConfigSection
 * entries that reports changes to the owning JavaInvocationConfigPanel's editor and renders each
 * entry as a styled list row. Subclasses supply the entry dialog through createEntryList, along
 * with the path mode, a title, file resolution and an entry-type filter. Each getDialog call goes
 * through createModel, which takes the superclass dialog as an EntryEditorPanel and pushes the
 * current isDirty flag into it. The nested Renderer maps each known entry class to an icon, a type
 * label and a detail text.
 */
package com.install4j.editor.entries

import com.welneria.internal.gui.CompoundIcon
import com.welneria.internal.gui.IconColors
import com.welneria.internal.gui.Icons
import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.StyledLabelUtil
import com.welneria.internal.gui.SvgIcon
import com.welneria.internal.gui.list.ElementRenderer
import com.welneria.internal.gui.list.StyledElementRenderer
import com.install4j.launcher.SvgIcons
import com.install4j.dsl.annotations.ClassPathMode
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.b.b.classpath.FailOnErrorToggle
import com.install4j.b.b.classpath.ClassPathList.Archive
import com.install4j.b.b.classpath.ClassPathList.CompilerVariable
import com.install4j.b.b.classpath.ClassPathList.Directory
import com.install4j.b.b.classpath.ClassPathList.EnvVar
import com.install4j.b.b.classpath.ClassPathList.ScanDirectory
import com.install4j.editor.model.ConfigSelector
import com.install4j.editor.model.EntryType
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.gui.launcher.JavaInvocationConfigPanel
import com.jidesoft.swing.StyledLabel
import com.jidesoft.swing.StyledLabelBuilder
import java.io.File
import javax.swing.Icon
import javax.swing.JList

/**
 * Base class for panels that edit lists of path entries (class path or module path).
 */
abstract class PathEntryPanel(val context: JavaInvocationConfigPanel) :
    ConfigSelector<ConfigSection>(context) {

    companion object {
        /**
         * Warning-tinted icon for rows whose entry has fail-on-error switched on.
         */
        private val colorIcon = SvgIcons.failOnErrorIcon.tinted(IconColors.WARNING)

        @JvmField
        val scanDirectoryIcon: SvgIcon = SvgIcons.folderScanIcon

        @JvmField
        val directoryIcon: SvgIcon = Icons.FOLDER

        @JvmField
        val archiveIcon: SvgIcon = SvgIcons.archiveIcon

        private val envVarIcon = SvgIcons.envVarIcon

        private val compilerVarIcon = SvgIcons.defaultIcon
    }

    // Passed on to the entry dialog each time it is requested
    var isDirty: Boolean = false

    /**
     * Any change in the list marks the whole invocation editor as modified.
     */
    override fun modified() {
        context.getEditor().setModified(true)
    }

    /**
     * The path mode edited by this panel.
     */
    abstract val componentType: ClassPathMode

    /**
     * Entries are kept as the same object that was passed in, with no wrapping.
     */
    override fun createElement(element: ConfigSection): ConfigSection {
        return element
    }

    override fun getDialog(): EntryTypeDialog? {
        return createModel()
    }

    protected abstract fun createEntryList(): EntryEditorPanel

    protected open fun createModel(): EntryEditorPanel {
        // The cast fails with an exception if the superclass supplies no dialog or one that is not
        // an EntryEditorPanel.
        val model = super.getDialog() as EntryEditorPanel
        model.setFailOnError(isDirty)
        return model
    }

    abstract val panelTitle: String

    /**
     * Resolves a file path against a project.
     *
     * @param projectFile the project to resolve against
     * @return the resolved File
     */
    abstract fun resolveFile(projectDirectory: File, projectFile: ProjectFile): File

    abstract fun acceptsEntryType(type: EntryType): Boolean

    override fun createCellRenderer(): ElementRenderer {
        return createRenderer()
    }

    protected open fun createRenderer(): Renderer {
        return Renderer()
    }

    class Renderer : StyledElementRenderer() {

        private val iconComponent = CompoundIcon()

        override fun customizeStyledLabel(
            list: JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ) {
            // The background is painted only for the selected row, so other rows show the list's
            // own background.
            setOpaque(isSelected)
            val entryString = StringBuilder()
            val rendererInfo = getRendererInfo(value)
            if (rendererInfo != null) {
                // One CompoundIcon is reused for every row, holding first the fail-on-error or
                // default icon and then the type icon.
                iconComponent.setIcons(getEntryIcon(value), rendererInfo.icon)
                setIcon(iconComponent)
                entryString.append(rendererInfo.type)
                entryString.append(" {")
                // The detail is escaped so braces or colons in a path stay literal, e.g. an
                // Archive at lib/a.jar yields "Archive {lib/a.jar:bold}".
                entryString.append(StyledLabelUtil.escape(rendererInfo.detail))
                entryString.append(":bold")
                entryString.append("}")
                // Compiler variables add a gray suffix; with separator ";" and relative prefix
                // "lib" the text ends " {(separator ;, relative prefix 'lib'):f:(128,128,128)}".
                if (value is CompilerVariable) {
                    entryString.append(" {(separator ")
                        .append(StyledLabelUtil.escape(value.resolveSeparator(false)))
                    if (value.isUseRelativePrefix) {
                        entryString.append(", relative prefix '").append(StyledLabelUtil.escape(value.resolveRelativePrefix(false))).append("'")
                    }
                    entryString.append("):f:(128,128,128)}")
                }
            } else {
                // Unrecognised values get no icon and a red "unknown entry" text.
                setIcon(null)
                entryString.append("{unknown entry:f:(255,0,0)}")
            }
            // Style ranges left from a previously rendered row are cleared before the new markup
            // is applied.
            clearStyleRanges()
            StyledLabelBuilder.setStyledText(this as StyledLabel, entryString.toString())
        }

        private fun getEntryIcon(value: Any?): Icon {
            // Only FailOnErrorToggle entries with the flag set get the warning icon; every other
            // value, including null, gets GuiUtil.DEFAULT_ICON.
            return if (value is FailOnErrorToggle && value.isFailOnError) {
                colorIcon
            } else {
                GuiUtil.DEFAULT_ICON
            }
        }

        private fun getRendererInfo(value: Any?): RendererInfo? {
            // Branches are tried in order and the first matching type wins; location-based entries
            // show their location, variable-based ones their name, and any other value yields
            // null.
            return when (value) {
                is ScanDirectory -> RendererInfo(scanDirectoryIcon, value.resolveLocation(false), "Scan directory")
                is Directory -> RendererInfo(directoryIcon, value.resolveLocation(false), "Directory")
                is Archive -> RendererInfo(archiveIcon, value.resolveLocation(false), "Archive")
                is EnvVar -> RendererInfo(envVarIcon, value.getName(false), "Environment variable")
                is CompilerVariable -> RendererInfo(compilerVarIcon, value.getName(false), "Compiler variable")
                else -> null
            }
        }

        data class RendererInfo(
            val icon: Icon,
            val detail: String,
            val type: String
        )
    }
}
