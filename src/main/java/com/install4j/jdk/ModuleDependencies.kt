/*
 * Builds and inspects the JRE module sections of a bundle configuration. buildModuleDependencies
 * copies the existing sections and appends an included module section for each name from three
 * sources in turn: the fixed list, the requires entries of module-info classes on each launcher's
 * module path, and the module names declared by media beans. findMissingModuleNames checks those
 * sections against the .jmod files of a JDK. mergeDependencies combines the template's sections
 * with a bundle's own sections.
 */
package com.install4j.jdk

import com.welneria.internal.util.BeanDescriptorUtil
import com.install4j.config.ProjectConfig
import com.install4j.config.application.BeanConfig
import com.install4j.config.jre.JreBundle
import com.install4j.config.launcher.Launcher2
import com.install4j.config.settings.JreModules
import com.install4j.dsl.annotations.ClassPathMode
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.b.b.classpath.ClassPathVisitor
import java.io.File
import org.gjt.jclasslib.structures.ClassFile
import org.gjt.jclasslib.structures.InvalidByteCodeException
import org.gjt.jclasslib.structures.attributes.ModuleAttribute

/**
 * Modules the installer runtime itself needs: it draws its GUI with Swing.
 */
private val requiredModules = listOf("java.desktop")

fun buildModuleDependencies(
    existing: List<ConfigSection>,
    launchers: List<Launcher2>,
    projectConfig: ProjectConfig,
    visitorFor: (Launcher2) -> ClassPathVisitor,
): List<ConfigSection> {
    // The caller's list is copied here, so it is left unchanged, and every addition goes to the
    // returned list.
    val result = existing.toMutableList()

    for (moduleName in requiredModules) {
        addModuleIfAbsent(result, moduleName, projectConfig)
    }

    for (launcher in launchers) {
        for (moduleName in resolveModuleNames(launcher, visitorFor)) {
            addModuleIfAbsent(result, moduleName, projectConfig)
        }
    }

    // The filter always returns false, so it selects nothing; it is used only for its side effect
    // of adding each bean's declared modules.
    projectConfig.media.findItem(object : BeanConfig.BeanFilter {
        override fun accept(bean: BeanConfig<*>): Boolean {
            // The default empty array means a bean that declares no modules adds nothing.
            val modules = BeanDescriptorUtil.getValue(
                bean.beanInfo.beanDescriptor,
                "requiredJpmsModules",
                emptyArray<String>(),
                Array<String>::class.java,
            )
            for (moduleName in modules) {
                addModuleIfAbsent(result, moduleName, projectConfig)
            }
            return false
        }
    }, true)

    return result
}

private fun resolveModuleNames(
    launcher: Launcher2,
    visitorFor: (Launcher2) -> ClassPathVisitor,
): List<String> {
    val executableSettings = launcher.copy(false).executableSettings
    val classPathVisitor = visitorFor(launcher)
    val allFiles = executableSettings.javaLauncherConfig.modulePath.getExpandedEntries(true)
    // only module descriptors are of interest here
    val result = classPathVisitor
        .visitEntries(ClassPathMode.MODULE, allFiles)
        .findClasses({ visitor -> visitor.className == "module-info" }, { false })

    // A descriptor that fails to load is printed and dropped, so the other descriptors are still
    // read.
    val classFiles = result
        .mapNotNull { visitor ->
            try {
                visitor.loadClassFile()
            } catch (throwable: Exception) {
                throwable.printStackTrace()
                null
            }
        }

    // Names may repeat across launchers and descriptors; addModuleIfAbsent removes the duplicates
    // later.
    val names = mutableListOf<String>()

    for (classFile in classFiles) {
        addRequiredModules(classFile, names)
    }
    return names
}

fun getRequiredModuleNames(classFile: ClassFile): List<String> {
    val result = mutableListOf<String>()
    addRequiredModules(classFile, result)
    return result
}

/**
 * Adds nothing when the class has no Module attribute or no requires entries.
 */
private fun addRequiredModules(classFile: ClassFile, result: MutableList<String>) {
    val moduleAttribute = classFile.findAttribute(ModuleAttribute::class) ?: return
    val requiresEntries = moduleAttribute.requiresEntries ?: return

    for (moduleRequiresEntry in requiresEntries) {
        try {
            // Each requires entry names its module through a constant pool index. An entry that
            // cannot be resolved is printed and skipped.
            result += classFile.getConstantPoolEntryName(moduleRequiresEntry.index)
        } catch (e: InvalidByteCodeException) {
            e.printStackTrace()
        }
    }
}

