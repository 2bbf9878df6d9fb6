/*
 * Swing action that calls moveItemDown on its selector, takes its name and tooltip from the
 * message bundle, binds Actions.MOVE_DOWN and uses Alt+Down as accelerator.
 */
package com.welneria.internal.gui.selector.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class MoveDownAction extends SelectorAction<Selector> {
	
	/**
	 * Needs Alt, so a plain Down key press doesn't trigger a move.
	 */
	public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,KeyEvent.ALT_DOWN_MASK);
	
	public MoveDownAction(Selector selector){
		super(selector);
		setLocalizedName(Messages.get("move.down.action"));
		putValue(Action.SHORT_DESCRIPTION,Messages.get("move.down.description"));
		Actions.MOVE_DOWN.bind(this);
		putValue(Action.ACCELERATOR_KEY,shortcut);
	}

	@Override
	public void actionPerformed(ActionEvent e){
		getSelector().moveItemDown();
	}
}
