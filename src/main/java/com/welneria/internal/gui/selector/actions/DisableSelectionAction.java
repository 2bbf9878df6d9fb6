/*
 * Swing action that calls enableSelection(false) on its selector, labelled from the message bundle
 * and sharing the selection icon with EnableSelectionAction.
 */
package com.welneria.internal.gui.selector.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.Utils;
import com.welneria.internal.gui.selector.Selector;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class DisableSelectionAction extends BaseAction {
	
	/**
	 * Alt+minus is the accelerator outside macOS; Alt+keypad minus is offered as the secondary
	 * stroke on every platform.
	 */
	private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,KeyEvent.ALT_DOWN_MASK);
	private static final KeyStroke secondaryShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT,KeyEvent.ALT_DOWN_MASK);
	private static final KeyStroke macShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_D,KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
	
	private Selector selector;

	public DisableSelectionAction(Selector selector){
		this.selector = selector;
		setLocalizedName(Messages.get("disable.selected.action"));
		putValue(Action.SMALL_ICON,Utils.SELECTION_ICON);
		// On macOS Alt+Shift+D replaces Alt+minus; the choice is made once, when the action is
		// built.
		putValue(Action.ACCELERATOR_KEY, Util.isMacOS() ? macShortcut : shortcut);
		// A custom key, not a standard Action key, so the stroke has effect only where code reads
		// "secondaryAcceleratorKey".
		putValue("secondaryAcceleratorKey",secondaryShortcut);
	}

	@Override
	public void actionPerformed(ActionEvent e){
		this.selector.enableSelection(false);
	}
}
