/*
 * Tree dialog for picking a class, or optionally a package, from a class path. The dialog listens
 * to the class path, but change events only mark the tree dirty; the actual scan happens when the
 * dialog is next shown or when Synchronize is pressed, behind a cancelable progress dialog. A tree
 * filter field sits between the source model and the tree, so every model swap goes through
 * applyTreeModel. OK turns the selected tree path into a slash-separated name, read back through
 * getSelectedClassName.
 */
package com.welneria.internal.classpath;

import com.welneria.internal.gui.ApplicationFrame;
import com.welneria.internal.gui.ButtonMetrics;
import com.welneria.internal.gui.GuiFactory;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.MouseUtil;
import com.welneria.internal.gui.ProgressDialog;
import com.welneria.internal.gui.SearchableScrollPane;
import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.gui.tree.StyledTree;
import com.welneria.internal.gui.tree.TreeFilterField;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;

public class ClassSelectionDialog extends BaseDialog implements ClassPathListener {
	private static final int FRAME_WIDTH = 450;
	private static final int FRAME_HEIGHT = 450;
	
	public static final Icon SYNC_ICON =  Icons.SYNCHRONIZE.getIcon();
	private static final SvgIcon PACKAGE_ICON = Icons.loadIcon("package.svg");
	private static final SvgIcon CLASS_ICON = Icons.loadIcon("class.svg");
	
	private ClassPath classSource;
	private JLabel sourceLabel;
	private JTree tree;
	private ClassTreeCellRenderer treeRenderer;
	private SearchableScrollPane treeSearch;
	private DefaultTreeModel sourceTreeModel;
	
	private JButton synchronizeButton;
	private TreeFilterField filterField;

	private boolean rebuildRequested;
	private boolean dirty;
	
	private String selectedClassName;
	private @Nls String titleText;
	private boolean packagesSelectable;
	private String helpId;
	
	public ClassSelectionDialog(Window parent, @Nls String title, 
			boolean packagesSelectable,
			String helpId) 
	{
		super(parent);
		// The title given here labels the tree in setupControls; the dialog's own title comes from
		// getTitleText.
		titleText = title;
		
		this.packagesSelectable = packagesSelectable;
		this.helpId = helpId;
		
		initDialog();
	}
	
	@Override
	protected String getHelpId() {
		return helpId;
	}
	
	@Override
	protected String getTitleText() {
		return packagesSelectable ? 
				Messages.get("select.class.or.package.title") :
				Messages.get("select.class.title");
	}
	
	@Override
	protected JComponent createCenterPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, fill, wrap", "[grow]1[]", "[]rel[grow]rel[]"));
		
		panel.add(sourceLabel, "spanx");
		panel.add(treeSearch, "grow");
		panel.add(GuiFactory.createTreeToolbar(tree), "aligny top");
		JLabel search = new JLabel(Messages.get("tree.start.search.label"));
		search.setEnabled(false);
		panel.add(search);
		
		panel.add(new JLabel(Messages.get("filter.label")), "newline, split 2");
		panel.add(filterField, "growx");
		
