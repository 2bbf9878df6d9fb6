/*
 * Holds the look-and-feel settings for the installer GUI: type, dark mode strategy, light and dark
 * theme, names for custom themes, a handler class name and a UI scaling percentage. Each setter
 * fires a property change with the old and new value before storing. writeTo puts all settings as
 * attributes of one laf child element. readFrom reads them back from that child and leaves every
 * field as it was when the child is absent. hasValidConfiguration checks that each chosen custom
 * option has its name, and printSummary turns the settings into report table rows.
 */
package com.install4j.config;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.report.TableWriter;
import com.install4j.runtime.installer.config.laf.DarkModeStrategy;
import com.install4j.runtime.installer.config.laf.FlatLafDarkTheme;
import com.install4j.runtime.installer.config.laf.FlatLafLightTheme;
import com.install4j.runtime.installer.config.laf.LookAndFeelType;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public class LookAndFeelConfig extends ConfigSection {

    private static final @XsdElementName @XsdDoc("Look and feel of the installer GUI: theme selection, dark mode strategy, UI scaling. \u2192 doc/concepts/lookAndFeel.md") String LAF_ELEMENT_NAME = "laf";

    private static final @XsdDoc("Selects the look and feel family. `crossPlatform` uses FlatLaf themes; `native` uses the platform default; `custom` uses a user-supplied handler class.") String TYPE_ATTRIBUTE = "type";
    private static final @XsdDoc("How the installer decides between light and dark theme at runtime.") String DARK_MODE_STRATEGY_ATTRIBUTE = "darkModeStrategy";
    private static final @XsdDoc("Selected light theme. Use `custom` together with customLightThemeName to load an IntelliJ .theme.json file.") String LIGHT_THEME_ATTRIBUTE = "lightTheme";
    private static final @XsdDoc("Selected dark theme. Use `custom` together with customDarkThemeName to load an IntelliJ .theme.json file.") String DARK_THEME_ATTRIBUTE = "darkTheme";
    private static final @XsdDoc("Resource name of an IntelliJ .theme.json shipped with the installer; used when lightTheme=\"custom\".") String CUSTOM_LIGHT_THEME_NAME_ATTRIBUTE = "customLightThemeName";
    private static final @XsdDoc("Resource name of an IntelliJ .theme.json shipped with the installer; used when darkTheme=\"custom\".") String CUSTOM_DARK_THEME_NAME_ATTRIBUTE = "customDarkThemeName";
    private static final @XsdDoc("Fully qualified class name implementing LookAndFeelHandler; used when type=\"custom\". \u2192 doc/api/") String LOOK_AND_FEEL_HANDLER_CLASS_NAME_ATTRIBUTE = "lookAndFeelHandlerClassName";

    private static final @XsdDoc("UI scaling percentage applied to the installer GUI. May contain compiler variables; numeric value, '100' means no scaling.") String UI_SCALING_PERCENTAGE_ATTRIBUTE = "uiScalingPercentage";

    /**
     * Starting values for the fields below; each is also passed with its field to writeAttribute
     * in writeTo.
     */
    private static final LookAndFeelType DEFAULT_LOOK_AND_FEEL_TYPE = LookAndFeelType.CROSS_PLATFORM;
    private static final DarkModeStrategy DEFAULT_DARK_MODE_STRATEGY = DarkModeStrategy.AUTO_DETECT;
    private static final FlatLafLightTheme DEFAULT_LIGHT_THEME = FlatLafLightTheme.LIGHT_INTELLIJ;
    private static final FlatLafDarkTheme DEFAULT_DARK_THEME = FlatLafDarkTheme.DARCULA;
    private static final String DEFAULT_CUSTOM_LIGHT_THEME_NAME = "";
    private static final String DEFAULT_CUSTOM_DARK_THEME_NAME = "";
    private static final String DEFAULT_LOOK_AND_FEEL_HANDLER_CLASS_NAME = "";
    private static final String DEFAULT_UI_SCALING_PERCENTAGE = "100";

    /**
     * Each field starts at its default, so an instance that never reads a laf element reports and
     * writes the defaults.
     */
    private LookAndFeelType lookAndFeelType = DEFAULT_LOOK_AND_FEEL_TYPE;
    private DarkModeStrategy darkModeStrategy = DEFAULT_DARK_MODE_STRATEGY;
    private FlatLafLightTheme lightTheme = DEFAULT_LIGHT_THEME;
    private FlatLafDarkTheme darkTheme = DEFAULT_DARK_THEME;
    private String customLightThemeName = DEFAULT_CUSTOM_LIGHT_THEME_NAME;
    private String customDarkThemeName = DEFAULT_CUSTOM_DARK_THEME_NAME;
    private String lookAndFeelHandlerClassName = DEFAULT_LOOK_AND_FEEL_HANDLER_CLASS_NAME;
    /**
     * Kept as a string so unresolved variables can be stored.
     */
    private String uiScalingPercentage = DEFAULT_UI_SCALING_PERCENTAGE;

    public LookAndFeelConfig(ProjectFile installerConfig) {
        super(installerConfig);
    }

    public LookAndFeelType getLookAndFeelType() {
        return lookAndFeelType;
    }

    public void setLookAndFeelType(LookAndFeelType lookAndFeelType) {
        // As in every setter here, listeners are notified while the field still holds the old
        // value.
        this.firePropertyChange(TYPE_ATTRIBUTE, this.lookAndFeelType, lookAndFeelType);
        this.lookAndFeelType = lookAndFeelType;
    }

    public DarkModeStrategy getDarkModeStrategy() {
        return darkModeStrategy;
    }

    public void setDarkModeStrategy(DarkModeStrategy darkModeStrategy) {
        this.firePropertyChange(DARK_MODE_STRATEGY_ATTRIBUTE, this.darkModeStrategy, darkModeStrategy);
        this.darkModeStrategy = darkModeStrategy;
    }

    public FlatLafLightTheme getLightTheme() {
        return lightTheme;
    }

    public void setLightTheme(FlatLafLightTheme lightTheme) {
        this.firePropertyChange(LIGHT_THEME_ATTRIBUTE, this.lightTheme, lightTheme);
        this.lightTheme = lightTheme;
    }

    public FlatLafDarkTheme getDarkTheme() {
        return darkTheme;
    }

    public void setDarkTheme(FlatLafDarkTheme darkTheme) {
        this.firePropertyChange(DARK_THEME_ATTRIBUTE, this.darkTheme, darkTheme);
        this.darkTheme = darkTheme;
    }

    public String getCustomLightThemeName() {
        return customLightThemeName;
    }

    public void setCustomLightThemeName(String customLightThemeName) {
        this.firePropertyChange(CUSTOM_LIGHT_THEME_NAME_ATTRIBUTE, this.customLightThemeName, customLightThemeName);
        this.customLightThemeName = customLightThemeName;
    }

    public String getCustomDarkThemeName() {
        return customDarkThemeName;
    }

    public void setCustomDarkThemeName(String customDarkThemeName) {
        this.firePropertyChange(CUSTOM_DARK_THEME_NAME_ATTRIBUTE, this.customDarkThemeName, customDarkThemeName);
        this.customDarkThemeName = customDarkThemeName;
    }

    /**
     * The stored value may contain compiler variables. The flag decides whether resolvePath
     * resolves them before returning.
     */
    public String getUiScalingPercentage(boolean resolveVariables) {
        return this.resolvePath(uiScalingPercentage, resolveVariables);
    }

    public void setUiScalingPercentage(String uiScalingPercentage) {
        // Stores the raw text; variables are resolved only in the getter.
        this.firePropertyChange(UI_SCALING_PERCENTAGE_ATTRIBUTE, this.uiScalingPercentage, uiScalingPercentage);
        this.uiScalingPercentage = uiScalingPercentage;
    }

    public String getLookAndFeelHandlerClassName() {
        return lookAndFeelHandlerClassName;
    }

    public void setLookAndFeelHandlerClassName(String lookAndFeelHandlerClassName) {
        this.firePropertyChange(LOOK_AND_FEEL_HANDLER_CLASS_NAME_ATTRIBUTE, this.lookAndFeelHandlerClassName, lookAndFeelHandlerClassName);
        this.lookAndFeelHandlerClassName = lookAndFeelHandlerClassName;
    }

    public boolean hasValidConfiguration() {
        // Returns false at the first broken rule. isBlank treats whitespace-only names as missing,
        // so a custom light theme named by two spaces fails. The custom theme checks apply
        // whatever the type and dark mode strategy, even when that theme would not be used.
        if (lightTheme.isCustom() && customLightThemeName.isBlank()) {
            return false;
        }
        if (darkTheme.isCustom() && customDarkThemeName.isBlank()) {
            return false;
        }
        // A custom type needs a handler class name; other types leave that field unchecked.
        if (lookAndFeelType == LookAndFeelType.CUSTOM && lookAndFeelHandlerClassName.isBlank()) {
            return false;
        }
        // Only blank text is rejected here; the value is not parsed as a number.
        if (uiScalingPercentage.isBlank()) {
            return false;
        }
        return true;
    }

    @Override
    public void writeTo(Element element) {
        // Builds a fresh laf element and appends it to the given parent rather than writing
        // attributes onto the parent itself.
        Element lafElement = new Element(LAF_ELEMENT_NAME);
        this.writeAttribute(lafElement, TYPE_ATTRIBUTE, lookAndFeelType, DEFAULT_LOOK_AND_FEEL_TYPE);
        this.writeAttribute(lafElement, DARK_MODE_STRATEGY_ATTRIBUTE, darkModeStrategy, DEFAULT_DARK_MODE_STRATEGY);
        this.writeAttribute(lafElement, LIGHT_THEME_ATTRIBUTE, lightTheme, DEFAULT_LIGHT_THEME);
        this.writeAttribute(lafElement, DARK_THEME_ATTRIBUTE, darkTheme, DEFAULT_DARK_THEME);
        this.writeAttribute(lafElement, CUSTOM_LIGHT_THEME_NAME_ATTRIBUTE, customLightThemeName, DEFAULT_CUSTOM_LIGHT_THEME_NAME);
        this.writeAttribute(lafElement, CUSTOM_DARK_THEME_NAME_ATTRIBUTE, customDarkThemeName, DEFAULT_CUSTOM_DARK_THEME_NAME);
        this.writeAttribute(lafElement, LOOK_AND_FEEL_HANDLER_CLASS_NAME_ATTRIBUTE, lookAndFeelHandlerClassName, DEFAULT_LOOK_AND_FEEL_HANDLER_CLASS_NAME);
        this.writeAttribute(lafElement, UI_SCALING_PERCENTAGE_ATTRIBUTE, uiScalingPercentage, DEFAULT_UI_SCALING_PERCENTAGE);
        this.appendElement(lafElement, element);
    }

    @Override
    public void readFrom(Element installerElement) {
        Element lafElement = installerElement.getChild(LAF_ELEMENT_NAME);
        // Without a laf child the method returns before touching any field, so values set earlier
        // on this object survive rather than being reset to defaults.
        if (lafElement == null) {
            return;
        }
        // Each read passes the field's current value as the fallback for a missing attribute, so
        // absent attributes keep what the object held before.
        lookAndFeelType = this.readEnumAttribute(lafElement, TYPE_ATTRIBUTE, lookAndFeelType);
        darkModeStrategy = this.readEnumAttribute(lafElement, DARK_MODE_STRATEGY_ATTRIBUTE, darkModeStrategy);
        lightTheme = this.readEnumAttribute(lafElement, LIGHT_THEME_ATTRIBUTE, lightTheme);
        darkTheme = this.readEnumAttribute(lafElement, DARK_THEME_ATTRIBUTE, darkTheme);
        // Plain strings use readAttribute, while the four enum-valued settings above use
        // readEnumAttribute.
        customLightThemeName = this.readAttribute(lafElement, CUSTOM_LIGHT_THEME_NAME_ATTRIBUTE, customLightThemeName);
        customDarkThemeName = this.readAttribute(lafElement, CUSTOM_DARK_THEME_NAME_ATTRIBUTE, customDarkThemeName);
        lookAndFeelHandlerClassName = this.readAttribute(lafElement, LOOK_AND_FEEL_HANDLER_CLASS_NAME_ATTRIBUTE, lookAndFeelHandlerClassName);
        uiScalingPercentage = this.readAttribute(lafElement, UI_SCALING_PERCENTAGE_ATTRIBUTE, uiScalingPercentage);
    }

    public void printSummary(PrintWriter w) {
        // Starts from an empty row list, so the table holds only this section's rows.
        this.printSummary(w, new ArrayList<>());
    }

    /**
     * Appends to the caller's list and then writes the whole list, so rows already in it come
     * first in the same table.
     */
    public void printSummary(PrintWriter w, List<String[]> rows) {
        rows.add(new String[]{"Look and Feel", lookAndFeelType.toString()});
        // Only the cross-platform and custom types add rows beyond the type row; any other type
        // prints just that one row.
        switch (lookAndFeelType) {
            case CROSS_PLATFORM:
                rows.add(new String[]{"Dark mode strategy", darkModeStrategy.toString()});
                // ALWAYS_DARK hides the light theme rows and ALWAYS_LIGHT hides the dark ones; any
                // other strategy shows both. For ALWAYS_LIGHT with a non-custom light theme the
                // rows are Look and Feel, Dark mode strategy, Light theme and UI scaling, the last
                // reading 100% by default.
                if (darkModeStrategy != DarkModeStrategy.ALWAYS_DARK) {
                    rows.add(new String[]{"Light theme", lightTheme.toString()});
                    if (lightTheme.isCustom()) {
                        rows.add(new String[]{"Custom IntelliJ light theme", customLightThemeName});
                    }
                }
                if (darkModeStrategy != DarkModeStrategy.ALWAYS_LIGHT) {
                    rows.add(new String[]{"Dark theme", darkTheme.toString()});
                    if (darkTheme.isCustom()) {
                        rows.add(new String[]{"Custom IntelliJ dark theme", customDarkThemeName});
                    }
                }
                // Prints the stored text with a percent sign, so variables appear unresolved.
                rows.add(new String[]{"UI scaling", uiScalingPercentage + "%"});
                break;
            case CUSTOM:
                rows.add(new String[]{"Look and feel handler class name", lookAndFeelHandlerClassName});
                break;
            default:
                break;
        }
        // Nothing is written before this call; all rows gathered above go out as one table.
        TableWriter.writeTable(w, rows);
    }
}
