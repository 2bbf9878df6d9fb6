/*
 * Gives configuration beans a bound-property core and a large set of attribute helpers that all
 * funnel into two paths: writes go through writeAttribute, which consults the global write mode,
 * and then setAttribute and XmlUtil; reads go straight to XmlUtil's typed readers. The many read
 * and write names are aliases of each other, so choosing one over another changes nothing. Copies
 * made with duplicate share all field values with the source but get a fresh
 * PropertyChangeSupport, so listener lists never leak between copies.
 */
package com.welneria.internal.util;

import org.jdom2.Element;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * Base of beans that are stored in XML elements and report their changes to property change
 * listeners.
 * <p>
 * Values are stored as attributes. The read helpers take (element, name, default) and return the
 * default if the attribute is missing; the write helpers take (element, name, value, default) and
 * leave out a value equal to its default unless defaults are written.
 * <p>
 * Subclasses override one of the hooks below. Each hook calls the next one by default, in the
 * order writeElement, writeXml, writeTo, writeToElement, writeExtras, write (reading likewise), so
 * that a caller using any of these names reaches the one that a subclass overrides.
 */
public abstract class XmlConfigBean implements Cloneable, Copyable, SelfTyped {
    /**
     * Static, so the setting covers every bean in the process at once and stays until it is set
     * again.
     */
    private static WriteMode writeMode = WriteMode.COMPACT;

    /**
     * Replaced on copies because Object.clone copies the reference, which would make a copy and
     * its source share one listener list.
     */
    private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * EXPANDED makes all beans write values equal to their defaults as well.
     */
    public static void setWriteMode(WriteMode mode) {
        writeMode = mode;
    }

    /**
     * Subclasses can override this to choose the mode per bean; isWriteDefaults, and through it
     * writeAttribute and writeText, follow the override.
     */
    protected WriteMode getWriteMode() {
        return writeMode;
    }

    protected boolean isWriteDefaults() {
        return getWriteMode() == WriteMode.EXPANDED;
    }

    /**
     * Each write hook just calls the next. An override is reached by callers of its own name and
     * of earlier names, but not by callers of a later name, and an override that does not call
     * super ends the chain there.
     */
    public void writeElement(Element element) {
        writeXml(element);
    }

    public void writeXml(Element element) {
        writeTo(element);
    }

    public void writeTo(Element element) {
        writeToElement(element);
    }

    public void writeToElement(Element element) {
        writeExtras(element);
    }

    protected void writeExtras(Element element) {
        write(element);
    }

    /**
     * The end of the chain; writes nothing unless overridden.
     */
    public void write(Element element) {
    }

    /**
     * Reading chains the same way as writing, ending at read.
     */
    public void readElement(Element element) {
        readXml(element);
    }

    public void readXml(Element element) {
        readFrom(element);
    }

    public void readFrom(Element element) {
        readFromElement(element);
    }

    public void readFromElement(Element element) {
        readExtras(element);
    }

    protected void readExtras(Element element) {
        read(element);
    }

    public void read(Element element) {
    }

    protected boolean hasName() {
        // Both return false unless a subclass overrides them.
        return false;
    }

    protected boolean hasLocation() {
        return false;
    }

    /**
     * Gives a bean copied through clone() its own, empty listener list, so listeners added to the
     * copy do not reach the original.
     */
    public void resetState() {
        // Only the listeners are replaced; all other fields keep the values the clone copied.
        changeSupport = new PropertyChangeSupport(this);
    }

