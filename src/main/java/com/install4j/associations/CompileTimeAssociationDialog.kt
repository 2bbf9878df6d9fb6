/*
 * Entry-type dialog that offers every AssociationType. Its owner window comes from the macOS
 * launcher options page, and that page's application settings serve as both the component factory
 * and the config provider.
 */
package com.install4j.associations

import com.install4j.dsl.annotations.BaseConfigProvider
import com.install4j.variables.ComponentFactory
import com.install4j.editor.model.EntryTypeDialog
import kotlin.enums.EnumEntries

/**
 * optionsPage is kept as a property because FileAssociationPanel reaches it through the ancestor
 * dialog when browsing for an icon file.
 */
class CompileTimeAssociationDialog(val optionsPage: MacOsLauncherOptionsPage) : EntryTypeDialog(optionsPage.window, optionsPage.applicationSettings as ComponentFactory, optionsPage.applicationSettings as BaseConfigProvider) {
    init {
        initComponents()
    }

    override fun getTitleText(): String = "Define Compile-Time Association"

    override fun getFrameWidth(): Int = 500

    override fun getEntryTypes(): EnumEntries<AssociationType> = AssociationType.entries
}
