/*
 * Collects a pattern, match type, exclude and case-sensitivity flags and a color, and turns them
 * into a ColorizationEntry. The controls are created in setupControls and must exist before
 * addColorization or editColorization fill them. Both of those preload the controls and then share
 * showDialog, which sets the title and pattern text, shows the dialog and, unless it was
 * cancelled, builds an entry from the controls once setVisible returns. Confirming through OK or
 * Enter is refused while the trimmed pattern is empty.
 */
package com.welneria.internal.gui.colorization;

import com.welneria.internal.AppServices;
import com.welneria.internal.gui.ColorComboBox;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.ValueComboBox;
import com.welneria.internal.gui.text.InputTextField;
import com.welneria.internal.util.MatchOptions;
import com.jidesoft.combobox.ColorExComboBox;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PatternColorizationDialog extends BaseDialog {

    /**
     * Names set on the components so they can be found by name.
     */
    public static final String PATTERN_FIELD_NAME = "patternTextField";
    public static final String COLOR_COMBO_NAME = "colorComboBox";
    private InputTextField patternField;
    private JCheckBox excludeCheckBox;
    private JCheckBox caseSensitiveCheckBox;
    private ValueComboBox<MatchOptions.MatchType> matchTypeCombo;
    private ColorExComboBox colorComboBox;

    public PatternColorizationDialog(Window parent) {
        super(parent);
        initDialog();
    }

    public @Nullable ColorizationEntry addColorization(@NotNull String pattern, @Nullable Color color) {
        // A null color keeps the current selection, which is blue on first use or the last color
        // chosen.
        if (color != null) {
            colorComboBox.setSelectedColor(color);
        }

        return showDialog(pattern, Messages.get("add.colorization.action"));
    }

    public @Nullable ColorizationEntry editColorization(@NotNull ColorizationEntry entry) {
        // Copies every option and the color into the controls so the dialog opens on the entry's
        // current values; the pattern text is filled in by showDialog.
        MatchOptions options = entry.getOptions();

        matchTypeCombo.setSelectedValue(options.getMatchType());
        excludeCheckBox.setSelected(options.isExclude());
        caseSensitiveCheckBox.setSelected(options.isCaseSensitive());
        colorComboBox.setSelectedColor(entry.getColor());

        return showDialog(entry.getPattern(), Messages.get("edit.colorization.action"));
    }

    private @Nullable ColorizationEntry showDialog(@NotNull String pattern, @Nls String title) {
        setTitle(title);
        patternField.setText(pattern);
        setVisible(true);
        // Controls are read only after setVisible returns, and only when the dialog was not
        // cancelled; otherwise the caller gets null.
        if (!isCanceled()) {
            MatchOptions options = new MatchOptions()
                    .withMatchType(matchTypeCombo.getSelectedValue())
                    .withExclude(excludeCheckBox.isSelected())
                    .withCaseSensitive(caseSensitiveCheckBox.isSelected());

            // Surrounding spaces are dropped, so a pattern typed as "  foo " is stored as "foo".
            return new ColorizationEntry(patternField.getText().trim(), options, colorComboBox.getSelectedColor());
        }
        else {
            return null;
        }
    }

    @Nls
    @Override
    protected String getTitleText() {
        // Left empty because showDialog sets the real add or edit title before every showing.
        return "";
    }

    @Override
    protected int getFrameWidth() {
        return 600;
    }

    @Override
    protected int getFrameHeight() {
        return -1;
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        patternField = new InputTextField();
        patternField.setName(PATTERN_FIELD_NAME);
        // Enter in the pattern field goes through the same doOk check as the OK button, so a blank
        // pattern is still rejected.
        patternField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    doOk();
                }
            }
        });

        // Defaults for a fresh dialog: not excluded, case-sensitive, starts-with matching and
        // blue.
        excludeCheckBox = new JCheckBox(Messages.get("exclude.checkbox"));
        caseSensitiveCheckBox = new JCheckBox(Messages.get("case.sensitive.checkbox"), true);
        matchTypeCombo = new ValueComboBox<MatchOptions.MatchType>(MatchOptions.MatchType.values());
        matchTypeCombo.setSelectedValue(MatchOptions.MatchType.STARTS_WITH);
        colorComboBox = new ColorComboBox();
        colorComboBox.setName(COLOR_COMBO_NAME);
        colorComboBox.setAllowDefaultColor(false);
        colorComboBox.setSelectedColor(Color.BLUE);
        colorComboBox.setColorValueVisible(false);
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // Focus moves to the pattern field whenever the window is activated, so typing can
                // begin straight away.
                patternField.requestFocus();
            }
        });
    }

    @Override
    protected JComponent createCenterPanel() {
        // Three columns with the last one growing; wrap starts a new row after every third cell.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][][grow]"));

        panel.add(new JLabel(Messages.get("pattern.label")));
        panel.add(matchTypeCombo);
        HelpUtil.addWithHelp(patternField, "growx|", panel,
                Messages.get("flame.graph.pattern.description",
                        "If multiple patterns are matched, the color of the first pattern is used. When adding a pattern from the context menu, it is added at the top, so that the selected node is always colorized accordingly."));
        // Skips the first two cells of the row so both check boxes share one split cell under the
        // pattern column.
        panel.add(excludeCheckBox, "skip 2, split 2");
        panel.add(caseSensitiveCheckBox);
        panel.add(new JLabel(Messages.get("color.label")));
        // Lets the color combo span the remaining columns of its row.
        panel.add(colorComboBox, "spanx");

        return panel;
    }

    @Override
    protected void doOk() {
        // check if pattern is empty
        if (patternField.getText().trim().isEmpty()) {
            // A blank or whitespace-only pattern shows an alert and skips super.doOk, so the
            // dialog stays open.
            AppServices.getInstance().showMessage(this, Messages.get("no.empty.pattern.alert"), null, 2);
        }
        else {
            super.doOk();
        }
    }
}
