package com.install4j.actions;

import com.welneria.internal.gui.Actions;
import com.welneria.internal.gui.ApplicationFrame;
import com.welneria.internal.gui.BaseAction;
import com.install4j.config.settings.LicenseKeyDialogModel;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EnterLicenseKeyAction extends BaseAction {

    /**
     * Takes an ApplicationFrame rather than a ProjectContext, unlike most actions here.
     */
    private ApplicationFrame frame;

    public EnterLicenseKeyAction(ApplicationFrame frame) {
        super();
        this.frame = frame;
        setLocalizedName("Enter License Key");
        Actions.LICENSE_KEY.bindTo(this);
        putValue(Action.SHORT_DESCRIPTION, "Enter your license key for install4j");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LicenseKeyDialogModel licenseKeyDialogModel = new LicenseKeyDialogModel();
        // The ApplicationFrame is cast to Window as the dialog owner, so a non-Window frame throws
        // ClassCastException.
        licenseKeyDialogModel.show((Window) frame);
    }
}