    /**
     * A copy through clone() with its own, empty listener list.
     */
    @Override
    public Copyable duplicate() {
        try {
            // Object.clone copies fields shallowly, so mutable objects held in fields are shared
            // with the copy unless a subclass's clone copies them.
            XmlConfigBean copy = (XmlConfigBean) clone();
            copy.resetState();
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this is reached only if a subclass's clone
            // throws.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public SelfTyped getSelf() {
        return this;
    }

    /**
     * Registers the listener on this bean only; subclasses override addPropertyChangeListener to
     * register it on their parts as well.
     */
    public void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // addPropertyChangeListener(listener) and removePropertyChangeListener(listener) go
        // through addListener and removeListener, so overriding those two also changes these.
        addListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // Named listeners receive only events for that property name.
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Registers the listener on this bean only, also when a subclass extends
     * addPropertyChangeListener to nested beans.
     */
    public void addChangeListener(PropertyChangeListener listener) {
        // Registers directly on changeSupport, skipping any addListener or
        // addPropertyChangeListener override.
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removeChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void addChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removeChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Drops all listeners of this bean.
     */
    public void dispose() {
        // Same effect as resetState: the old PropertyChangeSupport and its listeners are dropped,
        // and nothing more is fired to them.
        changeSupport = new PropertyChangeSupport(this);
    }

    /**
     * Restores the defaults; beans with settings of their own override it.
     */
    public void reset() {
    }

    /**
     * Nothing is fired if both values are equal and not null.
     */
    protected void firePropertyChange(String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
        // PropertyChangeSupport does fire when both values are null; listeners named for
        // propertyName and unnamed listeners all receive the event.
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Called by setters before they assign the new value.
     */
    protected void recordChange(String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
        // Setters that call it before assigning let listeners read the old value from the bean
        // during the event.
        firePropertyChange(propertyName, oldValue, newValue);
    }

    // writing

    protected void setAttribute(Element element, String name, @Nullable Object value) {
        // Every write helper ends here; how null values and non-string types are stored is left to
        // XmlUtil.setAttribute.
        XmlUtil.setAttribute(element, name, value);
    }

    protected void setIntAttribute(Element element, String name, int value) {
        // The int is boxed to Integer and written without a default check, so it is written in
        // either mode.
        setAttribute(element, name, value);
    }

    protected void setStringAttribute(Element element, String name, @Nullable String value) {
        setAttribute(element, name, value);
    }

    protected void writeAttribute(Element element, String name, @Nullable Object value) {
        // The three-argument writers write the value whatever the write mode.
        setAttribute(element, name, value);
    }

    protected void writeAttribute(Element element, String name, @Nullable Object value, @Nullable Object defaultValue) {
        // Objects.equals counts two nulls as equal, so a null value with a null default is left
        // out unless defaults are written. Primitives arrive boxed, so writeInt(e, "n", 0, 0)
        // leaves "n" out in COMPACT mode and writes it in EXPANDED.
        if (isWriteDefaults() || !Objects.equals(value, defaultValue)) {
            setAttribute(element, name, value);
        }
    }

    protected void writeValue(Element element, String name, @Nullable Object value) {
        setAttribute(element, name, value);
    }

    protected void writeValue(Element element, String name, @Nullable Object value, @Nullable Object defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void setNonDefaultAttribute(Element element, String name, @Nullable Object value, @Nullable Object defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void setBooleanAttribute(Element element, String name, boolean value, boolean defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    /**
     * An overload of the writeElement hook that writes an attribute, not a child element, and
     * takes part in no hook chain.
     */
    protected void writeElement(Element element, String name, @Nullable Object value, @Nullable Object defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void writeString(Element element, String name, @Nullable String value) {
        setAttribute(element, name, value);
    }

    protected void writeString(Element element, String name, @Nullable String value, @Nullable String defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void writeRequiredString(Element element, String name, @Nullable String value) {
        // Writes through setAttribute in every mode, like the other three-argument writers.
        setAttribute(element, name, value);
    }

    protected void writeStringAttribute(Element element, String name, @Nullable String value, @Nullable String defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void writeBoolean(Element element, String name, boolean value, boolean defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void writeBooleanAttribute(Element element, String name, boolean value) {
        setAttribute(element, name, value);
    }

    protected void writeBooleanAttribute(Element element, String name, boolean value, boolean defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void writeInt(Element element, String name, int value, int defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void writeIntAttribute(Element element, String name, int value, int defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void writeEnum(Element element, String name, @Nullable XMLEnum value, @Nullable XMLEnum defaultValue) {
        // The default check compares the enum constants themselves, which for enums is identity,
        // not their XML values.
        writeAttribute(element, name, value, defaultValue);
    }

    protected void writeEnumAttribute(Element element, String name, @Nullable XMLEnum value, @Nullable XMLEnum defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    protected void writeEnumValue(Element element, String name, @Nullable XMLEnum value) {
        setAttribute(element, name, value);
    }

    /**
     * Paths are stored with '/' as the separator.
     */
    protected void writePath(Element element, String name, @Nullable String path, @Nullable String defaultPath) {
        // Both value and default are converted so a default given with the platform separator
        // still matches, e.g. on Windows a\b is written as a/b and equals a default of a\b.
        writeAttribute(element, name, path == null ? null : path.replace(File.separatorChar, '/'), defaultPath == null ? null : defaultPath.replace(File.separatorChar, '/'));
    }

    protected void writePathAttribute(Element element, String name, @Nullable String path, @Nullable String defaultPath) {
        writePath(element, name, path, defaultPath);
    }

    /**
     * A child element with the value as its text.
     */
    protected void writeText(Element parent, String childName, @Nullable String value, @Nullable String defaultValue) {
        // A null value writes nothing even in EXPANDED mode, and a non-null value with a null
        // default is always written.
        if (value != null && (isWriteDefaults() || !value.equals(defaultValue))) {
            writeChildString(parent, childName, value);
        }
    }

    protected void writeChildString(Element parent, String childName, @Nullable String value) {
        if (value != null) {
            // addContent appends, so calling this twice with the same name adds two children, of
            // which readText returns only the first.
            parent.addContent(new Element(childName).setText(value));
        }
    }

    /**
     * A child element with one "entry" element per string.
     */
    protected void writeStringList(Element parent, String childName, List<String> values) {
        // The list element is added even for an empty list, so an empty list still leaves a child
        // behind.
        Element listElement = new Element(childName);
        for (String value : values) {
            listElement.addContent(new Element("entry").setText(value));
        }
        parent.addContent(listElement);
    }

    /**
     * These all take the child first and the parent second and append the child as the parent's
     * last content; appendChild alone is static.
     */
    protected static void appendChild(Element child, Element parent) {
        parent.addContent(child);
    }

    protected void addChild(Element child, Element parent) {
        parent.addContent(child);
    }

    protected void addChildElement(Element child, Element parent) {
        parent.addContent(child);
    }

    protected void appendElement(Element child, Element parent) {
        parent.addContent(child);
    }

    protected void attachTo(Element child, Element parent) {
        parent.addContent(child);
    }

    // reading

    protected String readAttribute(Element element, String name, String defaultValue) {
        // Each read overload is chosen by the default's static type; a bare null default matches
        // several overloads and needs a cast to compile.
        return XmlUtil.readString(element, name, defaultValue);
    }

    protected boolean readAttribute(Element element, String name, boolean defaultValue) {
        return XmlUtil.readBoolean(element, name, defaultValue);
    }

    protected int readAttribute(Element element, String name, int defaultValue) {
        return XmlUtil.readInt(element, name, defaultValue);
    }

    protected Color readAttribute(Element element, String name, @Nullable Color defaultValue) {
        return XmlUtil.readColor(element, name, defaultValue);
    }

    /**
     * T is inferred from the default, so the returned constant has the default's type.
     */
    protected <T extends XMLEnum> T readAttribute(Element element, String name, T defaultValue) {
        return XmlUtil.readEnum(element, name, defaultValue);
    }

    protected String readString(Element element, String name, String defaultValue) {
        return XmlUtil.readString(element, name, defaultValue);
    }

    protected String readRawString(Element element, String name, String defaultValue) {
        return XmlUtil.readString(element, name, defaultValue);
    }

    protected String readStringAttribute(Element element, String name, String defaultValue) {
        return XmlUtil.readString(element, name, defaultValue);
    }

    protected String getStringAttribute(Element element, String name, String defaultValue) {
        return XmlUtil.readString(element, name, defaultValue);
    }

    protected boolean readBoolean(Element element, String name, boolean defaultValue) {
        return XmlUtil.readBoolean(element, name, defaultValue);
    }

    protected boolean readBooleanAttribute(Element element, String name, boolean defaultValue) {
        return XmlUtil.readBoolean(element, name, defaultValue);
    }

    protected boolean getBooleanAttribute(Element element, String name, boolean defaultValue) {
        return XmlUtil.readBoolean(element, name, defaultValue);
    }

    protected int readInt(Element element, String name, int defaultValue) {
        return XmlUtil.readInt(element, name, defaultValue);
    }

    protected int readIntAttribute(Element element, String name, int defaultValue) {
        return XmlUtil.readInt(element, name, defaultValue);
    }

    protected <T extends XMLEnum> T readEnum(Element element, String name, T defaultValue) {
        return XmlUtil.readEnum(element, name, defaultValue);
    }

    protected <T extends XMLEnum> T readEnumAttribute(Element element, String name, T defaultValue) {
        return XmlUtil.readEnum(element, name, defaultValue);
    }

    /**
     * A stored path with the platform's separator; a null output path such as /dev/null is kept
     * as it is.
     */
    protected String readPath(Element element, String name, String defaultPath) {
        // A missing attribute gives the default unchanged, without separator conversion; an empty
        // attribute comes back as empty text.
        String path = element.getAttributeValue(name);
        if (path == null) {
            return defaultPath;
        }
        // isNullOutputPath answers false here, so every stored path is converted unless a subclass
        // overrides it; e.g. on Windows out/app reads back as out\app.
        return isNullOutputPath(path) ? path : path.replace('/', File.separatorChar);
    }

    protected String readPathAttribute(Element element, String name, String defaultPath) {
        return readPath(element, name, defaultPath);
    }

    protected boolean isNullOutputPath(String path) {
        return false;
    }

    protected String readText(Element parent, String childName, String defaultValue) {
        Element child = parent.getChild(childName);
        // getChild returns the first child with the name, and its text comes back untrimmed; an
        // empty child gives an empty string, not the default.
        return child != null ? child.getText() : defaultValue;
    }

    protected String readChildString(Element parent, String childName, String defaultValue) {
        return readText(parent, childName, defaultValue);
    }
}
