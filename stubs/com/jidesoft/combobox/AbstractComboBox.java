package com.jidesoft.combobox;

import javax.swing.JComboBox;

/**
 * Stand-in for the commercial JIDE combo box base class: a plain Swing combo box.
 */
public class AbstractComboBox extends JComboBox<Object> {
}
