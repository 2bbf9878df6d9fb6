package com.install4j.editor.entries

/**
 * Panel for editing module path environment variable entries.
 */
class ModuleEnvVarEntryPanel : EnvironmentVariableEntry("module path")
