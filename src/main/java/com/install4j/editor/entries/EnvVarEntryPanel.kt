/*
 * Environment variable entry panel labelled for the class path.
 */
package com.install4j.editor.entries

class EnvVarEntryPanel : EnvironmentVariableEntry("class path")
