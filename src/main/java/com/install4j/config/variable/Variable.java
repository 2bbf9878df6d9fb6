/*
 * Holds the base state of a named project variable: value, description, category, hidden flag and
 * separator conversion, each written to and read from its own XML attribute. Each setter fires a
 * property change event with the old and new values before it assigns the field. Name handling
 * comes from NamedElement, and the constructor sets the initial name unless a subclass turns that
 * off through shouldRegisterName. convertSeparators applies the chosen SeparatorConversion to a
 * string for a media platform.
 */
package com.install4j.config.variable;

import com.welneria.internal.gui.model.NameValueItem;
import com.welneria.internal.text.HtmlContent;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.NamedElement;
import com.install4j.runtime.installer.MediaPlatformType;

import org.jdom2.Element;

@XsdComplexType
public abstract class Variable extends NamedElement implements NameValueItem, VariableInfo {
    @XsdElementName
    @XsdDoc("A single named variable. As a compiler variable it is expanded with ${compiler:name} during the build; as an installer variable it backs ${installer:name} at runtime. → doc/concepts/variables.md")
    public static final String ELEMENT_NAME = "variable";
    @XsdDoc("Default value of the variable. May reference other variables.")
    private static final String VALUE_ATTRIBUTE = "value";
    @XsdDoc("Optional description shown in the install4j IDE and in the unattended-install help text.")
    private static final String DESCRIPTION_ATTRIBUTE = "description";
    @XsdDoc("Free-form grouping label shown in the install4j IDE.")
    private static final String CATEGORY_ATTRIBUTE = "category";
    @XsdDoc("When true, the variable is omitted from the unattended-install response file template.")
    private static final String HIDDEN_ATTRIBUTE = "hidden";
    @XsdDoc("Whether file/path separators in the value are translated, and for which platform.")
    private static final String SEPARATOR_CONVERSION_ATTRIBUTE = "separatorConversion";
    private static final String defaultName = "";
    private static final String defaultCategory = "";
    @HtmlContent
    private static final String defaultDescription = "";
    private static final boolean defaultHidden = false;
    private static final SeparatorConversion defaultSeparatorConversion = SeparatorConversion.NONE;

    /**
     * Initialized from defaultName, which is "", the same default writeChildren passes for this
     * attribute.
     */
    private String value = defaultName;
    private String category = defaultCategory;
    @HtmlContent
    private String description = "";
    private boolean hidden = defaultHidden;
    private SeparatorConversion separatorConversion = defaultSeparatorConversion;

    /**
     * shouldRegisterName is an overridable call made during construction, so an override runs
     * before the subclass's own fields are assigned. When it returns true, the variable starts
     * with the name "variable".
     */
    public Variable(ProjectFile config) {
        super(config, ELEMENT_NAME);
        if (shouldRegisterName()) {
            setName(ELEMENT_NAME);
        }
    }

    /**
     * PlatformVariable's read-only view returns false, so the constructor does not call setName on
     * it.
     */
    protected boolean shouldRegisterName() {
        return true;
    }

    /**
     * Not a stored field. The name comes from getName(false).
     */
    @Override
    public String getName() {
        return getName(false);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(@HtmlContent String description) {
        // The event is fired before the field changes, so it carries the previous description as
        // its old value.
        firePropertyChange(DESCRIPTION_ATTRIBUTE, this.description, description);
        this.description = description;
    }

    public SeparatorConversion getSeparatorConversion() {
        return separatorConversion;
    }

    public void setSeparatorConversion(SeparatorConversion separatorConversion) {
        firePropertyChange(SEPARATOR_CONVERSION_ATTRIBUTE, this.separatorConversion, separatorConversion);
        this.separatorConversion = separatorConversion;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * A primitive boolean is passed, so firePropertyChange gets the boxed values for the old and
     * new state.
     */
    public void setHidden(boolean hidden) {
        firePropertyChange(HIDDEN_ATTRIBUTE, this.hidden, hidden);
        this.hidden = hidden;
    }

    @Override
    public void setValue(String value) {
        firePropertyChange(VALUE_ATTRIBUTE, this.value, value);
        this.value = value;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        firePropertyChange(CATEGORY_ATTRIBUTE, this.category, category);
        this.category = category;
    }

    @Override
    protected void writeChildren(Element tag) {
        // The superclass writes its content first. Each attribute is then given its default, the
        // same default field initializers use, so a new variable and one written with defaults
        // read back the same.
        super.writeChildren(tag);
        writeAttribute(tag, VALUE_ATTRIBUTE, value, defaultName);
        writeAttribute(tag, DESCRIPTION_ATTRIBUTE, description, defaultDescription);
        writeAttribute(tag, CATEGORY_ATTRIBUTE, category, defaultCategory);
        writeAttribute(tag, HIDDEN_ATTRIBUTE, hidden, defaultHidden);
        writeAttribute(tag, SEPARATOR_CONVERSION_ATTRIBUTE, separatorConversion, defaultSeparatorConversion);
    }

    @Override
    protected void readChildren(Element tag) {
        super.readChildren(tag);
        // Each read falls back to the current field, not to the static default, so an attribute
        // missing from the tag keeps the value already in memory.
        value = readStringAttribute(tag, VALUE_ATTRIBUTE, value);
        description = readStringAttribute(tag, DESCRIPTION_ATTRIBUTE, description);
        category = readStringAttribute(tag, CATEGORY_ATTRIBUTE, category);
        hidden = readBooleanAttribute(tag, HIDDEN_ATTRIBUTE, hidden);
        // readEnumAttribute returns a general type, so the result is cast. The current conversion
        // is used when the attribute is absent.
        separatorConversion = (SeparatorConversion) readEnumAttribute(tag, SEPARATOR_CONVERSION_ATTRIBUTE, separatorConversion);
    }

    /**
     * Applies this variable's conversion. A null platform leaves TARGET_PLATFORM values unchanged,
     * while BUILD_PLATFORM still converts.
     */
    public String convertSeparators(String str, MediaPlatformType platform) {
        return separatorConversion.convert(str, platform);
    }
}
