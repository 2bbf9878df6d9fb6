/*
 * Swing action that calls duplicateItem on its selector; the caller supplies the localized name
 * and tooltip, Actions.DUPLICATE is bound to it, and Alt+D is the accelerator.
 */
package com.welneria.internal.gui.selector.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.Nls;

public class DuplicateAction extends SelectorAction<Selector> {
	
	/**
	 * Alt+D without Shift, so it stays distinct from the Alt+Shift+D macOS stroke of
	 * DisableSelectionAction.
	 */
	public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_D,KeyEvent.ALT_DOWN_MASK);
	
	public DuplicateAction(Selector selector, @Nls String name, @Nls String description){
		super(selector);
		setLocalizedName(name);
		putValue(Action.SHORT_DESCRIPTION,description);
		Actions.DUPLICATE.bind(this);
		putValue(Action.ACCELERATOR_KEY,shortcut);
	}

	@Override
	public void actionPerformed(ActionEvent e){
		getSelector().duplicateItem();
	}
}
