/*
 * Lists the two entry kinds the association dialog can create. Each kind pairs a display label
 * with the config section class it produces and the form panel class that edits it, and the
 * EntryType overrides just return those constructor values.
 */
package com.install4j.association.ui

import com.install4j.config.launcher2.FileAssociation
import com.install4j.config.launcher2.LauncherUrlHandler
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.editor.model.EntryType
import com.install4j.editor.model.FormPanel

enum class AssociationKind(
    private val verbose: String,
    private val configComponentClass: Class<out ConfigSection>,
    private val entryPanelClass: Class<out FormPanel>
) : EntryType {

    FILE_ASSOCIATION("File Association", FileAssociation::class.java, FileAssociationPanel::class.java),
    URL_HANDLER("URL Handler", LauncherUrlHandler::class.java, UrlHandlerPanel::class.java);

    override fun getConfigClass(): Class<out ConfigSection> = configComponentClass

    override fun getPanelClass(): Class<out FormPanel> = entryPanelClass

    /**
     * The key is the constant's name, so renaming a constant changes the key callers get, while
     * toString returns the label instead.
     */
    override fun getKey(): String = name

    override fun toString(): String = verbose

}
