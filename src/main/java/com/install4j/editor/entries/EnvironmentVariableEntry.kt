/*
 * Edits an environment-variable path entry. loadValue copies the EnvVar config's name into the
 * text field, saveValue writes the trimmed text back, and createConfig supplies a fresh EnvVar for
 * new entries.
 */
package com.install4j.editor.entries

import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.b.b.classpath.ClassPathList.EnvVar
import com.install4j.editor.model.EnvironmentVariablePanel

abstract class EnvironmentVariableEntry(pathName: String) : EnvironmentVariablePanel("Add the contents of the specified environment variable to the $pathName.") {

    override fun loadValue(config: ConfigSection) {
        // The cast throws ClassCastException unless the config is an EnvVar, such as the one
        // createConfig creates.
        val envVar = config as EnvVar
        textField.text = envVar.getName(false)
    }

    override fun saveValue(config: ConfigSection) {
        val envVar = config as EnvVar
        // Strips leading and trailing spaces and control characters, so " JAVA_HOME\n" is stored
        // as "JAVA_HOME".
        val name = textField.text.trim { it <= ' ' }
        envVar.setName(name)
    }

    override fun createConfig(projectFile: ProjectFile): ConfigSection = EnvVar(projectFile)
}
