package com.welneria.internal.gui.list;

import com.jidesoft.list.StyledListCellRenderer;

/**
 * Element renderer that draws styled text; subclasses fill it in customizeStyledLabel.
 */
public class StyledElementRenderer extends StyledListCellRenderer implements ElementRenderer {
}
