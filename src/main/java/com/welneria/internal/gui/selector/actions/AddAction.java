/*
 * Swing action that calls addItem on its selector when fired; the constructor applies the caller's
 * localized name and tooltip, binds Actions.ADD to the action and uses the shared KeyBindings.ADD
 * stroke as its accelerator.
 */
package com.welneria.internal.gui.selector.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.selector.Selector;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.Nls;

public class AddAction extends SelectorAction<Selector> {
	
	public static final KeyStroke shortcut = KeyBindings.ADD;
	
	public AddAction(Selector selector, @Nls String name, @Nls String description){
		super(selector);
		setLocalizedName(name);
		putValue(Action.SHORT_DESCRIPTION,description);
		Actions.ADD.bind(this);
		putValue(Action.ACCELERATOR_KEY,shortcut);
	}

	@Override
	public void actionPerformed(ActionEvent e){
		getSelector().addItem();
	}
}
