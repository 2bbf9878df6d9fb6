/*
 * A singleton settings store on top of ConfigStore. getInstance loads it once, from the template
 * on first use and from the user's file afterwards, and registers it as the ConfigStore instance.
 * readSettings and writeSettings map the fields to attributes of the config root element and leave
 * the rest to the base class, and the setters mark the store dirty. The JDK list is kept as the
 * raw jdks element until it is asked for. It is written back either as the parsed list or as a
 * clone of the raw element.
 */
package com.install4j.config;

import com.welneria.codeeditor.api.CodeModel;
import com.welneria.internal.license.LicenseSettings;
import com.welneria.internal.util.XmlUtil;
import com.install4j.config.editor.JdkConfig;
import com.install4j.config.settings.LicenseKeyValidator;
import com.install4j.dsl.annotations.ConfigStore;
import com.install4j.launcher.AbstractLauncher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jetbrains.annotations.Nullable;

/**
 * The program's own settings file. On first use it is created from config_template.xml in the
 * program's config directory and then kept in the user's config directory.
 */
public class ConfigPaths extends ConfigStore {
    public static final String CONFIG_DIR_NAME = "install4j";

    private static final String ROOT_ELEMENT_NAME = "config";
    private static final String MULTI_PLATFORM_ATTRIBUTE = "multiPlatform";
    private static final String MULTIPLE_TABS_NOTICE_SHOWN_ATTRIBUTE = "multipleTabsNoticeShown";
    private static final boolean DEFAULT_MULTI_PLATFORM = true;
    private static final boolean DEFAULT_MULTIPLE_TABS_NOTICE_SHOWN = true;
    private static final String JDKS_ELEMENT_NAME = "jdks";
    private static final String GUI_FEATURES_ATTRIBUTE = "guiFeatures";
    private static final String ICON_MODE_ATTRIBUTE = "iconMode";
    private static final String EDITOR_ICON_MODE_ATTRIBUTE = "editorIconMode";
    private static final String SHOW_IDS_ATTRIBUTE = "showIds";

    /**
     * These defaults match the ones passed to readSettings, so a missing attribute and a fresh
     * instance agree.
     */
    private boolean multiPlatform = DEFAULT_MULTI_PLATFORM;
    private boolean multipleTabsNoticeShown = DEFAULT_MULTIPLE_TABS_NOTICE_SHOWN;
    private boolean guiFeaturesEnabled = true;
    private boolean showIds;
    private String iconMode;
    private String editorIconMode;
    /**
     * The JDKs as read; they are made into JdkConfig objects on first use, since those need the
     * loaded instance.
     */
    private Element jdksElement;
    private List<JdkConfig> jdks;
    private final LicenseKeyValidator licenseValidator = new LicenseKeyValidator();

    /**
     * Loaded on the first call: from the settings file if it exists, otherwise from the template,
     * which is then saved as the settings file.
     */
    public static synchronized ConfigPaths getInstance() {
        if (ConfigStore.getInstance() == null) {
            ConfigPaths configPaths = new ConfigPaths();
            try {
                // Decided before load. A settings file that exists but fails to parse is not
                // replaced by the template; the error is thrown instead.
                boolean initialSetup = !configPaths.getConfigFile().exists();
                configPaths.load(initialSetup);
                if (initialSetup) {
                    configPaths.save();
                }
            } catch (IOException | JDOMException e) {
                // The exception is wrapped as unchecked. setInstance is not reached, so the next
                // call tries again from scratch.
                throw new UncheckedIOException(new IOException(e.getMessage(), e));
            }
            setInstance(configPaths);
        }
        // Relies on the registered ConfigStore instance being a ConfigPaths, which holds whenever
        // this method registered it.
        return (ConfigPaths) ConfigStore.getInstance();
    }

    public void saveConfig() throws IOException, JDOMException {
        save();
    }

    /**
     * Checks the keys entered in the license dialogs and tells the evaluation days left.
     */
    public LicenseKeyValidator getLicenseValidator() {
        return licenseValidator;
    }

    public boolean isMultiPlatform() {
        return multiPlatform;
    }

    public void setMultiPlatform(boolean multiPlatform) {
        this.multiPlatform = multiPlatform;
        // Marks the store as changed, for the base class's save handling.
        setDirty(true);
    }

    public boolean isMultipleTabsNoticeHidden() {
        // Inverted: the field records whether the notice is shown, default true, so hidden
        // defaults to false.
        return !multipleTabsNoticeShown;
    }

    public void setMultipleTabsNoticeShown(boolean shown) {
        multipleTabsNoticeShown = shown;
        setDirty(true);
    }

