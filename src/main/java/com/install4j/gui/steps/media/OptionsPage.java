/*
 * Base of a wizard page: a panel that holds a description and the subclass's controls and is tied
 * to the InstallerFrame that shows it. The frame calls loadSettings when it opens the pages,
 * refreshState and pageActivated each time a page is shown, and isPageValid then saveSettings when
 * Next or a page button leaves it. Pages reach other pages through the frame by id. They share
 * helpers that check fields and report errors in a message dialog.
 */
package com.install4j.gui.steps.media;

import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.config.media.InstallerConfigBase;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * One page of the media file wizard. Subclasses call init() at the end of their constructor; it
 * creates the components, binds the listeners and lays out the page under its description.
 * loadSettings and saveSettings move the values between the page and the edited media set.
 */
public abstract class OptionsPage extends JPanel implements ActionListener {
    /** Left gap of controls that depend on the control above them. */
    protected static final String indent = String.valueOf(LayoutGaps.getIndent());

    private final InstallerFrame frame;
    private final String pageId;
    /**
     * Active pages that directly follow a page count as its child pages in
     * InstallerFrame.getChildPages.
     */
    private boolean active;
    private boolean installer;

    protected OptionsPage(InstallerFrame frame, String pageId) {
        super(new BorderLayout(0, 10));
        this.frame = frame;
        this.pageId = pageId;
    }

    /**
     * Runs the hooks in this order, so listeners are bound to created components and createPanel
     * can lay them out. Calling it at the end of the subclass constructor lets subclass fields be
     * set first.
     */
    protected void init() {
        createComponents();
        bindListeners();
        add(new MultilineLabel(getDescription()), BorderLayout.NORTH);
        add(createPanel(), BorderLayout.CENTER);
    }

    public InstallerFrame getFrame() {
        return frame;
    }

    public String getPageId() {
        return pageId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Marks the page as one of an installer media set rather than of an archive.
     */
    public void setInstaller(boolean installer) {
        this.installer = installer;
    }

    public abstract String getTitle();

    protected abstract String getDescription();

    protected void createComponents() {
    }

    protected void bindListeners() {
    }

    protected abstract JPanel createPanel();

    /**
     * Hooks with no effect here; subclasses override them to copy values from and to the media
     * set.
     */
    public void loadSettings() {
    }

    protected void saveSettings() {
    }

    /**
     * leavePage checks this before saveSettings, and false keeps the wizard on the page.
     */
    public boolean isPageValid() {
        return true;
    }

    public abstract void writeSummary(PrintWriter writer, InstallerConfigBase config);

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Brings the page with the given id to the front of the wizard.
     */
    protected void activatePage(String pageId) {
        frame.showPage(pageId);
    }

    /**
     * The wizard with the pages of the media set.
     */
    protected InstallerFrame getPageModel() {
        return frame;
    }

    /**
     * A button that shows the first child page of the page with the given id, once the page shown
     * is checked and kept as Next does.
     */
    protected JButton createPageButton(String pageId) {
        JButton button = new JButton("More options ...");
        // The shown page is checked and saved only when a child page exists, and if it is invalid
        // nothing else happens; without active pages right after pageId the button does nothing.
        button.addActionListener(e -> frame.getChildPages(pageId).stream().findFirst().filter(page -> frame.leavePage())
                .ifPresent(page -> activatePage(page.getPageId())));
        return button;
    }

    /**
     * Updates the visible and enabled state of the controls; called each time the wizard shows the
     * page.
     */
    public void refreshState() {
    }

    /**
     * Called each time the wizard shows the page.
     */
    public void pageActivated() {
    }

    /**
     * Tells whether the text refers to a variable; such values are only known at build time and
     * are not checked.
     */
    protected boolean containsVariable(String text) {
        // For example, "${a}" counts as a variable, while text with a lone "$" does not.
        return text.contains("${");
    }

    /**
     * An empty text field is invalid: the page is shown with the message next to the field.
     */
    protected boolean checkTextField(String pageId, JTextField field, String message) {
        // Disabled fields pass, and so does any text with a non-blank character; only empty or
        // whitespace-only text fails.
        if (!field.isEnabled() || !field.getText().trim().isEmpty()) {
            return true;
        }
        // The page with the given id comes to the front first, so the message appears over the
        // field it is about.
        activatePage(pageId);
        showValidationError(message, field);
        return false;
    }

    protected void showValidationError(String message, JComponent field) {
        // The dialog is owned by the page's window and titled with the page title, and focus moves
        // to the field after the user closes it.
        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), message, getTitle(), JOptionPane.ERROR_MESSAGE);
        field.requestFocusInWindow();
    }

    /**
     * An absolute URL is valid; otherwise an error is shown next to the field.
     */
    protected boolean validateUrlField(JTextField field) {
        try {
            // Text with a scheme, such as "http:", is absolute, while a host name alone is not;
            // text with illegal characters, such as an inner space, fails to parse; both cases
            // show the error.
            if (new URI(field.getText().trim()).isAbsolute()) {
                return true;
            }
        } catch (URISyntaxException ignored) {
        }
        showValidationError("Please enter a valid URL", field);
        return false;
    }

    protected JPanel createTitledPanel(String title, LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        // A titled outer border with 4 pixels of padding inside it.
        panel.setBorder(BorderFactory.createCompoundBorder(new TitledBorder(title), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        return panel;
    }

    protected JComponent wrapField(JComponent field) {
        // Returns the field itself; subclasses can override it to wrap fields.
        return field;
    }
}
