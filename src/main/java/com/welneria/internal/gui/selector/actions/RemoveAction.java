/*
 * Swing action that calls removeItem on its selector, named and described from the message bundle,
 * with Actions.REMOVE bound to it and Delete as accelerator.
 */
package com.welneria.internal.gui.selector.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class RemoveAction extends SelectorAction<Selector> {
	
	/**
	 * A modifier mask of 0 means a bare Delete press fires the action.
	 */
	public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0);
	
	public RemoveAction(Selector selector){
		super(selector);
		setLocalizedName(Messages.get("remove.action"));
		putValue(Action.SHORT_DESCRIPTION,Messages.get("remove.description"));
		Actions.REMOVE.bind(this);
		putValue(Action.ACCELERATOR_KEY,shortcut);
	}

	@Override
	public void actionPerformed(ActionEvent e){
		getSelector().removeItem();
	}
}
