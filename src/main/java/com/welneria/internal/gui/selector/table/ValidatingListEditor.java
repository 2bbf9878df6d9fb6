/*
 * ListEditor for validatable elements that checks them in list order. At the first invalid one it
 * calls prepareValidation, focuses and selects that row, passes the validation detail to a fresh
 * editor panel, shows the message and returns false. It returns true when all elements pass,
 * including when the list is empty.
 */
package com.welneria.internal.gui.selector.table;

import com.welneria.internal.AppServices;
import com.welneria.internal.util.ValidatableElement;
import com.welneria.internal.util.ValidationResult;

import java.awt.Component;

public abstract class ValidatingListEditor<E extends ValidatableElement> extends ListEditor<E> {
	
	public ValidatingListEditor(Component parent){
		super(parent);
	}
	
	@Override
	protected abstract ValidatingEditorPanel<E> createElementEditor(E e);

	public boolean validateElements() {
		editSelected();
		for (E e : getElementsInternal()){
			ValidationResult res = e.getValidation();
			if (!res.isValid()){
				prepareValidation();

				getListTable().requestFocus();
				int index = getElementsInternal().indexOf(e);
				getListTable().getSelectionModel().setSelectionInterval(index, index);
				
				ValidatingEditorPanel<E> editor = createElementEditor(e);
				editor.showDetail(res.getDetail());

				AppServices.getInstance().showMessage(this,res.getMessage(),null,2);

				return false;
			}
		}
		return true;
	}

	/**
	 * Called when an invalid element has been found, before it is selected and its editor is shown.
	 */
	protected void prepareValidation(){

	}
}
