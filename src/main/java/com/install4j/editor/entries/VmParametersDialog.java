/*
 * Dialog for editing the version-specific VM parameters held in a VmOptions model. setModel loads
 * the model's entries into a VmParametersTable as copies, and applyChanges writes the table's
 * entries back. OK closes only after any open cell edit has been committed.
 */
package com.install4j.editor.entries;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.b.b.classpath.VmOptions;
import com.jidesoft.grid.CellEditorFactory;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class VmParametersDialog extends BaseDialog {

  private final String helpId;
  private CellEditorFactory stringEditorFactory;
  private CellEditorFactory vmEditorFactory;
  private VmOptions model;
  private VmParametersTable table;

  public VmParametersDialog(Window owner, String helpId, CellEditorFactory stringEditorFactory, CellEditorFactory vmEditorFactory) {
    super(owner);
    this.helpId = helpId;
    this.stringEditorFactory = stringEditorFactory;
    this.vmEditorFactory = vmEditorFactory;
    initDialog();
  }

  public VmOptions getModel() {
    return model;
  }

  @Override
  protected int getFrameWidth() {
    return 700;
  }

  @Override
  protected int getFrameHeight() {
    return 400;
  }

  @Override
  protected String getHelpId() {
    return helpId;
  }

  @Override
  protected String getTitleText() {
    return "Configure Version-Specific VM Parameters";
  }

  @Override
  protected void setupControls() {
    super.setupControls();
    // createCenterPanel adds this table, so it must exist before the center panel is built.
    table = new VmParametersTable(this, stringEditorFactory, vmEditorFactory);
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel jPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
    jPanel.add(new MultilineLabel("If the Java version of the JVM that is used at runtime matches a configured version expression, the associated VM parameters will be appended to the common VM parameters. The search is stopped at the first matching entry."), "growx");
    jPanel.add(table, "newline para, grow");
    return jPanel;
  }

  /**
   * Must be called before applyChanges and before the table's add action, since both read model.
   */
  public void setModel(VmOptions vmOptions) {
    model = vmOptions;
    table.setEntries(vmOptions.getVmOptions());
  }

  /**
   * Replaces the model's list with the table's current row objects.
   */
  public void applyChanges() {
    model.setVmOptions(table.getEntries());
  }

  @Override
  protected void doOk() {
    // When stopCellEditing returns false, the dialog stays open with the edit in progress.
    if (table.stopCellEditing()) {
      super.doOk();
    }
  }

  @Override
  protected void doCancel() {
    // Discards an edit in progress before closing, so it is not committed.
    table.cancelCellEditing();
    super.doCancel();
  }
}
