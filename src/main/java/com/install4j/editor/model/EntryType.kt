/*
 * Describes a selectable entry kind by its key, config class and editing panel class.
 */
package com.install4j.editor.model

import com.install4j.dsl.annotations.ConfigSection

interface EntryType {
    fun getKey(): String
    fun getConfigClass(): Class<out ConfigSection>
    fun getPanelClass(): Class<out FormPanel>
}