/**
 * Only an included module section with the same name counts as present. If java.sql exists only as
 * excluded, an included java.sql section is still appended.
 */
private fun addModuleIfAbsent(
    modules: MutableList<ConfigSection>,
    moduleName: String,
    projectConfig: ProjectConfig,
) {
    val exists = modules.any {
        it is JreModules.Module && !it.isExclude && it.getName(true) == moduleName
    }
    if (!exists) {
        val newModule = JreModules.Module(projectConfig)
        newModule.setName(moduleName)
        modules += newModule
    }
}

/**
 * If jmods holds java.base and java.sql, and the sections include java.sql and also exclude
 * java.sql, then dependenciesInJar is [java.sql], moduleNames is {java.sql}, and the result is
 * empty.
 */
fun findMissingModuleNames(jdkPath: File, existing: List<ConfigSection>): List<String> {
    val jarNames = jarNames(jdkPath)
    val moduleNames = collectModuleNames(existing)
    val dependenciesInJar = existing.flatMap { filterDependencyNames(it, jarNames) }.distinct()

    return dependenciesInJar
        .filterNot { it in moduleNames }
        .sorted()
}

/**
 * Gathers only the names of excluded Module sections; every other section contributes nothing.
 */
fun collectModuleNames(sections: List<ConfigSection>): Set<String> {
    return sections.flatMap { getDependencyNames(it) }.toSet()
}

private fun getDependencyNames(section: ConfigSection): Iterable<String> {
    return when (section) {
        is JreModules.Module -> if (section.isExclude) listOf(section.getName(true)) else emptyList()
        else -> emptyList()
    }
}

/**
 * Included modules count only if a matching .jmod exists in the JDK. A preset yields the JDK's
 * .jmod names that belong to it, and a jmod directory yields its .jmod names, or nothing if it
 * cannot be listed. Any other section kind throws.
 */
private fun filterDependencyNames(section: ConfigSection, jarNames: List<String>): Iterable<String> {
    return when (section) {
        is JreModules.Module -> {
            val moduleName = section.getName(true)
            if (!section.isExclude && moduleName in jarNames) listOf(moduleName) else emptyList()
        }
        is JreModules.DefaultModules -> {
            // The names are copied into a set, so jarNames itself is not trimmed.
            jarNames.toMutableSet().apply {
                retainAll { containsModuleName(section, it) }
            }
        }
        is JreModules.JmodFile -> listOf(section.jarBaseName)
        is JreModules.JmodDirectory ->
            section.canonicalLocation.listFiles()?.asSequence()?.let { collectJarNames(it) } ?: emptyList()
        else -> throw IllegalStateException(section.javaClass.name)
    }
}

/**
 * Names of the modules in the jmods directory of a JDK.
 */
fun jarNames(jdkPath: File): List<String> =
    File(jdkPath, "jmods").listFiles()?.asSequence()?.let { collectJarNames(it) } ?: emptyList()

/**
 * Module names of the .jmod files among the files, in file name order.
 */
fun collectJarNames(files: Sequence<File>): List<String> =
    files.filter { it.isFile && it.name.endsWith(".jmod") }.map { it.nameWithoutExtension }.sorted().toList()

/**
 * For a file resolved as /x/foo.jmod, this is foo.
 */
val JreModules.JmodFile.jarBaseName: String
    get() = File(resolveLocation(true)).nameWithoutExtension

val JreModules.JmodFile.jarFileName: String
    get() = File(resolveLocation(true)).name


/**
 * Template sections come first, then the bundle's own sections. If the bundle has a preset, the
 * template's DefaultModules are left out.
 */
fun mergeDependencies(jreBundle: JreBundle, projectConfig: ProjectConfig): List<ConfigSection> {
    val templateModules = projectConfig
        .templates
        .jreBundles
        .modules
        .modules

    val bundleModules = jreBundle.modules.modules
    val hasPreset = bundleModules.any { it is JreModules.DefaultModules }

    val allModules = mutableListOf<ConfigSection>()

    // a preset in the bundle replaces the template's default modules
    for (module in templateModules) {
        if (hasPreset && module is JreModules.DefaultModules) {
            continue
        }
        allModules += module
    }

    allModules += bundleModules
    return allModules
}

/**
 * Casts without checking, so the section must be a DefaultModules, as in the only call above.
 */
private fun containsModuleName(section: ConfigSection, moduleName: String) =
    moduleName in (section as JreModules.DefaultModules).preset
