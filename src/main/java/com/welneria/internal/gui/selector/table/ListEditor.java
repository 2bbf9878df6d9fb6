/*
 * List selector whose display is a hierarchical ListTable: rows render through a subclass
 * renderer, and the selected row expands into an editor panel from createElementEditor. Selector
 * list operations become table-model events and table selection calls, while the element list
 * itself stays in ListSelector. setupControls builds the model and table, and setupEventHandlers
 * then listens for selection changes.
 */
package com.welneria.internal.gui.selector.table;

import com.welneria.internal.gui.Colors;
import com.welneria.internal.gui.ScrollPane;
import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.runtime.beans.LazyUiManagerColor;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public abstract class ListEditor<E> extends ListSelector<E> implements ListSelectionListener {
	
	public static final String NAME = "editList";
	
	private ListTable<E> table;
	private ElementTableModel<E> tableModel;
	
	public ListEditor(Component parent){
		super(parent);
	}
	
	protected abstract ElementEditorPanel<E> createElementEditor(E e);
	/**
	 * Called once by ListTable for the column renderer and again by each ElementEditorPanel for
	 * its header.
	 */
	protected abstract TableCellRenderer createButtonPanel();
	
	public ListTable<E> getListTable(){
		return this.table;
	}
	
	public void selectElement(E element){
		// Finds the first equal element; an element not in the list leaves the selection
		// unchanged.
		int index = getElementsInternal().indexOf(element);
		if (index > -1){
			table.getSelectionModel().setSelectionInterval(index,index);
			table.scrollRectToVisible(table.getCellRect(index, 0, true));
		}
	}
	
	@Override
	public void setElements(List<? extends E> elements){
		// Selection and expansion are cleared before the list is replaced, so no row stays
		// expanded for an old element.
		this.table.clearSelection();
		this.table.collapseAllRows();
		super.setElements(elements);
	}
	
	@Override
	protected void newElements(){
		this.tableModel.fireTableDataChanged();
	}
	
	@Override
	protected int getLeadSelectionIndex(){
		return this.table.getSelectedRow();
	}
	
	@Override
	protected void setLeadSelectionIndex(int index){
		setSelectedIndex(index,true);
	}
	
	@Override
	protected int[] getSelectedIndices(){
		return this.table.getSelectedRows();
	}
	
	@Override
	protected void setSelectedIndex(int index, boolean show){
		// The show flag is ignored; selectElement is the method that also scrolls the row into
		// view.
		this.table.getSelectionModel().setSelectionInterval(index, index);
	}
	
	@Override
	protected void removeIndexFromList(int index){
		// Only notifies the table; it doesn't change the element list.
		this.tableModel.fireTableRowsDeleted(index, index);
	}
	
	@Override
	protected void insertElementIntoList(E element, int index){
		this.tableModel.fireTableRowsInserted(index, index);
	}
	
	@Override
	protected int locationToIndex(Point location){
		return this.table.rowAtPoint(location);
	}
	
	public JTable getTable(){
		return this.table;
	}
	
	public boolean isRowRefreshEnabled(){
		return true;
	}
	
	@Override
	public JComponent getDisplayComponent(){
		return this.getTable();
	}
	
	protected boolean isElementEditable(E element){
		return true;
	}
	
	/**
	 * Redeclared here so that classes in this package, such as ElementTableModel, may call it.
	 */
	@Override
	protected List<E> getElementsInternal(){
		return super.getElementsInternal();
	}
	
	@Override
	protected void configureScrollPane(ScrollPane scrollPane){
		super.configureScrollPane(scrollPane);
		scrollPane.getViewport().setBackground(new LazyUiManagerColor("Table.background"));
	}
	
	@Override
	protected void setupControls(){
		// ListTable's constructor calls back into createButtonPanel, so a subclass's renderer must
		// be constructible at this point.
		this.tableModel = new ElementTableModel<E>(this);
		this.table = new ListTable<E>(this,tableModel);
		this.table.setName(NAME);
		this.table.setSelectionBackground(Colors.getSelectionBackground());
		this.table.setSelectionForeground(new LazyUiManagerColor("Label.foreground"));
		super.setupControls();
	}
	
	@Override
	protected void setupEventHandlers(){
		super.setupEventHandlers();
		this.table.getSelectionModel().addListSelectionListener(this);
	}
	
	@SuppressWarnings("unchecked")
	public void refreshElements(){
		// The data-changed event drops the selection, so the selected object is reselected
		// afterwards by equality.
		Object selected = getSelectedObject();
		this.tableModel.fireTableDataChanged();
		if (selected != null)
			selectElement((E) selected);
	}
		
	public void editSelected(){
		getListTable().startEditing();
	}
	
	@Override
	protected void doRemove(){
		super.doRemove();
		if (getElementsInternal().isEmpty())
			repaint();
	}
}
