/*
 * Swing action that calls editItem on its selector, with a caller-supplied localized name and
 * tooltip, Actions.EDIT bound to it and Alt+E as accelerator.
 */
package com.welneria.internal.gui.selector.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.Nls;

public class EditAction extends SelectorAction<Selector> {
	
	/**
	 * Alt+E without Shift; EnableSelectionAction uses Alt+Shift+E on macOS, so the two strokes
	 * don't collide.
	 */
	public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_E,KeyEvent.ALT_DOWN_MASK);
	
	public EditAction(Selector selector, @Nls String name, @Nls String description){
		super(selector);
		setLocalizedName(name);
		putValue(Action.SHORT_DESCRIPTION,description);
		Actions.EDIT.bind(this);
		putValue(Action.ACCELERATOR_KEY,shortcut);
	}

	@Override
	public void actionPerformed(ActionEvent e){
		getSelector().editItem();
	}
}