    public boolean isGuiFeaturesEnabled() {
        return guiFeaturesEnabled;
    }

    /**
     * How the main toolbar shows its buttons, or null for the default.
     */
    public String getIconMode() {
        return iconMode;
    }

    public String getEditorIconMode() {
        return editorIconMode;
    }

    /**
     * Whether lists show the ids of the items they refer to.
     */
    public boolean isShowIds() {
        return showIds;
    }

    /**
     * The JDKs configured for the code editor.
     */
    public static CodeModel<JdkConfig> getSearchSequenceModel() {
        // The lambda calls getInstance on each use, so it sees the current JDK list, including one
        // rebuilt after a reload.
        return () -> getInstance().getJdks();
    }

    /**
     * The JDK configured for the code editor under this name, or null.
     */
    @Nullable
    public JdkConfig getJdk(String name) {
        for (JdkConfig jdk : getJdks()) {
            // Names must match exactly via getName(false), and the first JDK with that name wins.
            if (jdk.getName(false).equals(name)) {
                return jdk;
            }
        }
        return null;
    }

    private List<JdkConfig> getJdks() {
        // Built once from jdksElement and then kept. An absent jdks element gives an empty list,
        // never null.
        if (jdks == null) {
            jdks = new ArrayList<>();
            if (jdksElement != null) {
                for (Element child : jdksElement.getChildren(JdkConfig.TYPE_NAME)) {
                    JdkConfig jdk = new JdkConfig();
                    jdk.read(child);
                    jdks.add(jdk);
                }
            }
        }
        return jdks;
    }

    @Override
    protected void writeSettings(Element e) {
        XmlUtil.writeBoolean(e, MULTI_PLATFORM_ATTRIBUTE, multiPlatform, DEFAULT_MULTI_PLATFORM);
        XmlUtil.writeBoolean(e, MULTIPLE_TABS_NOTICE_SHOWN_ATTRIBUTE, multipleTabsNoticeShown, DEFAULT_MULTIPLE_TABS_NOTICE_SHOWN);
        XmlUtil.writeBoolean(e, GUI_FEATURES_ATTRIBUTE, guiFeaturesEnabled, true);
        XmlUtil.writeBoolean(e, SHOW_IDS_ATTRIBUTE, showIds, false);
        XmlUtil.writeString(e, ICON_MODE_ATTRIBUTE, iconMode, null);
        XmlUtil.writeString(e, EDITOR_ICON_MODE_ATTRIBUTE, editorIconMode, null);
        // Once the list has been built, it is what gets saved, edits included. Otherwise the
        // element that was read is written back unchanged.
        if (jdks != null) {
            Element jdksElement = new Element(JDKS_ELEMENT_NAME);
            for (JdkConfig jdk : jdks) {
                jdk.write(jdksElement);
            }
            e.addContent(jdksElement);
        } else if (jdksElement != null) {
            // Cloned because a JDOM element can have only one parent, and jdksElement is still
            // attached to the document it was read from.
            e.addContent(jdksElement.clone());
        }
        super.writeSettings(e);
    }

    @Override
    protected void readSettings(Element e) {
        multiPlatform = XmlUtil.readBoolean(e, MULTI_PLATFORM_ATTRIBUTE, DEFAULT_MULTI_PLATFORM);
        multipleTabsNoticeShown = XmlUtil.readBoolean(e, MULTIPLE_TABS_NOTICE_SHOWN_ATTRIBUTE, DEFAULT_MULTIPLE_TABS_NOTICE_SHOWN);
        guiFeaturesEnabled = XmlUtil.readBoolean(e, GUI_FEATURES_ATTRIBUTE, true);
        showIds = XmlUtil.readBoolean(e, SHOW_IDS_ATTRIBUTE, false);
        iconMode = XmlUtil.readString(e, ICON_MODE_ATTRIBUTE, null);
        editorIconMode = XmlUtil.readString(e, EDITOR_ICON_MODE_ATTRIBUTE, null);
        jdksElement = e.getChild(JDKS_ELEMENT_NAME);
        // Dropping the parsed list makes the next getJdks build it from the newly read element.
        jdks = null;
        super.readSettings(e);
    }

    @Override
    protected String getRootElementName() {
        return ROOT_ELEMENT_NAME;
    }

    @Override
    protected String getVersion() {
        return AbstractLauncher.VERSION;
    }

    @Override
    protected AbstractLauncher getApplication() {
        return AbstractLauncher.getInstance();
    }

    @Override
    protected LicenseSettings createSettings() {
        // Returns a new LicenseSettings on every call.
        return new LicenseSettings();
    }

    @Override
    protected String getConfigDirectoryName() {
        return CONFIG_DIR_NAME;
    }
}
