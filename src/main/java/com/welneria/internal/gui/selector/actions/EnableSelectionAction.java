/*
 * Swing action that calls enableSelection(true) on its selector, mirroring DisableSelectionAction
 * with plus keys and the same selection icon.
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

public class EnableSelectionAction extends BaseAction {
	
	/**
	 * Alt+plus is the accelerator outside macOS, and Alt+keypad plus is the secondary stroke on
	 * every platform.
	 */
	private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,KeyEvent.ALT_DOWN_MASK);
	private static final KeyStroke secondaryShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_ADD,KeyEvent.ALT_DOWN_MASK);
	private static final KeyStroke macShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_E,KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
	
	private Selector selector;

	public EnableSelectionAction(Selector selector){
		this.selector = selector;
		setLocalizedName(Messages.get("enable.selected.action"));
		putValue(Action.SMALL_ICON,Utils.SELECTION_ICON);
		// macOS gets Alt+Shift+E instead; the choice is made once, when the action is built.
		putValue(Action.ACCELERATOR_KEY, Util.isMacOS() ? macShortcut : shortcut);
		// Stored under a non-standard key, so it only takes effect where code reads
		// "secondaryAcceleratorKey".
		putValue("secondaryAcceleratorKey",secondaryShortcut);
	}

	@Override
	public void actionPerformed(ActionEvent e){
		this.selector.enableSelection(true);
	}
}
