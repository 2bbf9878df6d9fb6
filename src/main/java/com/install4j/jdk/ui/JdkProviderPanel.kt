/*
 * Edits a JDK provider choice and a release string, and exposes both through JdkProvider2 so other
 * code can read the current pair. bindConfig connects both controls to a JreBundle. The selector
 * resolves the bundle's stored provider id and writes back the id of the provider the user picks.
 * The text field reads and writes the bundle's release text. The chooser button opens a
 * ProviderDialog for the selected provider and puts the picked release into the field. The open
 * hooks run from the constructor, before any subclass property initializers, so overrides must not
 * depend on a subclass's own stored fields.
 */
package com.install4j.jdk.ui

import com.welneria.internal.annotations.Html
import com.welneria.internal.gui.FileChooserUtil
import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.gui.WindowUtil
import com.welneria.internal.gui.view.ViewSelectorItem
import com.install4j.config.settings.JreBundle
import com.install4j.editor.binding.BindingContext
import com.install4j.editor.binding.BoundTextField
import com.install4j.editor.binding.UndoableBindings
import com.install4j.editor.binding.ValueProvider
import com.install4j.jdk.JdkProvider2
import com.install4j.jdk.spi.JdkProvider
import com.install4j.launcher.AlertDialogs
import com.install4j.variables.ComponentFactory
import net.miginfocom.swing.MigLayout
import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.JPanel

/**
 * Edits the selected JDK provider and the associated release.
 */
open class JdkProviderPanel(
    private val config: ComponentFactory,
    bindingContext: BindingContext
) : JPanel(), JdkProvider2 {
    private val providerSelector = JdkProviderSelector(getViewSelector(), bindingContext)
    val releaseField = BoundTextField(getViewSelector(), bindingContext).also {
        it.name = RELEASE_FIELD_NAME
    }
    private val chooserButton = FileChooserUtil.createChooseButton().also {
        it.name = CHOOSER_BUTTON_NAME
        it.addActionListener { evt -> onChooserClicked(evt) }
    }
    /**
     * Built on the first chooser click, so its owner is whichever window is active then; every
     * later click reuses this same dialog.
     */
    private val providerDialog = lazy { createProviderDialog() }

    /**
     * The layout manager must be set before layoutComponents adds children, because the constraint
     * strings passed to add are handed to the MigLayout at that moment.
     */
    init {
        UndoableBindings.setSubject("JDK provider", providerSelector)
        UndoableBindings.setSubject("JDK release", releaseField)
        layout = MigLayout("insets 0", getColumnConstraints())
        layoutComponents()
    }

    /**
     * While the PlaceholderProvider is selected, this shows an info alert anchored on the button
     * and opens no dialog. Otherwise, a non-null release from the dialog replaces the field text,
     * and a null result leaves the text as it was.
     */
    private fun onChooserClicked(event: ActionEvent) {
        val selectedProvider = providerSelector.selectedProvider
        if (selectedProvider is PlaceholderProvider) {
            AlertDialogs.showInfo(chooserButton, "Please select a valid JDK provider first.", null, 2)
            return
        }
        val release = providerDialog.value.showDialog(selectedProvider)
        if (release != null) {
            setReleaseText(release)
        }
    }

    protected open fun getViewSelector(): ViewSelectorItem? = null

    protected open fun getColumnConstraints() = "[grow]"

    /**
     * Ignores the given size and returns the text field's baseline at its preferred size, so the
     * panel aligns on the release text in baseline-aligned rows.
     */
    override fun getBaseline(width: Int, height: Int): Int {
        return releaseField.getBaseline(releaseField.preferredSize.width, releaseField.preferredSize.height)
    }

    override fun getBaselineResizeBehavior(): Component.BaselineResizeBehavior {
        return releaseField.baselineResizeBehavior
    }

    /**
     * Returns the selected provider's id.
     */
    override fun getProviderId(): String {
        return providerSelector.selectedProvider.id
    }

    override fun getRelease(): String {
        return releaseField.text
    }

    protected open fun layoutComponents() {
        add(
            providerSelector,
            "split"
        )
        HelpUtil.addWithHelp(
            FileChooserUtil.createChooserPanel(
                config.createComponent(releaseField),
                chooserButton
            ),
            "growx",
            this,
            getHelpText()
        )
    }

    @Html
    protected open fun getHelpText(): String {
        return "\n            The release is not a Java version number, but a release identifier specific to the the selected JDK provider.\n            Use the selection button to select a specific releases or a release category for the latest contained release."
    }

    /**
     * Sets the text through setTextUntracked. JreBundleJdkPanel overrides this hook to refresh its
     * wizard step afterwards.
     */
    protected open fun setReleaseText(text: String?) {
        releaseField.setTextUntracked(text)
    }

    /**
     * The selector's reader ignores its Boolean and looks up the bundle's stored provider id,
     * printing any lookup message to standard error. The field's reader passes its Boolean on to
     * getReleaseText.
     */
    fun bindConfig(bundle: JreBundle) {
        providerSelector.bind(
            { ignored -> resolveProvider(bundle, ignored) },
            { applyProviderId(bundle, it) }
        )
        releaseField.bind(
            ValueProvider { bundle.getReleaseText(it) },
            { bundle.setRelease(it) }
        )
    }

    private fun resolveProvider(bundle: JreBundle, ignored: Boolean): JdkProvider {
        return providerSelector.findProvider(bundle.providerId) { message -> printError(message) }
    }

    companion object {
        const val RELEASE_FIELD_NAME = "jdkReleaseTextField"
        const val CHOOSER_BUTTON_NAME = "jdkChooserButton"

        private fun createProviderDialog(): ProviderDialog {
            return ProviderDialog(WindowUtil.getActiveWindow())
        }

        private fun printError(message: String) {
            System.err.println(message)
        }

        private fun applyProviderId(bundle: JreBundle, provider: JdkProvider) {
            bundle.setProviderId(provider.id)
        }
    }
}
