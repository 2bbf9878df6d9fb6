/*
 * Lists the two kinds of entry the compile-time association dialog can create. Each constant pairs
 * the label shown to users with the config section class it produces and the form panel that edits
 * it. getKey returns the constant name, while toString returns the label.
 */
package com.install4j.associations

import com.install4j.config.launcher.FileAssociation
import com.install4j.config.launcher.UrlHandler
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.editor.model.EntryType
import com.install4j.editor.model.FormPanel

enum class AssociationType(private val verbose: String, private val configComponentClass: Class<out ConfigSection>, private val entryPanelClass: Class<out FormPanel>) :
    EntryType {

    FILE_ASSOCIATION("File Association", FileAssociation::class.java, FileAssociationPanel::class.java),
    URL_HANDLER("URL Handler", UrlHandler::class.java, UrlHandlerPanel::class.java);

    override fun getConfigClass(): Class<out ConfigSection> = configComponentClass
    override fun getPanelClass(): Class<out FormPanel> = entryPanelClass
    override fun getKey() = name
    override fun toString() = verbose
}
