/*
 * Enumerates the launcher types GUI, console, service and installer. Each type has a display name,
 * an XML value, a legacy integer id and two description texts, one per product. Three of the four
 * constants use one description for both products, while the service constant appends a different
 * help-link suffix to each. getSelectableModes offers only the first three, so the installer type
 * is never among the choices it returns.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.text.DisplayText;
import com.welneria.internal.util.LegacyXmlIntIdEnum;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum ExecutableMode implements LegacyXmlIntIdEnum, XMLEnum {
    /**
     * The ids 1, 2, 3 and 5 are not contiguous, so they cannot be replaced by ordinals.
     */
    GUI("GUI application", "gui", 1, "A GUI application behaves like <tt>javaw(.exe)</tt>. There is no terminal window associated with a GUI application. If stdout and stderr are not redirected, both streams are inaccessible for the user."),
    CONSOLE("Console application", "console", 2, "A console application behaves like <tt>java(.exe)</tt>. If a console application is opened from the Windows explorer, a new terminal window is opened. If stdout and stderr are not redirected, both streams are printed on the terminal window."),
    SERVICE("Service", "service", 3, "A service runs independently of logged-on users and can be run even if no user is logged on. A service cannot rely on the presence of a console, nor can it open windows.<br/><br/>", "For information on how to write a main class for a service and how services are installed or uninstalled, see the <a href=\"install4j.concepts.services\">help topic on services</a>.", "For information on how to write a main class for a service and how services are installed or uninstalled, see the <a href=\"exe4j.service\">help topic on services</a>."),
    @XsdDoc(value = "Not used for exe4j", product = "exe4j")
    INSTALLER("Installer", "installer", 5, null);

    /**
     * Builds a new array on each call and leaves out INSTALLER.
     */
    public static ExecutableMode[] getSelectableModes() {
        return new ExecutableMode[]{
                GUI,
                CONSOLE,
                SERVICE
        };
    }

    private final String xmlValue;
    private final int intId;
    private final String displayName;

    @DisplayText
    private final String exe4jDescription;

    @DisplayText
    private final String install4jDescription;

    /**
     * Both suffixes are empty, so both descriptions equal the given text.
     */
    ExecutableMode(String displayName, String xmlValue, int intId, @DisplayText String description) {
        this(displayName, xmlValue, intId, description, "", "");
    }

    /**
     * Note the parameter order: suffixForInstaller is appended to install4jDescription, and
     * suffixForExecutable to exe4jDescription. For SERVICE, both descriptions start with the
     * shared text and end with the help link from the matching suffix.
     */
    ExecutableMode(String displayName, String xmlValue, int intId, @DisplayText String description, @DisplayText String suffixForInstaller, @DisplayText String suffixForExecutable) {
        this.xmlValue = xmlValue;
        this.intId = intId;
        this.displayName = displayName;
        this.exe4jDescription = description + suffixForExecutable;
        this.install4jDescription = description + suffixForInstaller;
    }

    @Override
    public int getIntId() {
        return intId;
    }

    public String getExe4jDescription() {
        return exe4jDescription;
    }

    public String getInstall4jDescription() {
        return install4jDescription;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public ExecutableMode[] getAllValues() {
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAllValues();
    }
}
