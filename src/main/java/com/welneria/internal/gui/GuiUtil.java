/*
 * Static helpers for Swing forms: finding the parent window, running code on the event thread,
 * linking the enabled and visible state of components, styling labels and text fields, and
 * building titled panels and small HTML fragments. The enabled-state helpers work together through
 * two client properties on the dependent component. linkEnabled stores its recompute step under
 * one key, and disableWhileSelected stores its button under the other. Each can then apply the
 * other's rule, so both conditions hold at once. Many methods return their argument so that calls
 * can be nested inside panel.add.
 */
package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;

/**
 * Window, panel, label and enabled-state helpers.
 */
public class GuiUtil {
    /**
     * Client property key under which linkEnabled stores its recompute Runnable.
     * disableWhileSelected runs it again instead of setting the enabled state on its own.
     */
    private static final String LINK_UPDATE_KEY = "linkUpdate";
    /**
     * Client property key for the button given to disableWhileSelected. The linkEnabled rule reads
     * it on every update and keeps the component disabled while that button is selected.
     */
    private static final String DISABLING_BUTTON_KEY = "disablingButton";
    /**
     * Blank 16x16 icon for rows of unknown type, so they line up with the others.
     */
    public static final Icon DEFAULT_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    /**
     * The active window, or the active application frame if no window of this application is
     * active.
     */
    public static Window getParentWindow() {
        return WindowUtil.getActiveWindow();
    }

    /**
     * Runs the code on the event dispatch thread and waits for it, so that a model read through it
     * is complete when the call returns.
     */
    public static void run(Runnable runnable) {
        EdtUtil.runAndWait(runnable);
    }

    /**
     * Keeps the component enabled only while the source is enabled and, if it is a check box or
     * radio button, selected. Returns the component.
     */
    public static <C extends JComponent> C linkEnabled(C component, JComponent source) {
        // The component is enabled only when all three hold: the source is enabled; the source is
        // not a toggle button, or it is selected; and no button set by disableWhileSelected is
        // selected. For example, a field linked to an enabled, selected check box becomes disabled
        // as soon as the box is cleared or disabled. A plain JButton source counts only through
        // its enabled state, because isToggle rejects its model.
        Runnable update = () -> component.setEnabled(source.isEnabled()
                && (!(source instanceof AbstractButton button) || !isToggle(button) || button.isSelected())
                && !(component.getClientProperty(DISABLING_BUTTON_KEY) instanceof AbstractButton disabling && disabling.isSelected()));
        // Stored so that disableWhileSelected can run exactly this rule again when its button
        // changes.
        component.putClientProperty(LINK_UPDATE_KEY, update);
        // Both listeners are needed. The property listener catches enabling and disabling of the
        // source, and the item listener catches selection changes of a button source.
        source.addPropertyChangeListener("enabled", (PropertyChangeListener)e -> update.run());
        if (source instanceof AbstractButton button) {
            button.addItemListener((ItemListener)e -> update.run());
        }
        // Applies the rule once now, since the listeners only react to later changes.
        update.run();
        return component;
    }

