/*
 * Wraps one JvmOption as a table row, mapping the VERSION column to its Java version expression
 * and the LINE column to its VM parameter line. The table calls the overridden validate,
 * getValueAt and setValueAt with a raw Enum. Each casts it to VmParameterColumn and passes it to a
 * typed method, and validation asks the owning VmParametersTable about duplicates.
 */
package com.install4j.editor.entries;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.welneria.internal.gui.selector.table.TableRow;
import com.install4j.b.b.classpath.JvmOption;
import com.install4j.launcher2.VersionSpec;
import com.jidesoft.validation.ValidationResult;

public class VmParameterTableModel extends TableRow {
  private JvmOption versionEntry;
  private VmParametersTable table;

  public VmParameterTableModel(JvmOption versionEntry, VmParametersTable table) {
    this.versionEntry = versionEntry;
    this.table = table;
  }

  public JvmOption getVersionEntry() {
    return versionEntry;
  }

  /**
   * Checks run in order on the trimmed value, and the first failure is returned. Example: with
   * rows "11" and "17", changing "17" to " 11 " trims to "11". That differs from the old value and
   * already exists, so the duplicate message is returned.
   */
  protected ValidationResult validateValue(Object oldValue, Object newValue, VmParameterColumn column, TableSelector instantTableModel) {
    String string = ((String) newValue).trim();
    switch (column) {
      case VERSION -> {
        if (string.isEmpty()) {
          return new ValidationResult(0, false, 1, "Please enter a Java version expression.");
        } else if (!newValue.equals(oldValue) && table.hasVersionExpression(string)) {
          return new ValidationResult(0, false, 1, "This version expression already exists.");
        } else if (!VersionSpec.isValid(string)) {
          return new ValidationResult(0, false, 1, "The version expression is invalid.\nSee the tool tip of the version column for help on the valid syntax.");
        }
      }
      case LINE -> {
        if (string.isEmpty()) {
          return new ValidationResult(0, false, 1, "Please enter the VM parameters.");
        }
      }
    }
    return ValidationResult.OK;
  }

  protected Object readColumn(VmParameterColumn column) {
    return switch (column) {
      case VERSION -> versionEntry.getJavaVersion(false);
      case LINE -> versionEntry.getLine(false);
    };
  }

  protected void writeColumn(Object value, VmParameterColumn column) {
    switch (column) {
      case VERSION -> versionEntry.setJavaVersion((String) value);
      case LINE -> versionEntry.setLine((String) value);
      // Any other constant throws with the column's name.
      default -> throw new RuntimeException(column.toString());
    }
  }

  @Override
  protected Class<VmParameterColumn> getColumnClass() {
    return VmParameterColumn.class;
  }

  @Override
  protected ValidationResult validate(Object oldValue, Object newValue, Enum columnEnum, TableSelector instantTableModel) {
    return validateValue(oldValue, newValue, (VmParameterColumn) columnEnum, instantTableModel);
  }

  @Override
  protected void setValueAt(Object value, Enum columnEnum) {
    writeColumn(value, (VmParameterColumn) columnEnum);
  }

  @Override
  protected Object getValueAt(Enum columnEnum) {
    return readColumn((VmParameterColumn) columnEnum);
  }
}
