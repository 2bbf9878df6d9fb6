/*
 * Dialog that presents a skill bundle for installation. A banner shows an icon beside the bundle's
 * description, the center holds an install panel built for this dialog and bundle, and the only
 * button is OK relabelled as Close. Closing goes through the panel, which can refuse it.
 */
package com.welneria.internal.skill;

import com.welneria.internal.AppServices;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.SvgIcon;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SkillInstallDialog extends BaseDialog {
	private static final int FRAME_WIDTH = 600;
	private static final int FRAME_HEIGHT = 450;

	private static final SvgIcon SKILL_ICON = Icons.loadBannerIcon("ai.svg");

	private SkillBundle skill;
	private SkillInstallPanel centerPanel;
	
	public SkillInstallDialog(Window parent, @org.jetbrains.annotations.NotNull SkillBundle skill) {
		super(parent);
		
		this.skill = skill;
		
		initDialog();
	}

	@Override
	protected String getTitleText() {
		return Messages.get("agent.skill.install.title", AppServices.getInstance().getApplicationName());
	}

	@Override
	protected JPanel createBannerPanel() {
		JPanel panel = new JPanel(new MigLayout("", "[]unrel[grow]", "[]"));
		
		panel.add(new JLabel(SKILL_ICON), "aligny top");
		panel.add(new MultilineLabel(skill.getDescription()), "growx, aligny top");

		return panel;
	}

	@Override
	protected JComponent createCenterPanel() {
		centerPanel = new SkillInstallPanel(this, skill);
		return centerPanel;
	}
	
	@Override
	protected void setupComponent() {
		super.setupComponent();
		// Cancel is hidden, so Close is the only button that leaves the dialog.
		getCancelButton().setVisible(false);
	}
	
	@Override
	protected JButton createOkButton() {
		return new JButton(Messages.get("close.action"));
	}
	
	@Override
	protected void doOk() {
		// The panel may veto closing the dialog
		if (centerPanel != null && !centerPanel.canClose()) {
			// Returning here skips the base OK handling; a panel that has not been created yet
			// does not block closing.
			return;
		}
		super.doOk();
	}

	@Override
	protected int getFrameWidth() {
		return FRAME_WIDTH;
	}

	@Override
	protected int getFrameHeight() {
		return FRAME_HEIGHT;
	}
}
