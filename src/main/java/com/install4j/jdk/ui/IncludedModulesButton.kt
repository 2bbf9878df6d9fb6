/*
 * Button that works out which JDK modules a build includes for the current platform and then lists
 * them. determineModules locates the configured JDK, builds module dependencies from the config
 * sections and launchers that a subclass supplies, and resolves them against the JDK directory.
 * Before returning, it shows a notice for each collected module name that an included module maps
 * to. A null result leaves ModuleListButton showing nothing.
 */
package com.install4j.jdk.ui

import com.welneria.internal.gui.WindowUtil
import com.install4j.launcher.AlertDialogs
import com.install4j.config.launcher.ClasspathCollector
import com.install4j.config.launcher.Launcher2
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.gui.ProjectContext
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.buildModuleDependencies
import com.install4j.jdk.collectModuleNames
import com.install4j.jdk.findMissingModuleNames

/**
 * Shows the modules that are included for the current platform.
 */
abstract class IncludedModulesButton :
    ModuleListButton("Show Included Modules", "Included Modules", "Modules for current platform if all launchers are included:") {

    companion object {
        const val BUTTON_NAME = "showIncludedJresButton"
    }

    protected abstract val project: ProjectContext
    protected abstract val components: List<ConfigSection>
    protected abstract val moduleSettings: List<Launcher2>

    init {
        name = BUTTON_NAME
    }

    override fun determineModules(): List<String>? {
        val projectConfig = project.project
        // A null return here, when no JDK is found or it has no file, makes showModules stop
        // without a dialog.
        val jdkSettings = findJdk() ?: return null
        val rtJarFile = jdkSettings.file ?: return null
        val moduleDependencies = buildModuleDependencies(components, moduleSettings, projectConfig!!) { launcher ->
            ClasspathCollector(project) { launcher.getName(true) }
        }
        // The grandparent directory of the located file is passed as the JDK location to resolve
        // against.
        val includedModuleNames = findMissingModuleNames(rtJarFile.parentFile.parentFile, moduleDependencies)

        // verify that we did not re-add any excluded module
        val moduleNameToRealModuleNames: Map<String, List<String>>? = JdkResolver.getModuleNameMapping(rtJarFile)
        // For each name from collectModuleNames, this gathers the sorted included modules whose
        // mapped names contain it and drops names with no such module. If the mapping is null,
        // every list is empty and no notice appears.
        val readdedExcludedModules: Map<String, List<String>> = collectModuleNames(moduleDependencies)
            .associateWith { moduleName -> includedModuleNames.filter { moduleNameToRealModuleNames?.get(it)?.contains(moduleName) == true }.sorted() }
            .filterValues { it.isNotEmpty() }
        if (readdedExcludedModules.isNotEmpty()) {
            // Each line reads "* name by first requirer", followed by a count when there are more
            // requirers. For example, requiredBy [a, b, c] gives "* x by a and 2 other modules",
            // and [a, b] gives "and 1 other module".
            AlertDialogs.showInfo(WindowUtil.getActiveWindow(), "Excluded modules were re-added", "(?raw)Some explicitly excluded modules are required by other included modules:\n\n" +
                    readdedExcludedModules.map { (excludedModuleName, requiredBy) -> "* $excludedModuleName by ${requiredBy.first()}" + " and ${requiredBy.size - 1}".takeIf { requiredBy.size > 1 }.orEmpty() +
                            (if (requiredBy.size == 2) " other module" else " other modules").takeIf { requiredBy.size > 1 }.orEmpty() }.joinToString("\n"), 2)
        }
        // With a mapping, each included name is expanded to its mapped names and the original
        // names are kept. Duplicates and empty strings are then removed and the result is sorted.
        // Without a mapping, the included names are returned unchanged.
        return moduleNameToRealModuleNames?.let { moduleNamesToJmodNames ->
            includedModuleNames.flatMap { moduleNamesToJmodNames[it] ?: emptyList() }.plus(includedModuleNames).distinct().filter { it.isNotEmpty() }.sorted()
        } ?: includedModuleNames
    }
}
