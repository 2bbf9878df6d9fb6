/*
 * Form for a compiler-variable path entry: a VariablePanel holds the variable name and separator,
 * followed by a checkbox and text field for an optional relative prefix. initPanel must run before
 * any other method, because it creates the lateinit entryEditor that clearValue, loadValue,
 * saveValue and isInputValid all use. loadValue and saveValue copy the same four values between
 * the form and a CompilerVariable, casting the given section, so they expect CompilerVariable
 * configs such as those from createConfig.
 */
package com.install4j.editor.entries

import com.welneria.internal.gui.InfoLabel
import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.HintIcon
import com.welneria.internal.gui.text.VariableTextField
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.b.b.classpath.ClassPathList.CompilerVariable
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.editor.model.FormPanel
import com.install4j.editor.model.VariablePanel
import javax.swing.JCheckBox
import javax.swing.JTextField
import net.miginfocom.swing.MigLayout

class RelativePrefixPanel : FormPanel() {

    private val relativePrefixBox = JCheckBox("Relative path prefix:")
    private val pathField: VariableTextField = GuiUtil.bindEnabled(VariableTextField(), relativePrefixBox) as VariableTextField
    private lateinit var entryEditor: VariablePanel

    override fun initPanel(parentDialog: EntryTypeDialog) {
        // Each text-field check in the VariablePanel is routed to this panel's validateField with
        // the field and its name.
        entryEditor = VariablePanel(parentDialog.getComponentFactory(), VariablePanel.TextFieldChecker { field, name -> validatePath(this, field, name) })
        entryEditor.add(relativePrefixBox)
        val prefixComponent = parentDialog.getComponentFactory().createComponent(pathField, true)
        entryEditor.add(prefixComponent, "growx")
        entryEditor.add(HintIcon("If enabled, just use the file names without path information and prepend the relative path.<br/>The relative path may be empty to transform absolute paths to paths directly in the installation directory.", prefixComponent, relativePrefixBox))
        // Lays out one growing column with wrapping: the variable editor sits in the first row,
        // then an unrelated gap, then a growing second row for the info label.
        setLayout(MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]"))
        add(entryEditor, "growx")
        add(InfoLabel("Reads a compiler variable that contains a list of relative JAR files paths, separated with the specified separator. The files are resolved in the distribution tree, absolute file names will not work."), "grow, w 100")
    }

    private fun validatePath(panel: RelativePrefixPanel, field: JTextField, text: String): Boolean {
        return panel.validateField(field, text)
    }

    override fun clearValue() {
        entryEditor.resetFields()
        relativePrefixBox.setSelected(false)
        pathField.setText("")
    }

    override fun createConfig(project: ProjectFile): ConfigSection {
        return CompilerVariable(project)
    }

    override fun isInputValid(): Boolean {
        return entryEditor.validateFields()
    }

    override fun loadValue(value: ConfigSection) {
        val compilerVariable = value as CompilerVariable
        val editor = entryEditor
        editor.setVariableName(compilerVariable.getName(false))
        editor.setPathSeparator(compilerVariable.resolveSeparator(false))
        relativePrefixBox.setSelected(compilerVariable.isUseRelativePrefix)
        pathField.setText(compilerVariable.resolveRelativePrefix(false))
    }

    override fun saveValue(value: ConfigSection) {
        val compilerVariable = value as CompilerVariable
        val editor = entryEditor
        compilerVariable.setName(editor.getVariableName())
        compilerVariable.setSeparator(editor.getPathSeparator())
        compilerVariable.setUseRelativePrefix(relativePrefixBox.isSelected())
        // Characters at or below the space are stripped from both ends, so "  lib/ \n" is stored
        // as "lib/"; a blank field stores an empty prefix.
        compilerVariable.setRelativePrefix(pathField.getText().trim({ it <= ' ' }))
    }
}
