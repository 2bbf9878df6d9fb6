/*
 * Edits one splash text line: its text, x and y position, bold flag, font size and color.
 * loadSettings copies a SplashText into the controls and saveSettings writes them back, so edits
 * reach the SplashText only when it is saved. The position getters and setters and getColor let
 * the positioning dialog read and replace coordinates in the spinners and read the swatch color.
 * The color button is the only action source, and its handler opens a color chooser and updates
 * the swatch icon in place.
 */
package com.install4j.splash.position;

import com.welneria.internal.annotations.Nullable;
import com.welneria.internal.gui.ColorIcon;
import com.welneria.internal.gui.ColorUtil;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.fields.ExtendedTextField;
import com.install4j.b.b.classpath.SplashText;
import com.install4j.gui.launcher.SplashTextLinesPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class TextLinePanel extends JPanel implements ActionListener {

    /**
     * Range of the font size spinner, in points.
     */
    private static final int MIN_FONT_SIZE = 4;
    private static final int MAX_FONT_SIZE = 72;

    private JTextField textField;
    private JSpinner xSpinner;
    private JSpinner ySpinner;
    private JCheckBox boldBox;
    private JSpinner fontSizeSpinner;
    private JLabel colorLabel;
    private ColorIcon colorIcon;
    private JButton colorButton;
    /**
     * Supplies the editor that wraps the text field and the window that owns the color chooser.
     */
    private SplashTextLinesPage context;
    private String labelText;
    /**
     * Inserted into the color chooser's title.
     */
    private String colorName;
    /**
     * When null, the text field component is added without help.
     */
    private @Nullable String helpKey;

    public TextLinePanel(SplashTextLinesPage context, String labelText, String colorName, @Nullable String helpKey) {
        this.context = context;
        this.labelText = labelText;
        this.colorName = colorName;
        this.helpKey = helpKey;
        initComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel is registered only on the color button, so this is the only case handled.
        if (e.getSource() == colorButton) chooseColor();
    }

    public void loadSettings(SplashText splashText) {
        textField.setText(splashText.getText(false));
        xSpinner.setValue(Integer.valueOf(splashText.getX()));
        ySpinner.setValue(Integer.valueOf(splashText.getY()));
        boldBox.setSelected(splashText.isBold());
        fontSizeSpinner.setValue(Integer.valueOf(splashText.getFontSize()));
        colorIcon.setColor(ColorUtil.toColor(splashText.getFontColor()));
    }

    public void saveSettings(SplashText splashText) {
        splashText.setText(textField.getText());
        // The casts expect Integer values, which is what these spinners are given here.
        splashText.setX(((Integer)xSpinner.getValue()).intValue());
        splashText.setY(((Integer)ySpinner.getValue()).intValue());
        splashText.setBold(boldBox.isSelected());
        splashText.setFontSize(((Integer)fontSizeSpinner.getValue()).intValue());
        splashText.setFontColor(ColorUtil.toColorValue(colorIcon.getColor()));
    }
    
    public Color getColor() {
        return colorIcon.getColor();
    }
    
    public int getXPosition() {
        return ((Integer)xSpinner.getValue()).intValue();
    }
    
    public void setXPosition(int xPos) {
        xSpinner.setValue(Integer.valueOf(xPos));
    }
    
    public int getYPosition() {
        return ((Integer)ySpinner.getValue()).intValue();
    }
    
    public void setYPosition(int yPos) {
        ySpinner.setValue(Integer.valueOf(yPos));
    }

    /**
     * Enables or disables the editable controls together; the swatch label is left as it is.
     */
    @Override
    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
        xSpinner.setEnabled(enabled);
        ySpinner.setEnabled(enabled);
        boldBox.setEnabled(enabled);
        fontSizeSpinner.setEnabled(enabled);
        colorButton.setEnabled(enabled);
    }

    private void initComponents() {
        textField = new ExtendedTextField();
        textField.putClientProperty("showI18nVariables", Boolean.TRUE);
        // Positions range from 0 to 1000 in steps of 1.
        xSpinner = createSpinner(0, 1000, 1);
        ySpinner = createSpinner(0, 1000, 1);
        boldBox = new JCheckBox("Bold");
        fontSizeSpinner = createSpinner(MIN_FONT_SIZE, MAX_FONT_SIZE, 1);
        colorLabel = new JLabel(colorIcon = createColorIcon());
        colorButton = ColorUtil.createColorButton();
    }
    
    private JSpinner createSpinner(int min, int max, int step) {
        final SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(Integer.valueOf(min));
        model.setMaximum(Integer.valueOf(max));
        model.setStepSize(Integer.valueOf(step));
        // The spinner's text field is then set to four columns, so the fields stay narrow.
        JSpinner jSpinner = new JSpinner(model);
        ((JSpinner.DefaultEditor)jSpinner.getEditor()).getTextField().setColumns(4);
        return jSpinner;
    }

    private void addListeners() {
        colorButton.addActionListener(this);
    }

    private void layoutComponents() {
        // Two columns, the second one growing, and three rows for the text, position and font
        // settings.
        setLayout(new MigLayout("insets 0", "[][grow]", "[][][]"));
        add(GuiUtil.labelFor(new JLabel(labelText), textField));
        // The text field is placed through the context's editor, and the component that editor
        // returns is what gets added.
        JComponent component = context.getEditor().createComponent(textField);
        if (helpKey != null) {
            HelpUtil.addWithHelp(component, "growx", this, helpKey);
        } else {
            add(component, "growx");
        }

        add(GuiUtil.labelFor(new JLabel("Position:"), xSpinner), "newline");
        // "split" lets the X and Y labels and spinners share the cell after "Position:".
        add(GuiUtil.minorLabel(GuiUtil.labelFor(new JLabel("X ="), xSpinner)), "split");
        add(xSpinner);
        add(GuiUtil.minorLabel(GuiUtil.labelFor(new JLabel("Y ="), ySpinner)), "gapleft 10");
        HelpUtil.addWithHelp(ySpinner, this,
                "The origin of the coordinate system is the top left corner of the " +
                "splash screen window.<p>Use the \"Position Text Lines Visually\" button below " +
                "to position the text line interactively on the splash screen " +
                "image.</p>");
        add(GuiUtil.labelFor(new JLabel("Font:"), boldBox), "newline");
        add(fontSizeSpinner, "split");
        add(GuiUtil.labelFor(new JLabel("pt "), fontSizeSpinner), "split");
        add(boldBox, "split, gapleft unrel");
        add(GuiUtil.labelFor(new JLabel("Color:"), colorButton), "gapleft para");
        add(colorLabel);
        add(colorButton);
    }

    private void chooseColor() {
        // showDialog returns null when the chooser is cancelled, which keeps the current color.
        Color color = JColorChooser.showDialog(context.getWindow(), "Choose color for the " + colorName, colorIcon.getColor());
        if (color != null) {
            colorIcon.setColor(color);
        }
        // The icon was changed in place, so the label has to be repainted to show it.
        colorLabel.repaint();
    }

    private ColorIcon createColorIcon() {
        // The swatch is square, sized to a one-space text field's preferred height less 2 pixels,
        // so it matches the height of the other controls in its row.
        ColorIcon colorIcon = new ColorIcon(Color.BLACK, Color.BLACK);
        ExtendedTextField textField = new ExtendedTextField(" ");
        int height = textField.getPreferredSize().height - 2;
        colorIcon.setIconWidth(height);
        colorIcon.setIconHeight(height);
        return colorIcon;
    }
}
