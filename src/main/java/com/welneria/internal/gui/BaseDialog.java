/*
 * Modal dialog that subclasses fill in through template methods; initDialog runs the four setup
 * steps in order, since layout and event wiring both need the buttons made in setupControls. OK,
 * Cancel, Escape and the close box all end in doOk or doCancel, which set canceled and hide the
 * dialog, and callers read isCanceled once the modal setVisible(true) returns. canceled is reset
 * on each showing, so a reused dialog counts as canceled unless OK is pressed again.
 */
package com.welneria.internal.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;

/**
 * Modal dialog with a center panel over OK and Cancel buttons. Subclasses call initDialog at the
 * end of their constructor; setupControls creates components, setupComponent lays them out and
 * setupEventHandlers wires them. A frame width or height of -1 takes the packed size.
 */
public abstract class BaseDialog extends ApplicationDialog implements ActionListener {
    private final Window parentWindow;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * True until doOk runs, so closing the dialog any other way reads as canceled.
     */
    private boolean canceled = true;
    private boolean initialized;

    protected BaseDialog(Window parent) {
        super(parent);
        this.parentWindow = parent;
    }

    /**
     * Builds the dialog; only the first call has an effect, so both a base class and its subclass
     * may call it.
     */
    protected void initDialog() {
        if (initialized) {
            return;
        }
        initialized = true;
        setupControls();
        setupComponent();
        setupEventHandlers();
        setupAccelerators();
    }

    @Nls
    protected abstract String getTitleText();

    protected abstract JComponent createCenterPanel();

    protected abstract int getFrameWidth();

    protected abstract int getFrameHeight();

    protected Color getTitleBarBackgroundColor() {
        return GuiUtil.getTitleBarBackground();
    }

    /**
     * The bounds that clearLastBounds gives the dialog.
     */
    protected Rectangle getFrameBounds() {
        clearLastBounds();
        return getBounds();
    }

    protected String getHelpId() {
        return null;
    }

    protected JPanel createBannerPanel() {
        return null;
    }

    protected JButton createOkButton() {
        return new JButton(Messages.get("ok.action"));
    }

    protected JButton createCancelButton() {
        return new JButton(Messages.get("cancel.action"));
    }

    protected void addAdditionalButtons(JPanel panel) {
    }

    protected boolean isOkVisible() {
        return true;
    }

    /**
     * Help shown as the tooltip of a marker beside the buttons; null shows no marker.
     */
    protected String getToolTipHelpText() {
        return null;
    }

    /**
     * Called when the user closes the window.
     */
    protected void windowClosing() {
        doCancel();
    }

    protected void setupControls() {
        okButton = createOkButton();
        cancelButton = createCancelButton();
    }

    protected void setupComponent() {
        setTitle(getTitleText());
        // The vertical gap between banner, center and buttons is scaled; the 10-pixel outer border
        // is not.
        JPanel contentPanel = new JPanel(new BorderLayout(0, Utils.scale(10)));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel bannerPanel = createBannerPanel();
        if (bannerPanel != null) {
            contentPanel.add(bannerPanel, BorderLayout.NORTH);
        }
        // createCenterPanel is called here during initDialog, so any fields it uses must be set
        // before initDialog runs.
        contentPanel.add(createCenterPanel(), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, fillx"));
        String toolTipHelp = getToolTipHelpText();
        if (toolTipHelp != null) {
            JLabel helpLabel = new JLabel("?");
            // Wrapping in html makes the tooltip render the help text as HTML.
            helpLabel.setToolTipText("<html>" + toolTipHelp + "</html>");
            buttonPanel.add(helpLabel);
        }
        // Extra buttons are added before OK and Cancel and get no listener from this class, since
        // actionPerformed only checks those two.
        addAdditionalButtons(buttonPanel);
        okButton.setVisible(isOkVisible());
        // The ok and cancel tags let MigLayout order the two buttons by the platform's convention,
        // and sgx gives them one shared width.
        buttonPanel.add(okButton, "tag ok, sgx buttons");
        buttonPanel.add(cancelButton, "tag cancel, sgx buttons");
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        // Enter presses OK through the root pane's default button.
        getRootPane().setDefaultButton(okButton);
        clearLastBounds();
    }

    /**
     * Sizes the dialog anew from its content and frame size and centers it on the parent.
     */
    protected void clearLastBounds() {
        // Packing first means a frame size of -1 or 0 keeps the packed extent; a frame width of
        // 500 with height -1 gives Utils.scale(500) wide and the packed height.
        pack();
        int width = getFrameWidth();
        int height = getFrameHeight();
        setSize(width > 0 ? Utils.scale(width) : getWidth(), height > 0 ? Utils.scale(height) : getHeight());
        setLocationRelativeTo(parentWindow);
    }

    protected void setupEventHandlers() {
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // With DO_NOTHING_ON_CLOSE the close box does not hide the dialog itself; the listener
        // below routes it to windowClosing, whose default doCancel hides it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                BaseDialog.this.windowClosing();
            }
        });
    }

    protected void setupAccelerators() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work from whichever component has focus in the
        // dialog.
        getRootPane().registerKeyboardAction(e -> doCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            doOk();
        } else if (e.getSource() == cancelButton) {
            doCancel();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Reset on each showing so a result from an earlier showing does not carry over.
            canceled = true;
        }
        super.setVisible(visible);
    }

    protected void doOk() {
        // Marks the result before hiding; the caller reads it through isCanceled once the modal
        // dialog closes.
        canceled = false;
        setVisible(false);
    }

    protected void doCancel() {
        canceled = true;
        setVisible(false);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public Window getParentWindow() {
        return parentWindow;
    }
}
