/*
 * Swing action that makes a clipboard selector paste from the clipboard; its tooltip is the
 * selector's own description rather than a message text.
 */
package com.welneria.internal.gui.selector.actions;

import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.selector.list.ClipboardSelector;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CopyFromClipboardAction extends SelectorAction<ClipboardSelector> {
	
	/**
	 * Loaded once for the class and bound to each instance in the constructor.
	 */
	private final static SvgIcon icon = Actions.loadIcon("copy.svg");
	
	public CopyFromClipboardAction(ClipboardSelector selector){
		super(selector);
		setLocalizedName(Messages.get("copy.from.clipboard.action"));
		putValue(Action.SHORT_DESCRIPTION,selector.getDescription());
		icon.bind(this);
	}
	
	@Override
	public void actionPerformed(ActionEvent e){
		getSelector().pasteFromClipboard();
	}
}
