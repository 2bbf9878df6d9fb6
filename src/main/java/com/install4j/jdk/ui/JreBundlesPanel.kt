/*
 * A wizard step that configures the JDK provider and release used to generate JRE bundles, and the
 * additional modules they include. Its four child components are inner-class instances created
 * lazily through companion factories, so each can reach the step's projectConfig and frame.
 * loadConfiguration binds the JDK panel to the jreBundles setting and copies its modules into the
 * list panel, and saveConfiguration copies them back. validateInput keeps the user on the step
 * when no release is set and either a media file being built uses a generated bundle, or the
 * second release text is blank as well.
 */
package com.install4j.jdk.ui

import com.welneria.internal.annotations.Html
import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.gui.MultilineLabel
import com.welneria.internal.gui.NumberBadge
import com.welneria.internal.gui.TitledPanels
import com.welneria.internal.gui.view.ViewSelectorItem
import com.install4j.config.ProjectConfig
import com.install4j.config.jre.JreBundleSource
import com.install4j.config.launcher.Launcher2
import com.install4j.config.settings.JreBundleSetting
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.BaseConfigProvider
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.editor.binding.BindingContext
import com.install4j.editor.binding.ViewActivator
import com.install4j.editor.binding.ViewActivatorProvider
import com.install4j.gui.ProjectContext
import com.install4j.jdk.JdkProvider2
import com.install4j.searchsequence2.SearchSequenceStep
import com.install4j.steps.GeneralSettingsStep
import com.install4j.steps.WizardStep
import net.miginfocom.swing.MigLayout
import javax.swing.JLabel
import javax.swing.JPanel

