/*
 * Panel that styles child components, titled borders and JIDE combo boxes to a theme, and
 * remembers them so applyTheme can restyle them later. A panel built with a parent hands
 * styleComponent calls to that parent. Whether theming is on is decided by the root panel's
 * isDefaultThemed.
 */
package com.welneria.internal.gui.selector.table;

import com.welneria.internal.gui.ComponentHolder;
import com.welneria.internal.gui.EnumRadioGroup;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.combobox.AbstractComboBox;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NotNull;

public class ThemedPanel extends JPanel {
	
	/**
	 * Sets, so styling the same item twice registers it once; only themed styling adds to them.
	 */
	private Set<JComponent> components = new HashSet<>();
	private Set<TitledBorder> borders = new HashSet<>();
	private Set<AbstractComboBox> comboBoxes = new HashSet<>();
	
	private ThemedPanel parent;
	
	public ThemedPanel(){
		this(null);
	}
	
	public ThemedPanel(ThemedPanel parent){
		this.parent = parent;
	}
	
	public void applyTheme(){
		for (JComponent c : components){
			if (c != null)
				styleComponent(c);
		}
		for (TitledBorder b : borders){
			styleBorder(b);
		}
		for (AbstractComboBox b : comboBoxes){
			styleComboBoxBase(b);
		}
	}
	
	public <C extends JComponent> C styleComponent(C component){
		if (parent != null)
			return parent.styleComponent(component);
		if (isThemed()){
			// Themed components become transparent and take the theme target's foreground.
			component.setOpaque(false);
			component.setForeground(getThemeTarget().getForeground());
			components.add(component);
		}
		return component;
	}
	
	public JButton styleButton(JButton btn){
		if (isThemed()){
			btn.setOpaque(false);
		}
		return btn;
	}
	
	protected <T extends Enum<T>> EnumRadioGroup<T> styleRadioGroup(EnumRadioGroup<T> radioGrp) {
		for (JRadioButton b : radioGrp.getButtons()){
			styleComponent(b);
		}
		return radioGrp;
	}
	
	/**
	 * Made transparent whether or not theming is active, and never registered.
	 */
	public JTextField styleTextField(JTextField field){
		field.setOpaque(false);
		return field;
	}
	
	@SuppressWarnings("rawtypes")
	public <C extends JComboBox> C styleComboBox(C comboBox){
		comboBox.setOpaque(false);
		return comboBox;
	}
	
	public <E extends ComponentHolder> E styleHolder(E e){
		styleComponent(e.getComponent());
		return e;
	}
	
	public TitledBorder styleBorder(TitledBorder border){
		if (isThemed()){
			border.setTitleColor(getThemeTarget().getForeground());
			borders.add(border);
		}
		return border;
	}

	public AbstractComboBox styleComboBoxBase(AbstractComboBox box) {
		if (isThemed()){
			box.setForeground(new LazyUiManagerColor("TextField.foreground", true));
			comboBoxes.add(box);
		}
		return box;
	}

	/**
	 * Overriding this changes only this panel's own checks; child panels consult isThemeActive on
	 * their parents.
	 */
	protected boolean isThemed(){
		return isThemeActive();
	}
	
	private boolean isThemeActive(){
		// Walks up the parents to the root; for example, any panel whose root is an
		// ElementEditorPanel, which returns false, is unthemed.
		return parent != null ? parent.isThemeActive() : isDefaultThemed();
	}
	
	protected boolean isDefaultThemed(){
		return true;
	}

	@NotNull
	protected JComponent getThemeTarget() {
		// Uses only the direct parent, not the root.
		return parent != null ? parent : this;
	}
}
