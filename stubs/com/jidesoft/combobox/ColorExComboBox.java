/*
 * A null value renders as "Default" beside an empty outlined swatch. Both flags are read only when
 * needed: colorValueVisible each time a row is painted, and allowDefaultColor only in
 * setSelectedColor, which ignores null while it is false.
 */
package com.jidesoft.combobox;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Stand-in for the commercial JIDE color combo box: a combo box of standard colors, each shown
 * as a swatch with (optionally) its RGB value. Selecting a color that is not in the list adds it.
 */
public class ColorExComboBox extends AbstractComboBox {
    private static final Color[] STANDARD_COLORS = {
            Color.BLACK, Color.DARK_GRAY, Color.GRAY, Color.RED, Color.ORANGE, Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.PINK
    };

    private boolean allowDefaultColor = true;
    private boolean colorValueVisible = true;

    public ColorExComboBox() {
        for (Color color : STANDARD_COLORS) {
            addItem(color);
        }
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Color color = (Color)value;
                String text = color == null ? "Default" : colorValueVisible ? color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() : " ";
                super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
                setIcon(new Swatch(color));
                return this;
            }
        });
    }

    public void setAllowDefaultColor(boolean allowDefaultColor) {
        this.allowDefaultColor = allowDefaultColor;
    }

    public void setColorValueVisible(boolean colorValueVisible) {
        this.colorValueVisible = colorValueVisible;
    }

    public Color getSelectedColor() {
        return (Color)getSelectedItem();
    }

    public void setSelectedColor(Color color) {
        if (color == null && !allowDefaultColor) {
            return;
        }
        if (color != null && ((javax.swing.DefaultComboBoxModel<Object>)getModel()).getIndexOf(color) < 0) {
            addItem(color);
        }
        setSelectedItem(color);
    }

    private static class Swatch implements javax.swing.Icon {
        private final Color color;

        Swatch(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, java.awt.Graphics g, int x, int y) {
            if (color != null) {
                g.setColor(color);
                g.fillRect(x, y, 12, 12);
            }
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x, y, 11, 11);
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }
}
