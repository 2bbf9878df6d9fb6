/*
 * Swing action that calls moveItemUp on its selector, takes its name and tooltip from the message
 * bundle, binds Actions.MOVE_UP and uses Alt+Up as accelerator.
 */
package com.welneria.internal.gui.selector.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class MoveUpAction extends SelectorAction<Selector> {
	
	/**
	 * Needs Alt, so a plain Up key press doesn't trigger a move.
	 */
	public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_UP,KeyEvent.ALT_DOWN_MASK);
	
	public MoveUpAction(Selector selector){
		super(selector);
		setLocalizedName(Messages.get("move.up.action"));
		putValue(Action.SHORT_DESCRIPTION,Messages.get("move.up.description"));
		Actions.MOVE_UP.bind(this);
		putValue(Action.ACCELERATOR_KEY,shortcut);
	}

	@Override
	public void actionPerformed(ActionEvent e){
		getSelector().moveItemUp();
	}
}
