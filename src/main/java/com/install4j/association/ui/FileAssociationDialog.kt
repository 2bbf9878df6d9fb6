/*
 * A dialog that offers every AssociationKind, in declaration order, as an entry type. It is
 * parented to the window that contains the given page and keeps that page so panels can reach it.
 */
package com.install4j.association.ui

import com.install4j.editor.model.EntryTypeDialog
import javax.swing.SwingUtilities
import kotlin.enums.EnumEntries

class FileAssociationDialog(private val context: FileAssociationsPage) : EntryTypeDialog(
    SwingUtilities.getWindowAncestor(context),
    context.getFrame().getContext(),
    context.getFrame().getContext()
) {
    init {
        // Runs after context is assigned; getPage depends on it.
        initComponents()
    }

    /**
     * getFrame2 in the panel file casts the dialog to this class and calls this to reach the
     * page's project context.
     */
    fun getPage(): FileAssociationsPage = context

    override fun getTitleText(): String = "Define MSIX Association"

    override fun getFrameWidth(): Int = 600

    protected fun associationKinds(): EnumEntries<AssociationKind> = AssociationKind.entries

    override fun getEntryTypes(): List<AssociationKind> = associationKinds()
}
