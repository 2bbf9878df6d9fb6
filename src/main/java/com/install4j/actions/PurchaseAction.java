/*
 * Web link action whose target is the application's shop address. The address goes to the parent
 * link action, and this constructor only sets the label, cart icon and tooltip.
 */
package com.install4j.actions;

import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.gui.UrlAction;
import com.install4j.GuiSupport;
import com.install4j.Install4JApplication;

import javax.swing.Action;

public class PurchaseAction extends UrlAction {

    private static final SvgIcon cartIcon = GuiSupport.loadIconHolder("cart.svg");

    public PurchaseAction() {
        super(Install4JApplication.SHOP_URL);
        setLocalizedName("Purchase install4j Online");
        cartIcon.bindTo(this);
        putValue(Action.SHORT_DESCRIPTION, "Opens a web browser with the online shop for install4j");
    }
}
