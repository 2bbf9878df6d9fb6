/*
 * Lets the user choose the preferred JVM type (default, client or server), stored as an option
 * string in the launcher configuration. loadSettings maps the stored string to a VmType with
 * parseVmType, and saveSettings writes the chosen constant's option back. The two directions
 * therefore match for the three known values. Subclasses can add HTML to the explanation through
 * getVmHint.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.util.DescriptionProvider;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class VmChoicePage extends AbstractConfigPage {
    private static final String PAGE_NAME = VmChoicePage.class.getName();
    /**
     * Stored strings for the client and server choices; both parseVmType and the enum constants
     * use them, which keeps load and save in step.
     */
    private static final String CLIENT_VALUE = "client";
    private static final String SERVER_VALUE = "server";

    private EnumRadioGroup<VmType> vmChooser;

    public VmChoicePage(ConfigEditor editor) {
        super(editor, PAGE_NAME);
        initPage();
    }

    @Override
    protected String getTitle() {
        return "Choose the preferred VM";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        String preferredVmOption = getConfig().getLauncherConfig().getPreferredVM();
        vmChooser.setSelectedValue(parseVmType(preferredVmOption));
    }

    private VmType parseVmType(String preferredVmOption) {
        VmType result;
        // Matches the stored string exactly: "server" gives SERVER, while "" or any other text,
        // such as "Server", falls through to DEFAULT.
        switch (preferredVmOption) {
            case CLIENT_VALUE:
                result = VmType.CLIENT;
                break;
            case SERVER_VALUE:
                result = VmType.SERVER;
                break;
            default:
                result = VmType.DEFAULT;
                break;
        }
        return result;
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        // DEFAULT's option is the empty string, so choosing it stores "", which parseVmType maps
        // back to DEFAULT.
        getConfig().getLauncherConfig().setPreferredVM(vmChooser.getSelectedValue().getOption());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        vmChooser = new EnumRadioGroup<>(VmType.values());
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        // getVmHint's text is inserted just before the closing tag of the second paragraph; the
        // base class returns an empty string.
        contentPanel.add(new MultilineLabel("Choose the preferred JVM for launching the application. " +
                "This is not an absolute guarantee that the selected JVM will actually be used and it does not cause an error " +
                "if the JVM is not available." +
                "<p>This setting only influences the choice of the VM type after a JRE has been selected according to the search sequence." + getVmHint() + "</p>"), "growx, wrap para");
        vmChooser.addTo(contentPanel);
        return contentPanel;
    }

    @com.welneria.internal.annotations.Html
    protected String getVmHint() {
        return "";
    }

    /**
     * Each constant carries its radio button label (returned by toString), the stored option
     * string, and an HTML description for DescriptionProvider; DEFAULT's description is null.
     */
    private static enum VmType implements DescriptionProvider {
        DEFAULT("Default VM", "", null),
        CLIENT("Client HotSpot VM", CLIENT_VALUE, "This is equivalent to using the <tt>-client</tt> option when invoking <tt>java</tt> from the command line"),
        SERVER("Server HotSpot VM", SERVER_VALUE, "This is equivalent to using the <tt>-server</tt> option when invoking <tt>java</tt> from the command line");

        private final String label;
        private final String option;
        @com.welneria.internal.annotations.Html
        private final String description;

        private VmType(String label, String option, @com.welneria.internal.annotations.Html String description) {
            this.label = label;
            this.option = option;
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        public String getOption() {
            return option;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