class JreBundlesPanel(
    frame: ProjectContext,
    initial: Boolean
) : WizardStep(frame, initial) {
    /**
     * Each child is built on its first read, for example from layoutComponents or
     * loadConfiguration, rather than while the step object is being constructed.
     */
    private val jdkSource by lazy {
        createJdkSource(this)
    }
    private val jdkPanel by lazy {
        createJdkPanel(frame, this)
    }
    private val modulePanelSource by lazy {
        createModuleSource(this)
    }
    private val moduleListPanel by lazy {
        createModuleList(this, frame)
    }

    init {
        setupStep(initial)
    }

    override fun isSkippable() = false

    override fun getTitle(): String {
        return "JRE Bundles"
    }

    override fun getDescription(): String {
        return "In this step, you configure the JDK that will be used for generating JRE bundles that can be distributed with your media files."
    }

    override fun initialize() {
        super.initialize()
        // Registers a SearchSequenceStep as the next step; the lambda receives the initial flag
        // for that step.
        addNextStep { createSearchSequenceStep(this, it) }
    }

    override fun validateInput(): Boolean {
        // Only a blank getReleaseText(true) leads to either error. A non-blank value goes straight
        // to the superclass check.
        val jdkRelease = projectConfig.templates.jreBundles.getReleaseText(true)
        if (jdkRelease.isBlank()) {
            if (!projectConfig.runtimes.isDisableJreBundling) {
                val runtimes = projectConfig.runtimes
                val items = projectConfig.installers.items
                // With isBuildAll set, every installer item counts. Otherwise only the items
                // contained in selectedMediaSets count.
                val selectedInstallerIds = items.filter { runtimes.isBuildAll || runtimes.selectedMediaSets.contains(it) }
                // If any counted media file uses a GENERATED JRE bundle, a release is mandatory.
                // lateInit runs before showError, which points at the panel's release field, and
                // validation fails.
                if (selectedInstallerIds.any { it.cachedDescriptor.source == JreBundleSource.GENERATED }) {
                    lateInit()
                    showError(
                        "No JDK release has been specified.\n\nSome media files that will be built are configured to include a generated JRE bundle.",
                        jdkPanel.releaseField
                    )
                    return false
                }
            }
            // Reached when bundling is disabled or no counted media file generates a bundle. For
            // example, with bundling disabled and both texts blank, the second message is shown
            // and false is returned. Validation only passes on when getReleaseText(false) is
            // non-blank.
            val jdkReleaseText = projectConfig.templates.jreBundles.getReleaseText(false)
            if (jdkReleaseText.isBlank()) {
                lateInit()
                showError(
                    "No JDK release has been specified.\n\nInstead of specifying a JRE release, you can also configure the minimum Java version in the \"Search Sequence\" step.",
                    jdkPanel.releaseField
                )
                return false
            }
        }
        return super.validateInput()
    }

    /**
     * The superclass layout and createComponents run first. The JDK panel then sits on top, and
     * the modules section takes the remaining height through growy and pushy.
     */
    override fun layoutComponents() {
        super.layoutComponents()
        createComponents()

        add(jdkPanel, "wrap unrel")
        add(createModulesSection(), "growy, pushy")
    }

    override fun loadConfiguration(initial: Boolean) {
        super.loadConfiguration(initial)

        val setting = config.jreBundles
        // Bindings are set on every load, so the JDK panel always edits the setting object loaded
        // most recently.
        jdkPanel.bindConfig(setting)
        moduleListPanel.setElements(setting.modules.modules)
    }

    override fun saveConfiguration() {
        super.saveConfiguration()

        val jreBundleSetting = config.jreBundles
        // Only the module list is copied back here. Provider and release reach the setting through
        // the setter lambdas bound in loadConfiguration.
        moduleListPanel.fillListWithElements(jreBundleSetting.modules.modules)
    }

    /**
     * Builds a two-column grid. The first row holds the intro text with the module source button.
     * Three numbered rows follow, each with a badge in the first column and a titled help label in
     * the second. Last comes the module list, placed in the second column through skip.
     */
    private fun createModulesSection(): JPanel {
        val panel = TitledPanels.create("Included Modules")
        panel.layout = MigLayout("insets 0, wrap", "[]unrel[grow]")
        panel.add(
            MultilineLabel("Which modules are included in a JRE bundle is determined from 3 sources, separately for each media file. "),
            "spanx, split"
        )
        panel.add(modulePanelSource, "wrap unrel")

        addModuleSection(
            panel,
            1,
            "The minimum module requirements of the install4j runtime",
            "Launchers created by install4j, including the installer, the uninstaller as well as generated launchers need\n            certain modules from the JDK in order to function. In particular, the <tt>java.desktop</tt> module is required\n            under all circumstances and cannot be excluded."
        )
        addModuleSection(
            panel,
            2,
            "The module graph of all included launchers",
            "Starting with the modules that are configured on the module paths of all included launchers,\n                install4j will build a module graph and include all transitively required modules from the JDK ."
        )
        addModuleSection(
            panel,
            3,
            "Selected additional modules",
            "Modules can be included from the selected JDK or from external JMOD files.<p>\n            Selecting modules manually is required if the classpath is used instead of the module path.</p><p>\n            Platform-specific modules can be configured on the \"Bundled JRE\"\n            step of the media wizard.</p>"
        )

        panel.add(moduleListPanel, "skip, grow, pushy")
        return panel
    }

    /**
     * The newline unrel constraint starts each badge on a new row, with unrelated-gap spacing
     * above it.
     */
    private fun addModuleSection(panel: JPanel, number: Int, title: String, @Html helpText: String) {
        panel.add(createSectionIcon(number), "newline unrel")
        HelpUtil.addWithHelp(
            JLabel(title),
            panel,
            helpText
        )
    }

    private fun createSectionIcon(number: Int): NumberBadge {
        return NumberBadge(0).also {
            it.setNumber(number)
        }
    }

    /**
     * Adds a leading "JDK release:" label column, which is why the column constraints get an extra
     * "[]" in front, and puts the JdkNodeSource button after the chooser. It extends the help text
     * and refreshes the whole step whenever the chooser sets a release. The ProjectContext is
     * passed as both the component factory and the binding context.
     */
    private inner class JreBundleJdkPanel(frame: ProjectContext) : JdkProviderPanel(frame, frame) {
        public override fun getViewSelector(): ViewSelectorItem {
            return parentStep
        }

        override fun getColumnConstraints(): String {
            return "[]" + super.getColumnConstraints()
        }

        /**
         * Runs from the superclass init. jdkSource is a lazy member of the outer step, so reading
         * it here may be what creates it.
         */
        override fun layoutComponents() {
            add(
                JLabel("JDK release:")
            )
            super.layoutComponents()
            add(jdkSource)
        }

        private val parentStep: JreBundlesPanel
            get() = this@JreBundlesPanel

        override fun setReleaseText(text: String?) {
            super.setReleaseText(text)
            this@JreBundlesPanel.refresh()
        }

        @Html
        override fun getHelpText(): String {
            return super.getHelpText() + "<p>For all media files that are configured to use a generated bundle on the \"Bundled JRE\" step,\n                        the selected JDK will be downloaded for the corresponding platform and the required modules will be linked into\n                        a JRE.</p>"
        }
    }

    companion object {
        const val JRE_BUNDLES_TITLE = "JRE Bundles"

        @JvmField
        val JRE_BUNDLES_TITLE_LOCALIZED: String = GeneralSettingsStep.getLocalized("JRE Bundles")

        private fun createSearchSequenceStep(parent: JreBundlesPanel, initial: Boolean): WizardStep {
            return SearchSequenceStep(parent.frame, initial)
        }

        /**
         * Inner classes need an outer instance, so these factories create them through the given
         * panel, as in panel.JdkNodeSource().
         */
        private fun createJdkSource(panel: JreBundlesPanel): JdkNodeSource {
            return panel.JdkNodeSource()
        }

        private fun createJdkPanel(frame: ProjectContext, panel: JreBundlesPanel): JreBundleJdkPanel {
            return panel.JreBundleJdkPanel(frame)
        }

        private fun createModuleList(panel: JreBundlesPanel, frame: ProjectContext): ModuleEntryListPanel {
            return panel.ModuleEntryListPanel(frame, panel.ConfigAccessAdapter())
        }

        private fun createModuleSource(panel: JreBundlesPanel): ModuleListSource {
            return panel.ModuleListSource()
        }
    }

    /**
     * Uses the template jreBundles setting as the JdkProvider2 whose provider id and release the
     * all-modules editor reads.
     */
    private inner class JdkNodeSource : AllModulesEditor() {
        override val jdkRelease: JdkProvider2 get() {
            return projectConfig.templates.jreBundles
        }
    }

    /**
     * Feeds the module button the project, the template's additional modules, all launchers and
     * the template setting as JDK source. showModules refreshes the step before the superclass
     * shows the modules.
     */
    private inner class ModuleListSource : IncludedModulesButton() {
        override val project: ProjectContext get() {
            return frame
        }

        private val rootConfig: JreBundleSetting
            get() = projectConfig.templates.jreBundles

        override val components: List<ConfigSection> get() {
            return rootConfig.modules.modules
        }

        override val moduleSettings: List<Launcher2> get() {
            return projectConfig.launchers.items
        }

        override fun showModules() {
            this@JreBundlesPanel.refresh()
            super.showModules()
        }

        override val jdkRelease: JdkProvider2 get() {
            return rootConfig
        }
    }

    /**
     * Marks the project modified on every configModified event. Undo texts use the singular for
     * one element and the count otherwise; for example, removing 3 elements gives "Removed 3
     * additional modules".
     */
    private inner class ModuleEntryListPanel(frame: ProjectContext, adapter: BaseConfigProvider) :
        ModuleElementList(this@JreBundlesPanel, frame, adapter) {
        init {
            addPropertyChangeListener(
                "configModified"
            ) { evt ->
                frame.isModified = true
            }
        }

        override fun createViewActivatorProvider(bindingContext: BindingContext): ViewActivatorProvider {
            return ViewActivator.providerForViewSelectorItem(this@JreBundlesPanel, bindingContext)
        }

        override fun getUndoAddedText(element: ConfigSection): String {
            return "Added additional module"
        }

        override fun getUndoRemovedText(count: Int, removedElements: List<ConfigSection>): String {
            return if (count > 1) "Removed " + count + " additional modules" else "Removed additional module"
        }

        override fun getUndoMovedUpText(count: Int, movedElements: List<ConfigSection>): String {
            return if (count > 1) "Moved up " + count + " additional modules" else "Moved up additional module"
        }

        override fun getUndoMovedDownText(count: Int, movedElements: List<ConfigSection>): String {
            return if (count > 1) "Moved down " + count + " additional modules" else "Moved down additional module"
        }

        override fun getUndoEditedText(element: ConfigSection): String {
            return "Edited additional module"
        }
    }

    /**
     * Hands the step's projectConfig to the module list as its BaseConfigProvider.
     */
    private inner class ConfigAccessAdapter : BaseConfigProvider {
        override fun getBaseConfig(): ProjectFile {
                return getConfig()
            }

        fun getConfig(): ProjectConfig {
            return projectConfig
        }
    }
}
