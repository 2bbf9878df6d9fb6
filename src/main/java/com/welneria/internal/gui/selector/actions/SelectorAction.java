/*
 * Base for actions that forward to a selector: subclasses receive the typed selector at
 * construction and reach it through getSelector.
 */
package com.welneria.internal.gui.selector.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.selector.Selector;

public abstract class SelectorAction<S extends Selector> extends BaseAction {
	
	private S selector;
	
	protected SelectorAction(S selector){
		this.selector = selector;
	}
	
	protected S getSelector(){
		return selector;
	}
}
