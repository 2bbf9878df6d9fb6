/*
 * List dialog that scans a class path with a filter and lets the user pick one of the classes
 * found. search resets the state and then either scans at once under a wait cursor, or opens the
 * dialog and starts a cancelable scan behind a progress dialog once the dialog appears. Results
 * are reduced to unique names and set on the list on the event thread. OK stores the chosen entry,
 * which search and showAndGet return.
 */
package com.welneria.internal.classpath;

import com.welneria.internal.gui.ApplicationFrame;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.ListSelectionDialog;
import com.welneria.internal.gui.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;

public class ClassSearchDialog extends ListSelectionDialog<ClassEntry> {
	private com.welneria.internal.util.CancelFlag cancelFlag;
	private ClassPath classSource;
	private ClassFilter filter;
	private ClassEntry selected;
	private boolean pendingDisplay = false;
	
	public ClassSearchDialog(Window parent) {
		super(parent, null, "", Messages.get("found.classes.label"), 500, 450);
	}
	
	public ClassPath getSource() {
		return classSource;
	}
	
	public ClassEntry search(ClassPath source, ClassFilter filter, 
			@Nls String title, @Nls String label, 
			boolean addDelay
			) 
	{
		this.classSource = source;
		this.filter = filter;
		
		selected = null;
		// cancelFlag is created in setupControls, so it has to exist before any search; clearing
		// it here keeps a cancel from an earlier run from stopping this one.
		cancelFlag.setCanceled(false);
		getListModel().removeAllElements();
		
		setTitle(title);
		setMessage(label);
		
		if (addDelay) {
			// The search starts once the dialog is shown
			pendingDisplay = true;
			setVisible(true);
		} else {
			getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				scanClasses();
			} finally {
				getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			
			// A subclass can return false to skip showing the dialog, in which case the result
			// stays null.
			if (shouldShowResult()) {
				setVisible(true);
			}
		}
		
		return selected;
	}
	
	public ClassEntry showAndGet() {
		selected = null;
		setVisible(true);
		return selected;
	}
	
	protected boolean shouldShowResult() {
		return true; // May be overridden by subclass.
	}

	@Override
	protected boolean isSortingEnabled() {
		return false;
	}

	@Override
	protected void setupControls() {
		super.setupControls();
		
		cancelFlag = new com.welneria.internal.util.CancelFlag();
		
		Font listFont = new Font("Monospaced", Font.PLAIN, new JTextField().getFont().getSize());
		getList().setFont(listFont);
	}

	/**
	 * A component shown with the dialog's buttons, or null.
	 */
	protected JComponent getAdditionalComponent() {
		return null;
	}

	/**
	 * Adds components shown below the list.
	 */
	protected void addOptionComponents(JPanel panel) {
	}

	@Override
	protected void addAdditionalButtons(JPanel panel) {
		super.addAdditionalButtons(panel);
		JComponent component = getAdditionalComponent();
		if (component != null) {
			panel.add(component);
		}
	}

	@Override
	protected JComponent createCenterPanel() {
		JComponent centerPanel = super.createCenterPanel();
		JPanel optionPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
		addOptionComponents(optionPanel);
		// The option row is added only when a subclass put components into it.
		if (optionPanel.getComponentCount() > 0) {
			centerPanel.add(optionPanel, BorderLayout.SOUTH);
		}
		return centerPanel;
	}

	@Override
	protected void setupEventHandlers() {
		super.setupEventHandlers();
		
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				onShown();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				onShown();
			}
		});
	}
	
	private void onShown() {
		// Both the shown and activated events call this; because the flag is cleared first, only
		// the first of them starts a scan and later activations do nothing.
		if (pendingDisplay){
			pendingDisplay = false;
			startSearch();
		}
	}

	protected void refresh() {
		getListModel().removeAllElements();
		startSearch();
	}
	
	private void startSearch() {
		cancelFlag.setCanceled(false);
		
		ProgressDialog dlg = new ProgressDialog(ApplicationFrame.getActiveFrame(), 
				Messages.get("please.wait.title"), 
				false, 
				Messages.get("searching.classes.label"), 
				null, true, null, this::scanClasses);
		dlg.setCancelable(true);
		dlg.setCancelAction(() -> cancelFlag.setCanceled(true));
		dlg.setVisible(true);
	}
	
	@Override
	protected void doOk() {
		// Captured before the base OK handling runs, so the caller of search or showAndGet
		// receives it.
		selected = getSelectedItem();
		super.doOk();
	}
	
	private void scanClasses() {
		// The cancel flag is passed so that the progress dialog's cancel can stop the scan; this
		// may run off the event thread when started from the progress dialog.
		ClassEntry[] cses = classSource.findClasses(filter, cancelFlag);
		
		Runnable r = () -> {
			List<ClassEntry> results = new ArrayList<ClassEntry>();
			// Keeps the first entry for each display name in scan order, so A, A, B gives A, B;
			// the check walks the result list once for each entry.
			for (ClassEntry cs : cses) {
				if (!isDuplicate(cs.toString(), results)) {
					results.add(cs);
				}
			}
			
			setItems(results);
		};
		
		// List changes must happen on the event thread, so off it the update runs through
		// invokeAndWait and the scan waits for it; an interrupted or failed update is ignored.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e2) {
				// ignore
			}
		}
	}
	
	private boolean isDuplicate(String className, List<ClassEntry> results) {
		for (ClassEntry cs : results) {
			if (cs.toString().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
