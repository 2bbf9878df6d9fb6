/*
 * Hierarchical JIDE table for ListEditor in which selecting a row expands it, and single expansion
 * keeps at most one row open. Its component factory asks the editor for an ElementEditorPanel,
 * tracks it as activeEditor, and clears it when the row closes. Tab and Shift+Tab leave the table,
 * and F2 focuses the open editor.
 */
package com.welneria.internal.gui.selector.table;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class ListTable<E> extends HierarchicalTable {
	
	private ListEditor<E> editor;
	private ElementTableModel<E> model;
	/**
	 * Panel from the latest createChildComponent call, possibly null; destroyChildComponent resets
	 * this field's panel, not the component it is passed.
	 */
	private ElementEditorPanel<E> activeEditor;

	public ListTable(ListEditor<E> editor, ElementTableModel<E> model){
		this.editor = editor;
		this.model = model;
		setModel(model);
		setupTable();
	}

	public ElementEditorPanel<E> getActiveEditor(){
		return this.activeEditor;
	}

	public void startEditing(){
		if (getSelectedRow() > -1 && activeEditor != null){
			activeEditor.reset();
		}
	}
	
	@Override
	public void setSelectionBackground(Color selectionBackground){
		super.setSelectionBackground(selectionBackground);
		// Redraws the selected row in the new color; with no selection, as during setup, nothing
		// is refreshed.
		if (getSelectedRow() > -1 && getListEditor().isRowRefreshEnabled()){
			refreshRow(getSelectedRow());
		}
	}
	
	public ListEditor<E> getListEditor(){
		return this.editor;
	}

	private void setupTable(){
		setHierarchicalColumn(-1);
		setSingleExpansion(true);
		setShowGrid(false);
		getTableHeader().setPreferredSize(new Dimension(0, 0));
		setRowAutoResizes(true);

		TableCellRenderer renderer = editor.createButtonPanel();
		getColumnModel().getColumn(0).setCellRenderer(renderer);

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		setComponentFactory(new HierarchicalTableComponentFactory(){
			@Override
			@SuppressWarnings("unchecked")
			public Component createChildComponent(HierarchicalTable hierarchicalTable, Object object, int row){
				E element = (E) object;
				activeEditor = editor.createElementEditor(element);
				if (activeEditor != null)
					activeEditor.setElement(element);
				return activeEditor;
			}
			
			@Override
			public void destroyChildComponent(HierarchicalTable hierarchicalTable, Component component, int row){
				// If focus is inside the closing editor, it moves to the table first, so focus
				// isn't left on a removed component.
				Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner,activeEditor)){
					hierarchicalTable.requestFocus();
				}
				activeEditor.reset();
				activeEditor.setElement(null);
			}
		});

		this.getSelectionModel().addListSelectionListener(e -> {
			int selected = getSelectedRow();
			if (selected != -1){
				model.refreshRowBelow(selected);
				// Expanding the newly selected row also collapses the previous one, through single
				// expansion.
				expandRow(selected);
			}
		});
		
		// JTable binds Tab and Shift+Tab to these action names, so focus leaves the table instead
		// of moving between cells.
		this.getActionMap().put("selectNextColumnCell",new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
			}
		});
		this.getActionMap().put("selectPreviousColumnCell",new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
			}
		});
		
		// Bound to F2 in a JTable: opens the selected row if needed and focuses its editor only
		// when that panel lies within this table.
		getActionMap().put("startEditing",new AbstractAction(){	
			@Override
			public void actionPerformed(ActionEvent e){
				int selected = getSelectedRow();
				if (selected < 0)
					return;
				if (!isExpanded(selected))
					expandRow(selected);
				if (activeEditor != null && SwingUtilities.isDescendingFrom(activeEditor, ListTable.this))
					activeEditor.requestFocus();
			}
		});
	}
	
	@Override
	public void collapseRow(int row){
		// The selected row can't be collapsed, so its editor stays open.
		if (!isRowSelected(row))
			super.collapseRow(row);
	}
	
	@Override
	public boolean getScrollableTracksViewportHeight(){
		if (getParent() instanceof JViewport){
			// Stretches the table to fill a taller viewport; for example, a viewport of 300 and a
			// preferred height of 120 give true.
			return getParent().getHeight() > getPreferredSize().height;
		}
		return false;
	}
}
