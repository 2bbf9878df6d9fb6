/*
 * Defines the two columns of the version-specific VM parameter table. Each holds a fixed
 * ColumnSpec; VmParametersTable hands these out as its column list, and VmParameterTableModel
 * switches on them to read, write and validate cells.
 */
package com.install4j.editor.entries;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;

public enum VmParameterColumn implements ColumnSpecProvider {
  /**
   * Editable string column whose tool tip lists the accepted forms of a version expression.
   */
  VERSION(new ColumnSpec().withName("Java Version Expression").withWidth(60).withType(String.class).withEditable(true).withToolTip("You can enter " + GuiUtil.htmlList("a single major Java version like <tt>1.8</tt> or <tt>12</tt>.",
      "a range of major Java versions like <tt>11-13</tt> or <tt>1.7-17</tt>",
      "a half-open range of major Java versions like <tt>-1.8</tt> (1.8 and lower) or <tt>9-</tt> (9 and higher)",
      "a single Java version surrounded by quotes and with the optional wildcard characters <tt>*</tt> and <tt>?</tt> like <tt>\"1.8.0_202\"</tt> or <tt>\"1.8.0_1??\"</tt>",
      "The wildcard <tt>*</tt> to match all other Java versions if none of the previous entries matches. If present, this should always be the last entry."))),
  /**
   * The editor context marks this column, so VmParametersTable.getCellEditor gives it an editor
   * from the VM editor factory.
   */
  LINE(new ColumnSpec().withName("VM Parameters").withWidth(200).withType(String.class).withEditorContext(VmParametersTable.VM_PARAMETERS_CONTEXT).withEditable(true));

  private final ColumnSpec columnSpec;

  VmParameterColumn(ColumnSpec columnSpec) {
    this.columnSpec = columnSpec;
  }

  @Override
  public ColumnSpec getColumnSpec() {
    return columnSpec;
  }

  @Override
  public String toString() {
    return columnSpec.getName();
  }
}
