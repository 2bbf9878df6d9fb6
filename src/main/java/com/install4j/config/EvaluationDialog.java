/*
 * Shows a modal notice for an unlicensed copy with the remaining evaluation days, a purchase link,
 * a contact link and two buttons. The constructor must run createComponents before layoutDialog
 * and registerListeners, since both use the label and buttons it creates. Choosing Evaluate, or
 * closing the window, only hides the dialog. Choosing Enter Key opens the license key dialog and
 * hides this one only when that dialog was not canceled.
 */
package com.install4j.config;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.BoxUtil;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.license.LicenseInfo;
import com.install4j.Install4JApplication;
import com.install4j.api.Util;
import com.install4j.config.settings.LicenseKeyDialogModel;
import com.install4j.gui.ProjectContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public class EvaluationDialog extends BaseDialog implements ActionListener {
    /**
     * HTML text whose link targets are matched as strings in the hyperlink listener.
     */
    private MultilineLabel messageArea;
    private JButton enterKeyButton;
    private JButton evaluateButton;

    public EvaluationDialog(ProjectContext projectContext) {
        super(projectContext.getFrame());
        createComponents();
        layoutDialog();
        registerListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == enterKeyButton) {
            LicenseKeyDialogModel licenseKeyModel = new LicenseKeyDialogModel();
            licenseKeyModel.showDialog(this);
            boolean canceled = licenseKeyModel.isCanceled();
            // On cancel the evaluation notice stays up so the user can still choose.
            if (!canceled) {
                setVisible(false);
            }
        } else if (source == evaluateButton) {
            setVisible(false);
        }
    }

    @Override
    protected int getFrameWidth() {
        return -1;
    }

    @Override
    protected int getFrameHeight() {
        return -1;
    }

    // The dialog lays itself out in layoutDialog and does not use the layout of BaseDialog.

    @Override
    protected String getTitleText() {
        // Returns the window title set in layoutDialog.
        return getTitle();
    }

    @Override
    protected JComponent createCenterPanel() {
        return messageArea;
    }

    private void createComponents() {
        // The remaining-day count is read once while the text is built, so the message does not
        // change while the dialog exists.
        LicenseInfo licenseInfo = ConfigPaths.getInstance().getLicenseValidator();
        String text = "You may evaluate install4j for a limited period of time, after which you are required to purchase a license or delete install4j from your storage media." +
                "<br/>" +
                "<br/>To purchase install4j, please visit" +
                "<br/>" +
                "<br/><a href=\"" + Install4JApplication.SHOP_URL.toExternalForm() + "\">" + Install4JApplication.SHOP_URL.toExternalForm() + "</a>" +
                "<br/>" +
                "<br/>If you are not able to evaluate install4j during the evaluation period, please write to " +
                "<a href=\"sales@vendor.example\">sales@vendor.example</a> for obtaining an evaluation key with a longer duration." +
                "<br/>" +
                "<br/>You have <b><font color=\"red\">" + licenseInfo.getRemainingDays() + "</font></b> days remaining for your evaluation.";
        messageArea = new MultilineLabel(text);

        enterKeyButton = new JButton("Enter Key", Icons.ENTER_KEY_ICON);
        enterKeyButton.putClientProperty("buttonSpacerWidth", 5);
        // Both buttons put their text under a centered icon.
        enterKeyButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        enterKeyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        evaluateButton = new JButton("Evaluate", Icons.EVALUATE_ICON);
        evaluateButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        evaluateButton.setHorizontalTextPosition(SwingConstants.CENTER);
    }

    private void layoutDialog() {
        // Being modal, showing the dialog blocks the showing thread until the dialog is hidden.
        setModal(true);
        setTitle("Evaluation Version");

        JPanel topPanel = new JPanel(new MigLayout("insets dialog", "[]"));
        JLabel titleLabel = new JLabel("This copy of install4j is unlicensed");
        Font f = titleLabel.getFont();
        // Enlarges the heading to one and a half times the default size; a 12 point font becomes
        // 18 point.
        titleLabel.setFont(f.deriveFont(f.getSize() * 1.5f));
        topPanel.add(titleLabel, "gap");

        JPanel contentPanel = new JPanel(new MigLayout("insets dialog, wrap", "[grow]", "[grow]para[]"));
        int messageWidth = Util.isWindows() || Util.isMacOS() ? 450 : 520;
        contentPanel.add(messageArea, "grow, w " + messageWidth);
        contentPanel.add(createButtonRow(), "growx");
        setContentPane(wrapWithTitleBar(topPanel, contentPanel));
        // pack computes the preferred size first, then setBounds applies the frame bounds from
        // BaseDialog.
        pack();
        setBounds(getFrameBounds());
    }

    @Override
    @NotNull
    protected Color getTitleBarBackgroundColor() {
        return GuiUtil.getTitleBarBackground();
    }

    private JPanel wrapWithTitleBar(JPanel topPanel, JPanel contentPanel) {
        // Three rows stacked vertically: the title area, a separator and the content, with only
        // the content row taking extra height.
        JPanel result = new JPanel(new MigLayout("insets 0", "[grow, fill]", "[][][grow]"));
        topPanel.setBackground(getTitleBarBackgroundColor());
        result.add(topPanel, "wrap 0");
        result.add(GuiUtil.createSeparator(), "wrap");
        result.add(contentPanel, "grow");
        return result;
    }

    private void registerListeners() {
        // The default close action is disabled so that the window listener below decides what
        // closing does, which here is hiding like Evaluate.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        evaluateButton.addActionListener(this);
        enterKeyButton.addActionListener(this);
        messageArea.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String description = e.getDescription();
                // The description is the raw href, so these comparisons must match the strings
                // written into the message text in createComponents; any other link is ignored.
                if (description.equals(Install4JApplication.SHOP_URL.toExternalForm())) {
                    Util.showUrl(Install4JApplication.SHOP_URL);
                } else if (description.equals("sales@vendor.example")) {
                    Install4JApplication.getInstance().contactSales();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
    }

    private Box createButtonRow() {
        // Glue on both sides keeps the two buttons centered in the row.
        return BoxUtil.createHorizontalBox(new Component[]{Box.createHorizontalGlue(), enterKeyButton, evaluateButton, Box.createHorizontalGlue()}, 0);
    }

}
