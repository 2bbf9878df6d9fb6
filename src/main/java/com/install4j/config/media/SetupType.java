/*
 * Selects what the package manager's post-install and pre-uninstall phases do: nothing, the
 * default launcher integration, or custom installer applications. Each constant carries a display
 * name, an XML token (none, default or apps) and an optional HTML description. As with
 * MsiProductIdType, toString gives the display name and getXMLEnums exposes every constant in
 * declaration order.
 */
package com.install4j.config.media;

import com.welneria.internal.annotations.Nullable;
import com.welneria.internal.util.TextUtil;
import com.welneria.internal.util.Describable;
import com.welneria.internal.util.XMLEnum;
import com.install4j.gui.steps.installer.flow.ScreenFlowStep;

/**
 * Indicates the type of actions install4j should perform in the post-installation and pre-uninstallation phases of a distribution's package manager.
 */
public enum SetupType implements XMLEnum, Describable {
    /**
     * NONE is the only constant with a null description, so callers of getDescription must handle
     * null.
     */
    NONE("No additional actions", "none", null),
    DEFAULT("Default actions for installed launchers", "default", "Services will be installed for all service launchers and symlinks in <tt>/usr/local/bin</tt> will be created for other launchers. " +
                                                                  "For GUI launchers, menu integrations into the desktop environment will be performed."),
    /**
     * The description is concatenated once, when the enum is initialised, and embeds the display
     * form of ScreenFlowStep.TITLE. Loading SetupType therefore also loads ScreenFlowStep and
     * TextUtil.
     */
    INSTALLER_APPS("Run custom installer applications", "apps", "You can run a custom installer applications during the post-install and the pre-uninstall phases of the package manager. " +
                                                                "Custom installer applications are configured on the \"" + TextUtil.toDisplayString(ScreenFlowStep.TITLE) + "\" step." +
                                                                "<p>The uninstaller application should include an \"Uninstall files\" action to revert the changes of those " +
                                                                "actions in the installation application that perform an auto-uninstallation, like the \"Install a service\" action.</p>");


    private final String displayName;
    private final String xmlValue;
    @Nullable
    private final String description;

    private SetupType(String displayName, String xmlValue, @Nullable String description) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * A new array is returned on each call.
     */
    public SetupType[] getValues() {
        return SetupType.values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
