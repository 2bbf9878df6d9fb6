/*
 * A JDK definition: its home directory, javadoc directory, version and a JRE-only flag. These are
 * read and written as attributes in readChildren and writeChildren, each after the superclass has
 * handled its own part. The no-argument constructor registers the item with the ConfigPaths
 * instance, while the three-argument one passes null and "0" to the superclass and sets the fields
 * directly. All three copy methods go through asJdkConfig.
 */
package com.install4j.config.editor;

import com.welneria.codeeditor.base.JdkDefinition;
import com.welneria.internal.util.CopyableItem;
import com.install4j.config.ConfigItem;
import com.install4j.config.ConfigPaths;

import org.jdom2.Element;

public class JdkConfig extends ConfigItem implements JdkDefinition, CopyableItem {

    public static final String TYPE_NAME = "jdk";
    private static final String JAVA_HOME_ATTR = "javaHome";
    private static final String JAVADOC_DIRECTORY_ATTR = "javadocDirectory";
    private static final String VERSION_ATTR = "version";
    private static final String JRE_ONLY_ATTR = "jreOnly";

    /**
     * Each default is both the initial field value and the default passed to the matching write
     * helper.
     */
    private static final String DEFAULT_JAVA_HOME = "";
    private static final String DEFAULT_JAVADOC_DIRECTORY = "";
    private static final String DEFAULT_VERSION = "";
    private static final boolean DEFAULT_JRE_ONLY = false;

    private String javaHomePath = DEFAULT_JAVA_HOME;
    private String javadocPath = DEFAULT_JAVADOC_DIRECTORY;
    private String jdkVersion = DEFAULT_VERSION;
    private boolean jreOnly = DEFAULT_JRE_ONLY;

    public JdkConfig() {
        super(ConfigPaths.getInstance(), TYPE_NAME);
    }

    /**
     * Fields are set directly rather than through the setters, so no property change events fire,
     * and jreOnly keeps its default of false.
     */
    public JdkConfig(String javaHomePath, String jdkVersion, String javadocPath) {
        super(null, TYPE_NAME, "0");
        this.javaHomePath = javaHomePath;
        this.jdkVersion = jdkVersion;
        this.javadocPath = javadocPath;
    }

    @Override
    public String getDisplayText() {
        // The display text is the item name read with false as its argument, not the Java home
        // path.
        return getName(false);
    }

    @Override
    public String getJavaHome() {
        return javaHomePath;
    }

    @Override
    public void setJavaHome(String javaHomePath) {
        firePropertyChange(JAVA_HOME_ATTR, this.javaHomePath, javaHomePath);
        this.javaHomePath = javaHomePath;
    }

    @Override
    public String getJavadocDirectory() {
        return javadocPath;
    }

    @Override
    public void setJavadocDirectory(String javadocPath) {
        firePropertyChange(JAVADOC_DIRECTORY_ATTR, this.javadocPath, javadocPath);
        this.javadocPath = javadocPath;
    }

    @Override
    public String getVersion() {
        return jdkVersion;
    }

    @Override
    public void setVersion(String jdkVersion) {
        firePropertyChange(VERSION_ATTR, this.jdkVersion, jdkVersion);
        this.jdkVersion = jdkVersion;
    }

    @Override
    public boolean isJreOnly() {
        return jreOnly;
    }

    @Override
    public void setJreOnly(boolean jreOnly) {
        firePropertyChange(JRE_ONLY_ATTR, this.jreOnly, jreOnly);
        this.jreOnly = jreOnly;
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        // Each read passes the current value as its fallback, so a missing attribute keeps what
        // the constructor set.
        javaHomePath = readString(element, JAVA_HOME_ATTR, javaHomePath);
        javadocPath = readString(element, JAVADOC_DIRECTORY_ATTR, javadocPath);
        jdkVersion = readString(element, VERSION_ATTR, jdkVersion);
        jreOnly = readBoolean(element, JRE_ONLY_ATTR, jreOnly);
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        writeString(element, JAVA_HOME_ATTR, javaHomePath, DEFAULT_JAVA_HOME);
        writeString(element, JAVADOC_DIRECTORY_ATTR, javadocPath, DEFAULT_JAVADOC_DIRECTORY);
        writeString(element, VERSION_ATTR, jdkVersion, DEFAULT_VERSION);
        writeBoolean(element, JRE_ONLY_ATTR, jreOnly, DEFAULT_JRE_ONLY);
    }

    /**
     * Calls super.copyConfigItem directly, so the createCopy override below does not recurse. All
     * three copy methods return a JdkConfig.
     */
    public JdkConfig asJdkConfig() {
        return (JdkConfig)super.copyConfigItem();
    }

    /**
     * Returns a JdkConfig built through asJdkConfig. The CopyableItem return type does not change
     * the runtime type.
     */
    @Override
    public CopyableItem createCopy() {
        return asJdkConfig();
    }

    @Override
    public JdkDefinition copyDefinition() {
        return asJdkConfig();
    }
}