		return panel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == synchronizeButton) {
			// Synchronize always rebuilds the whole tree, even when no change has been reported.
			scanClasspath(true);
		} else {
			super.actionPerformed(e);
		}
	}
	
	@Override
	public void onEntryChanged(ClassPathChangeEvent entry) {
		// Events are only recorded here; a rebuild request sticks until the next scan, even if
		// later events do not need one.
		dirty = true;
		if (entry.requiresRebuild()) {
			rebuildRequested = true;
		}
	}
	
	@Override
	public void setVisible(boolean value) {
		if (value) {
			selectedClassName = null;
			// The previous result is cleared and any pending change is rescanned before the dialog
			// opens, so leaving without OK reports null.
			refreshIfDirty();
			tree.requestFocusInWindow();
		}
		
		super.setVisible(value);
	}
	
	public String getSelectedClassName() {
		return selectedClassName;
	}
	
	public void setClassSource(ClassPath source) {
		// Setting an equal source does nothing. A new or null source moves the listener over and
		// empties the tree, and the full scan is put off until the dialog is next shown.
		if (source != null && source.equals(classSource)) return;
		
		if (classSource != null) {
			classSource.removeListener(this);
		}
		
		classSource = source; 
		
		if (classSource != null) {
			classSource.addListener(this);
		}
		
		rebuildRequested = true;
		dirty = true;
		refreshTree();
	}
	
	public ClassPath getClassSource() {
		return classSource;
	}
	
	public ClassTreeCellRenderer getTreeRenderer() {
		return treeRenderer;
	}
	
	public void refreshTree() {
		// Does nothing before setupControls has created the tree.
		if (tree != null) {
			DefaultTreeModel newModel = new DefaultTreeModel(new ClassTreeNode());
			applyTreeModel(newModel);
		}
	}
	
	private void applyTreeModel(DefaultTreeModel newModel) {
		sourceTreeModel = newModel;
		// The filter field keeps the unfiltered model and the tree shows the filter's display
		// model; the filter is applied again so that a typed pattern still holds after the swap.
		filterField.setTreeModel(newModel);
		tree.setModel(filterField.getDisplayTreeModel());
		filterField.applyFilter();
	}
	
	@Override
	protected int getFrameWidth() {
		return FRAME_WIDTH;
	}

	@Override
	protected int getFrameHeight() {
		return FRAME_HEIGHT;
	}

	@Override
	protected void setupControls() {
		super.setupControls();
		
		sourceLabel = new JLabel(titleText);
		
		DefaultTreeModel treeModel = new DefaultTreeModel(new ClassTreeNode());
		sourceTreeModel = treeModel;
		tree = new StyledTree(treeModel);
		treeRenderer = new ClassTreeCellRenderer();
		treeRenderer.setPackageIcon(PACKAGE_ICON);
		treeRenderer.setClassIcon(CLASS_ICON);
		tree.setCellRenderer(treeRenderer);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		treeSearch = new SearchableScrollPane(tree);
		// Filtering matches from the start of names, is case-sensitive and allows wildcards.
		filterField = new TreeFilterField(tree, treeModel, null);
		filterField.setFromStart(true);
		filterField.setCaseSensitive(true);
		filterField.setWildcardEnabled(true);
		
		synchronizeButton = new JButton(Messages.get("synchronize.action"), SYNC_ICON);
		
		// OK stays disabled until the selection listener sees a class, or any node when packages
		// are selectable.
		getOkButton().setEnabled(false);
	}
	
	@Override
	protected void addAdditionalButtons(JPanel panel) {
		super.addAdditionalButtons(panel);
		panel.add(synchronizeButton, "tag left, h " + ButtonMetrics.getButtonHeight()+"!, sgy buttons");
	}
	
	@Override
	protected void setupEventHandlers() {
		super.setupEventHandlers();
		
		tree.addTreeSelectionListener((e) -> {
			updateOkButton();
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click accepts only when it lands on the node already selected, so a
				// double click on empty space or on another row does nothing; packages count only
				// when they are selectable.
				if (MouseUtil.isDoubleClick(e)) {
					if (isAcceptedClick(e)) {
						doOk();
					}
				}
			}
		});

		synchronizeButton.addActionListener(this);
	}
	
	private void refreshIfDirty() {
		if (dirty){
			scanClasspath(rebuildRequested);
		}
	}
	
	private boolean isAcceptedClick(MouseEvent e) {
		TreePath click = tree.getPathForLocation(e.getX(), e.getY());
		TreePath selection = tree.getSelectionPath();
		if (selection != null && selection.equals(click)){
			ClassTreeNode selNode = (ClassTreeNode)selection.getLastPathComponent();
			return packagesSelectable || !selNode.isPackage();
		} else {
			return false;
		}
	}

	private void updateOkButton() {
		TreePath selection = tree.getSelectionPath();

		boolean ok = false;
		if (selection != null) {
			ClassTreeNode selNode = (ClassTreeNode)selection.getLastPathComponent();
			// Package nodes enable OK only when packages are selectable; no selection disables it.
			ok = packagesSelectable || !selNode.isPackage();
		}
		getOkButton().setEnabled(ok);
	}

	@Override
	protected void doOk() {
		StringBuilder builder = new StringBuilder();
		
		TreePath selection = tree.getSelectionPath();
		if (selection != null) {
			// Index 0 is the hidden root and is skipped; for root > com > welneria > Foo this gives
			// "com/welneria/Foo". No selection gives "".
			for (int i = 1; i < selection.getPathCount(); i++) {
				if (!builder.isEmpty()) {
					builder.append('/');
				}
				builder.append(selection.getPathComponent(i).toString());
			}
		}
		
		selectedClassName = builder.toString();
		super.doOk();
	}
	
	private void scanClasspath(boolean rebuild) {
		com.welneria.internal.util.CancelFlag cancelFlag = new com.welneria.internal.util.CancelFlag();
		
		// A rebuild fills a new model that is swapped in afterwards; otherwise the filter's source
		// model is updated in place and a set filter is applied again.
		DefaultTreeModel treeModel = rebuild ? 
				new DefaultTreeModel(new ClassTreeNode()) : sourceTreeModel;
				
		// The task only fills the model; without a class source it does nothing, which leaves a
		// rebuilt tree empty.
		Runnable r = () -> {
			if (classSource != null) {
				classSource.buildTree(treeModel, rebuild, cancelFlag);
			}
		};
		
		ProgressDialog progressDialog = new ProgressDialog(ApplicationFrame.getActiveFrame(), 
				Messages.get("please.wait.title"), 
				false, 
				Messages.get("scanning.classpath.label"),
				null, 
				true, 
				null, 
				r);
		// Cancel sets the flag passed to buildTree; the steps below still run after the progress
		// dialog returns and apply whatever model resulted.
		progressDialog.setCancelAction(() -> cancelFlag.setCanceled(true));
		progressDialog.setCancelable(true);
		
		progressDialog.setVisible(true);
		
		if (rebuild) {
			applyTreeModel(treeModel);
		} else if (!filterField.getText().isEmpty()) {
			filterField.applyFilter();
		}
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeModel.getRoot();
		expandSingleChildChain(node);
		
		// Both flags are cleared even after a cancelled scan, so a later show does not rescan
		// until another change arrives.
		rebuildRequested = false;
		dirty = false;
	}
	
	private void expandSingleChildChain(DefaultMutableTreeNode node) {
		// Descends while a node has exactly one child and expands the last node reached. For root
		// > com > util > {A, B} it expands util, showing A and B; a root with no children or
		// several children is expanded itself.
		while (node.getChildCount() == 1) {
			node = (DefaultMutableTreeNode)node.getChildAt(0);
		}
		tree.expandPath(new TreePath(node.getPath()));
	}
}