    /**
     * Shows the component only while the source is shown.
     */
    public static void linkVisible(Component component, JComponent source) {
        // Shown and hidden events fire when setVisible changes the source itself, not when one of
        // its ancestors is hidden.
        source.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                component.setVisible(true);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                component.setVisible(false);
            }
        });
        // Sets the starting state, since the listener only sees later changes.
        component.setVisible(source.isVisible());
    }

    /**
     * Also keeps the component disabled while the button is selected; otherwise it takes the
     * enabled state that its link from linkEnabled gives it.
     */
    public static void disableWhileSelected(JComponent component, AbstractButton button) {
        // Stored before the first update, so that a linkEnabled rule on the component already sees
        // the button.
        component.putClientProperty(DISABLING_BUTTON_KEY, button);
        Runnable update = () -> {
            Object link = component.getClientProperty(LINK_UPDATE_KEY);
            // If linkEnabled was called on the component, its full rule decides, and that rule
            // includes this button; otherwise only the button's selection decides. Calling
            // linkEnabled after this method also works, because its rule reads the property each
            // time it runs.
            if (link instanceof Runnable linkUpdate) {
                linkUpdate.run();
            } else {
                component.setEnabled(!button.isSelected());
            }
        };
        button.addItemListener(e -> update.run());
        update.run();
    }

    private static boolean isToggle(AbstractButton button) {
        // Check boxes, radio buttons and toggle buttons use ToggleButtonModel. A JButton's
        // DefaultButtonModel does not, so its selected state is ignored.
        return button.getModel() instanceof javax.swing.JToggleButton.ToggleButtonModel;
    }

    /**
     * bindEnabled, enableWith and linkTo all pass straight through to linkEnabled.
     */
    public static <C extends JComponent> C bindEnabled(C component, JComponent source) {
        return linkEnabled(component, source);
    }

    public static <C extends JComponent> C enableWith(C component, JComponent source) {
        return linkEnabled(component, source);
    }

    public static <C extends JComponent> C linkTo(C component, JComponent source) {
        return linkEnabled(component, source);
    }

    /**
     * Makes the label name the component for accessibility and mnemonics; the label is also
     * enabled only with the component.
     */
    public static JLabel labelFor(JLabel label, JComponent component) {
        label.setLabelFor(component);
        // The enabled state only passes from the component to the label; enabling or disabling the
        // label has no effect on the component.
        component.addPropertyChangeListener("enabled", e -> label.setEnabled(component.isEnabled()));
        label.setEnabled(component.isEnabled());
        return label;
    }

    public static JLabel minorLabel(JLabel label) {
        // Makes the font one point smaller than the label's current font, so each further call
        // shrinks it by another point.
        label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() - 1));
        return label;
    }

    /**
     * Text fields select their whole text when they get the focus.
     */
    public static void configureTextField(JTextField textField) {
        textField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Temporary focus changes, such as switching back from another window, leave the
                // selection as it was.
                if (!e.isTemporary()) {
                    textField.selectAll();
                }
            }
        });
    }

    /**
     * Same as configureTextField.
     */
    public static void setupTextField(JTextField textField) {
        configureTextField(textField);
    }

    public static <C extends JComponent> C decorateHint(C component) {
        // An italic form of the current font in the look and feel's disabled-label colour, so the
        // text reads as a hint.
        component.setFont(component.getFont().deriveFont(Font.ITALIC));
        component.setForeground(UIManager.getColor("Label.disabledForeground"));
        return component;
    }

    public static void decorate(JComponent component) {
        // Replaces any border the component had with a gray line one pixel wide.
        component.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }

    public static JSeparator createSeparator() {
        return new JSeparator();
    }

    /**
     * Background of the title bar at the top of a dialog: that of text fields, white if the look
     * and feel has none.
     */
    public static Color getTitleBarBackground() {
        Color color = UIManager.getColor("TextField.background");
        return color != null ? color : Color.WHITE;
    }

    /**
     * Raw types let any renderer be set on any list without matching generic parameters, and the
     * suppressed warnings come from that.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setListCellRenderer(JList list, ListCellRenderer renderer) {
        list.setCellRenderer(renderer);
    }

    public static JPanel createTitledPanel(@Nls String title) {
        // A single column that grows and fills, so every component added stretches to the panel's
        // width.
        JPanel panel = new JPanel(new MigLayout("fillx", "[grow, fill]"));
        panel.setBorder(new TitledBorder(title));
        return panel;
    }

    /**
     * Titled panel whose first row is the description; the description may contain HTML.
     */
    public static JPanel createTitledPanel(@Nls String title, @Nls String description) {
        JPanel panel = createTitledPanel(title);
        // wrap ends the row, so the next component added starts below the description.
        panel.add(new MultilineLabel(description), "wrap, w 100");
        return panel;
    }

    /**
     * createTitledHelpPanel and createDescribedPanel are the two-argument createTitledPanel under
     * other names.
     */
    public static JPanel createTitledHelpPanel(@Nls String title, @Nls String description) {
        return createTitledPanel(title, description);
    }

    public static JPanel createDescribedPanel(@Nls String title, @Nls String description) {
        return createTitledPanel(title, description);
    }

    /**
     * HTML bullet list of the items.
     */
    public static String htmlList(String... items) {
        // Items go into the HTML as they are, so they may carry markup of their own. With no items
        // the result is "<ul></ul>".
        StringBuilder html = new StringBuilder("<ul>");
        for (String item : items) {
            html.append("<li>").append(item).append("</li>");
        }
        return html.append("</ul>").toString();
    }


    /**
     * An HTML img tag that shows the icon inline, for help texts that refer to a button.
     */
    public static String iconHtml(Icon icon, String alt) {
        // Icons that report a zero or negative size still get a 1x1 image, because BufferedImage
        // rejects sizes that are not positive.
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, image.getGraphics(), 0, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // PNG keeps the alpha channel of the ARGB image. An IOException is rethrown unchecked,
            // so callers need no try block.
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The PNG bytes go into a base64 data URI, so the tag holds the image itself and needs no
        // file or resource URL.
        return "<img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()) + "\" alt=\"" + alt + "\">";
    }
}
