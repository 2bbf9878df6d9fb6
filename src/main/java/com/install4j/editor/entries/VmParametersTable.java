/*
 * Table selector that shows JvmOption entries as VmParameterTableModel rows, with the columns of
 * VmParameterColumn. setEntries builds rows from copies of the given options and getEntries
 * returns the row options, so the caller's list changes only when the result is written back.
 * doAdd appends a row built from the owning dialog's model config and starts editing it.
 */
package com.install4j.editor.entries;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.b.b.classpath.JvmOption;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.EditorContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellEditor;

public class VmParametersTable extends TableSelector<VmParameterTableModel> {
  /**
   * Shared marker that is set on the LINE column spec and matched in getCellEditor.
   */
  public final static EditorContext VM_PARAMETERS_CONTEXT = new EditorContext("vmParameters");

  private CellEditorFactory stringEditorFactory;
  private CellEditorFactory vmEditorFactory;

  private VmParametersDialog dialog;

  public VmParametersTable(VmParametersDialog vmParametersDialog, CellEditorFactory stringEditorFactory, CellEditorFactory vmEditorFactory) {
    super(vmParametersDialog);
    this.dialog = vmParametersDialog;
    this.stringEditorFactory = stringEditorFactory;
    this.vmEditorFactory = vmEditorFactory;
  }

  /**
   * Linear scan comparing each row's stored version expression by exact equality; returns false
   * for an empty table.
   */
  public boolean hasVersionExpression(String one) {
    for (VmParameterTableModel vmParameterTableModel : getRows()) {
      if (vmParameterTableModel.getVersionEntry().getJavaVersion(false).equals(one)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ColumnSpecProvider[] getColumnSpecsProviders() {
    return VmParameterColumn.values();
  }

  public void setEntries(List<JvmOption> jvmOptions) {
    List<VmParameterTableModel> result = new ArrayList<>();
    for (JvmOption jvmOption : jvmOptions) {
      result.add(new VmParameterTableModel(jvmOption.copy(), this));
    }
    setRows(result);
  }

  public List<JvmOption> getEntries() {
    List<JvmOption> result = new ArrayList<>();
    for (VmParameterTableModel vmParameterTableModel : getRows()) {
      result.add(vmParameterTableModel.getVersionEntry());
    }
    return result;
  }

  @Override
  protected String getItemName(boolean plural) {
    return plural ? "Java versions" : "Java version";
  }

  @Override
  protected void doAdd() {
    // setModel must already have been called on the dialog, since the new option takes the model's
    // config.
    JvmOption jvmOption = new JvmOption(dialog.getModel().getConfig());
    VmParameterTableModel vmParameterTableModel = new VmParameterTableModel(jvmOption, this);
    addRow(vmParameterTableModel);
    editRow(vmParameterTableModel, 0, true, TableSelector.EditMode.ALL_EMPTY);
    setLastValidationRow(vmParameterTableModel);
    resetValidation(false);
    modified();
  }

  @Override
  protected TableCellEditor getCellEditor(ColumnSpec columnSpec) {
    // Without a string editor factory, or for non-string columns, the inherited editor is used.
    // Otherwise the VM parameter column gets an editor from the VM factory and any other string
    // column one from the string factory.
    if (stringEditorFactory == null || columnSpec.getType() != String.class) {
      return super.getCellEditor(columnSpec);
    } else {
      if (VM_PARAMETERS_CONTEXT.equals(columnSpec.getEditorContext())) {
        return (TableCellEditor) vmEditorFactory.create();
      } else {
        return (TableCellEditor) stringEditorFactory.create();
      }
    }
  }
}
