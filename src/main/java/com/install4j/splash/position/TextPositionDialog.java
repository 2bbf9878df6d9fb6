/*
 * Shows the splash image with two draggable markers for the status and version lines, and writes
 * their positions back to the two TextLinePanel instances. Each marker starts at its panel's
 * current x and y and uses its panel's color. The image and the marker panel sit in separate
 * layers so the markers draw above the image. Confirming, or answering yes when the window is
 * closed, copies each marker's text coordinates into its panel; cancelling leaves the panels
 * unchanged.
 */
package com.install4j.splash.position;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.DialogButton;
import com.welneria.internal.gui.ExtendedLayeredPane;
import com.welneria.internal.gui.GuiUtil;
import com.install4j.launcher.AlertDialogs;
import com.install4j.gui.launcher.SplashTextLinesPage;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class TextPositionDialog extends BaseDialog {
    
    private Image image;
    private TextLinePanel statusSettings;
    private TextLinePanel versionSettings;

    private JLayeredPane layers;
    private JLabel imageLabel;
    private DraggableLabel statusLabel;
    private DraggableLabel versionLabel;
    

    public TextPositionDialog(SplashTextLinesPage context, Image image, TextLinePanel statusSettings, TextLinePanel versionSettings) {
        super(context.getWindow());
        this.image = image;
        this.statusSettings = statusSettings;
        this.versionSettings = versionSettings;        
        // Controls are built first because the center panel adds the labels and the image created
        // there.
        setupControls();
        setupComponent();
        setupEventHandlers();
        setupAccelerators();
    }

    @Override
    protected String getTitleText() {
        return "Position text lines visually";
    }

    @Override
    protected int getFrameHeight() {
        return -1;
    }

    @Override
    protected int getFrameWidth() {
        return -1;
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        imageLabel = new JLabel(new ImageIcon(image));
        layers = new ExtendedLayeredPane();
        statusLabel = new DraggableLabel(" Status line position");
        versionLabel = new DraggableLabel(" Version line position");
    }

    @Override
    protected void setupComponent() {
        super.setupComponent();
        setResizable(false);
    }

    @Override
    protected void windowClosing() {
        // Closing the window asks first; yes saves as OK does, and any other answer cancels.
        if (AlertDialogs.showChoice(this, "Save the new text line positions?", null, DialogButton.YES, DialogButton.NO, 3).isConfirmed()) {
          doOk();
        } else {
          doCancel();
        }
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel contentPanel = new JPanel(new BorderLayout(3, 3));

        // With a null layout, each marker sits where setPosition puts it and needs an explicit
        // size, set from its preferred size below.
        JPanel linePanel = new JPanel(null);
        linePanel.add(statusLabel);
        linePanel.add(versionLabel);
        linePanel.setOpaque(false);
        
        statusLabel.setPosition(statusSettings.getXPosition(), statusSettings.getYPosition());
        statusLabel.setSize(statusLabel.getPreferredSize());
        // Marker text takes the color chosen for its line.
        statusLabel.setForeground(statusSettings.getColor());

        versionLabel.setPosition(versionSettings.getXPosition(), versionSettings.getYPosition());
        versionLabel.setSize(versionLabel.getPreferredSize());
        versionLabel.setForeground(versionSettings.getColor());

        layers.add(imageLabel, JLayeredPane.DEFAULT_LAYER);
        // PALETTE_LAYER lies above DEFAULT_LAYER, so the markers draw over the image.
        layers.add(linePanel, JLayeredPane.PALETTE_LAYER);
        // The pane takes the image's preferred size.
        layers.setPreferredSize(imageLabel.getPreferredSize());

        GuiUtil.decorate(layers);
        
        contentPanel.add(layers, "Center");
        return contentPanel;
    }

    @Override
    protected void doOk() {
        // getTextX and getTextY undo the offsets applied in setPosition, so an unmoved marker
        // writes back the values it was given.
        statusSettings.setXPosition(statusLabel.getTextX());
        statusSettings.setYPosition(statusLabel.getTextY());        
        versionSettings.setXPosition(versionLabel.getTextX());
        versionSettings.setYPosition(versionLabel.getTextY());
        super.doOk();
    }
    
    @Override
    protected String getToolTipHelpText() {
        return "You can position the selected text line on the image by dragging it with the " +
                "mouse or using the cursor keys. Pressing <tt>CTRL</tt> with the cursor keys " +
                "moves the text line in larger steps.";
    }
}
