/*
 * Supplies the module list for the dialog from the files in the folder that holds the selected
 * JDK's file.
 */
package com.install4j.jdk.ui

import com.install4j.jdk.collectJarNames

abstract class AllModulesEditor : ModuleListButton("Show All Modules", "All Modules", "All modules in the selected JDK:") {

    override fun determineModules(): List<String>? {
        val selectedJdk = findJdk() ?: return null
        // Null is returned without a JDK, but an empty list when the JDK has no file or the file
        // has no parent.
        val parent = selectedJdk.file?.parentFile ?: return emptyList()
        return collectJarNames(parent.listFiles().asSequence())
    }

}
