package com.welneria.internal.gui;

import com.jidesoft.combobox.ColorExComboBox;

/**
 * Color combo box of the framework.
 */
public class ColorComboBox extends ColorExComboBox {
}
