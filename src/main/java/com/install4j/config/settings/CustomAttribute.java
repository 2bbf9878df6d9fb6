/*
 * Holds one name/value pair that is stored in project XML as an "attribute" element and offered as
 * a name/value item. NamedElement handles the name and the element, and this class adds a value
 * child written after the base children and read back in that order. Setting the value records the
 * change before assigning it, and getValueText passes the value through resolvePath. Two
 * attributes are equal when their classes, names and values match.
 */
package com.install4j.config.settings;

import com.welneria.internal.gui.model.NameValueItem;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.NamedElement;

import org.jdom2.Element;

@XsdComplexType
public class CustomAttribute extends NamedElement implements NameValueItem {

    @XsdElementName
    @XsdDoc("Name/value pair written into the auto-update descriptor and queryable from the application via the auto-update API. → doc/concepts/autoUpdate.md")
    public static final String ELEMENT_NAME = "attribute";
    @XsdDoc("Value of the custom attribute. May contain compiler variables.")
    private static final String VALUE_KEY = "value";

    private String value;

    public CustomAttribute(ProjectFile projectFile) {
        super(projectFile, ELEMENT_NAME);
        // Starts as an empty string rather than null, so equals and the auto-update summary can
        // use the value directly.
        this.value = "";
    }

    @Override
    public String getValue() {
        return value;
    }

    public String getValueText(boolean toFullPath) {
        return resolvePath(value, toFullPath);
    }

    @Override
    public void setValue(String value) {
        // Recording before the assignment keeps the old value available; in reverse order both
        // sides of the change would be the new value.
        recordChange(VALUE_KEY, this.value, value);
        this.value = value;
    }

    @Override
    public String getName() {
        return getName(false);
    }

    @Override
    protected void writeChildren(Element parent) {
        // The base children are written first, then the value. readChildren follows the same
        // order.
        super.writeChildren(parent);
        writeString(parent, VALUE_KEY, value);
    }

    @Override
    protected void readChildren(Element parent) {
        super.readChildren(parent);
        // A missing value child keeps the current value, which is "" on a fresh instance.
        value = readString(parent, VALUE_KEY, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomAttribute that = (CustomAttribute) o;

        return getName().equals(that.getName()) && value.equals(that.value);
    }

}
