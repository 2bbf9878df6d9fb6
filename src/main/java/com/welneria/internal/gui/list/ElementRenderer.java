package com.welneria.internal.gui.list;

import javax.swing.ListCellRenderer;

/**
 * Renderer of the elements of a list selector.
 */
@SuppressWarnings("rawtypes")
public interface ElementRenderer extends ListCellRenderer {
}
