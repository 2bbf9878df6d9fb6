/*
 * ListEditor that reports add, remove and reorder as unsupported, shows no add buttons and makes
 * doAdd a no-op.
 */
package com.welneria.internal.gui.selector.table;

import java.awt.Component;

public abstract class ReadOnlyListEditor<E> extends ListEditor<E> {
	
	public ReadOnlyListEditor(Component parent){
		super(parent);
	}

	@Override
	protected boolean isAddButtons(){
		return false;
	}

	@Override
	protected boolean isAddSupported(){
		return false;
	}

	@Override
	protected void doAdd(){
	}
	
	@Override
	protected boolean isRemoveSupported(){
		return false;
	}
	
	@Override
	protected boolean isReorderSupported(){
		return false;
	}
}
