/*
 * Panel shown beneath an expanded table row to edit one element, headed by a copy of the row's
 * renderer. A non-null setElement triggers rebuild: the first call builds the renderer, layout,
 * focus forwarding and the Escape binding, and later calls only refresh the renderer and theme.
 * Colors track the table's selection colors.
 */
package com.welneria.internal.gui.selector.table;

import com.welneria.internal.gui.FocusHelper;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.Utils;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class ElementEditorPanel<E> extends ThemedPanel {
	
	private ListEditor<E> editor;
	private TableCellRenderer renderer;
	private JComponent rendererComponent;
	private E element;
	private boolean initialized;
	private FocusHelper focusHelper;
	/**
	 * Renderer border insets with a bottom of at least Utils.scale(2); recomputed on every
	 * createRendererComponent call and set on the panel in layoutComponents.
	 */
	private Border padding;
	
	public ElementEditorPanel(ListEditor<E> editor){
		super();
		this.editor = editor;
		focusHelper = new FocusHelper(this);

		// Reads the editor's ListTable, so the table must already exist when a panel is
		// constructed.
		syncColors();
	}

	private void syncColors(){
		ListTable<E> table = this.editor.getListTable();
		setBackground(table.getSelectionBackground());
		setForeground(table.getSelectionForeground());
	}
	
	/**
	 * Hook for the editing body; the default null leaves only the renderer row in the panel.
	 */
	protected JComponent createContent(){
		return null;
	}

	protected int getSpacing(){
		return 1;
	}

	protected ListEditor<E> getEditor(){
		return editor;
	}

	public void setElement(E element){
		this.element = element;
		boolean editorEditable = this.editor.isEditable();
		if (element != null){
			rebuild();
			if (!editorEditable)
				focusHelper.show();
		}
		else if (!editorEditable){
			focusHelper.hide();
		}
	}
	
	/**
	 * Empty hook, run by refreshCell, by ListTable.startEditing and when the table destroys the
	 * child component.
	 */
	public void reset(){
		
	}
	
	protected E getElement(){
		return element;
	}
	
	protected void rebuild(){
		if (!initialized){
			initRenderer();		
			layoutComponents();
			installFocusListener();
			installKeyBinding();
			initialized = true;
		} else {
			createRendererComponent();
			applyTheme();
		}
	}
	
	protected JComponent createRendererComponent(){
		syncColors();
		if (this.renderer != null){
			// Renders as selected without focus at row 0, column 0; for example, insets 4,6,1,6
			// become padding 4,6,max(1, Utils.scale(2)),6.
			JComponent comp = (JComponent)this.renderer.getTableCellRendererComponent(editor.getListTable(), element, true, false, 0, 0);
			Border border = comp.getBorder();
			Insets insets = border != null ? border.getBorderInsets(comp) : new Insets(0,0,0,0);
			padding = new EmptyBorder(insets.top, insets.left, Math.max(insets.bottom, Utils.scale(2)), insets.right);
			comp.setBorder(null);
			return comp;
		}
		return null;
	}

	protected void initRenderer(){
		renderer = editor.createButtonPanel();
		this.rendererComponent = createRendererComponent();
	}

	protected void layoutComponents(){
		removeAll();
		setLayout(new BorderLayout());

		add(rendererComponent, BorderLayout.NORTH);

		JComponent inner = createContent();
		if (inner != null){
			inner.setBorder(Utils.createBorder(3, getSpacing(), 5, 5));
			add(inner,BorderLayout.CENTER);
		}

		setBorder(padding);
	}
	
	protected void installFocusListener(){
		addFocusListener(new FocusAdapter(){
			@Override
			public void focusGained(FocusEvent e){
				// Passes focus straight to the next component, so the panel itself never keeps it.
				transferFocus();
			}
		});
	}
	
	protected void installKeyBinding(){
		KeyBindings.bindKey(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,this,this,e -> editor.getListTable().requestFocus(),KeyEvent.VK_ESCAPE,0);
	}
	
	protected void refreshCell(){
		reset();
		createRendererComponent();
		ListTable<E> table = getEditor().getListTable();
		int selected = table.getSelectedRow();
		int column = table.getSelectedColumn();
		// Repaints only the selected cell; a column of -1, when no column is selected, is clamped
		// to 0.
		table.repaint(table.getCellRect(selected, Math.max(column, 0), true));
	}
	
	@Override
	public boolean isDefaultThemed(){
		return false;
	}
	
	@Override
	public <C extends JComponent> C styleComponent(C component){
		component.setOpaque(true);
		component.setBackground(editor.getTable().getSelectionBackground());
		return component;
	}
}
