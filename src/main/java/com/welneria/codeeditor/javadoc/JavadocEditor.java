/*
 * Table cell editor for a Javadoc location column: next to the text field sits a browse button
 * whose popup offers either typing a web URL into a validated dialog or picking a local directory.
 * Both choices write the value into the editor's text field and commit the edit at once. The URL
 * dialog starts from the entry of the row being edited, which is read through the selector panel
 * captured when the editor is bound to a table.
 */
package com.welneria.codeeditor.javadoc;

import com.welneria.internal.gui.Messages;
import com.welneria.internal.AppServices;
import com.welneria.internal.gui.ApplicationFrame;
import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.InputDialogBuilder;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.PopupActionMenu;
import com.welneria.internal.gui.PopupMenuButton;
import com.welneria.internal.gui.celleditor.TextFieldCellEditor;
import com.welneria.internal.gui.selector.table.SelectorTable;
import com.jidesoft.grid.EditorContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class JavadocEditor extends TextFieldCellEditor {
	public static final EditorContext javadocDirectoryContext = new EditorContext("javadocDirectory");
	private JavadocSelectorPanel<?> tableModel;

	@Override
	protected void bindTable(JTable table) {
		super.bindTable(table);
		
		// Binding only works on a SelectorTable whose selector panel is a JavadocSelectorPanel,
		// and any other table fails this cast; both menu actions and the URL validator depend on
		// the field set here.
		tableModel = (JavadocSelectorPanel<?>)((SelectorTable)table).getSelectorPanel();
	}
	
	/**
	 * Left empty so that no components are placed before the text field.
	 */
	@Override
	protected void addPrefixComponents(List<JComponent> jcoms) {
	}
	
	@Override
	protected void addButtons(List<JComponent> jcoms) {
		PopupActionMenu buttons = new PopupActionMenu();
		buttons.add(new AbstractAction() {
			{
				putValue(NAME, Messages.get("javadoc.url.action"));
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String urlStr = getSelectedUrl();
				urlStr = new InputDialogBuilder(ApplicationFrame.getActiveFrame()).title(Messages.get("javadoc.api.url.title")).initialValue(urlStr)
					.label(Messages.get("javadoc.api.url.label"))
					.validator((url, dlg) -> {
						boolean valid = url.startsWith("http://") || url.startsWith("https://");
						if (!valid) {
							AppServices.getInstance().showMessage(tableModel, 
								Messages.get("invalid.url.alert"), 
								Messages.get("invalid.url.message"), 
								JOptionPane.ERROR_MESSAGE);
						}
						return valid;
					})
					.show();
				applyChosenUrl(urlStr);
			}
		});
		buttons.add(new AbstractAction() {
			{
				putValue(NAME, Messages.get("javadoc.directory.action"));
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String url = tableModel.chooseDirectory(new File(_textField.getText()), Messages.get("choose.javadoc.dir.title"));
				applyChosenUrl(url);
			}
		});
		
		PopupMenuButton jb = new PopupMenuButton(Icons.BROWSE, buttons);
		jb.setToolTipText(Messages.get("javadoc.choose.description") + KeyBindings.getShortcutText(shortcutKeyStroke));
		
		jcoms.add(jb);
		// The key stroke shown in the tooltip is bound on the text field so that it presses the
		// browse button.
		KeyBindings.bindShortcut(0, jb, getTextField(), e -> jb.doClick(), shortcutKeyStroke.getKeyCode(), shortcutKeyStroke.getModifiers());
	}
	
	private void applyChosenUrl(String url) {
		// A null choice leaves the text as it was and commits nothing; otherwise the text is
		// replaced and the edit is committed right away.
		if (url != null) {
			_textField.setText(url);
			commitEdit();
		}
	}
	
	private String getSelectedUrl() {
		// Looks up the entry for the row currently being edited, so the dialog shows that row's
		// URL; without an entry the dialog starts with no text.
		JavadocEntry entry = tableModel.getRowAt(tableModel.getTable().getEditingRow());
		if (entry != null) {
			return entry.getUrl();
		}
		return "";
	}
}
