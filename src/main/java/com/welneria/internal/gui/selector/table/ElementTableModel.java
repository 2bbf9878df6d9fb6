/*
 * Single-column table model whose rows are the editor's element list and whose child value for
 * each row is that same element, so the hierarchical table can build a per-row editor from it.
 */
package com.welneria.internal.gui.selector.table;

import com.jidesoft.grid.HierarchicalTableModel;

import javax.swing.table.AbstractTableModel;

public class ElementTableModel<E> extends AbstractTableModel implements HierarchicalTableModel {
	
	private ListEditor<E> editor;
	private boolean updating;
	
	public ElementTableModel(ListEditor<E> editor){
		this.editor = editor;
	}

	@Override
	public int getRowCount(){
		return this.editor.getElementsInternal().size();
	}

	@Override
	public int getColumnCount(){
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex){
		return editor.getElementsInternal().get(rowIndex);
	}

	@Override
	public boolean hasChild(int rowIndex){
		// A row gets a child editor only when the editor deems its element editable.
		return editor.isElementEditable(editor.getElementsInternal().get(rowIndex));
	}

	@Override
	public boolean isExpandable(int rowIndex){
		return true;
	}

	@Override
	public boolean isHierarchical(int rowIndex){
		return false;
	}

	@Override
	public Object getChildValueAt(int rowIndex){
		return editor.getElementsInternal().get(rowIndex);
	}

	public void refreshRowBelow(int selected){
		int rowBelow = selected + 1;
		// The updating flag blocks a nested call while the event is firing; for example, selecting
		// row 2 of 4 refreshes row 3, while selecting row 3 refreshes nothing.
		if (!updating && rowBelow < getRowCount()){
			updating = true;
			try {
				fireTableRowsUpdated(rowBelow,rowBelow);
			} finally {
				updating = false;
			}
		}
	}

}
