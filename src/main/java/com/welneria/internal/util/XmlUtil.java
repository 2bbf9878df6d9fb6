/*
 * Converts values to and from XML attribute strings on JDOM elements. Writers turn a value into
 * text with toXml and skip nulls. The write* forms also skip a value equal to its default; readers
 * fall back to that default when the attribute is absent, so the value reads back the same. The
 * readAttribute overloads pick a reader by the type of the default. Enums are matched against the
 * constants the default lists, by XML value, by legacy integer id or by the enum's own matcher.
 */
package com.welneria.internal.util;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.util.Objects;

/**
 * Reads and writes values as XML attributes. Enums implementing XMLEnum are stored by their XML
 * value; reading also accepts the legacy integer id and other forms the enum matches.
 */
public final class XmlUtil {
    private XmlUtil() {
    }

    public static Format createFormat() {
        return XmlFormats.createFormat();
    }

    public static void addElement(Element child, Element parent) {
        parent.addContent(child);
    }

    /**
     * Sets the attribute to the value's XML form; a null value sets nothing.
     */
    public static void setAttribute(Element element, String name, @Nullable Object value) {
        // A null leaves any attribute already on the element in place rather than removing it.
        if (value != null) {
            element.setAttribute(name, toXml(value));
        }
    }

    public static void addValue(Element element, String name, @Nullable Object value) {
        setAttribute(element, name, value);
    }

    /**
     * Writes the attribute only if the value differs from the default.
     */
    public static void writeAttribute(Element element, String name, @Nullable Object value, @Nullable Object defaultValue) {
        // Values are compared boxed. writeInt(e, "n", 0, 0) writes nothing, and writeBoolean(e,
        // "b", true, false) writes "true". A null value with a non-null default also writes
        // nothing, so it reads back as the default.
        if (!Objects.equals(value, defaultValue)) {
            setAttribute(element, name, value);
        }
    }

    public static void writeString(Element element, String name, @Nullable String value, @Nullable String defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    public static void writeBoolean(Element element, String name, boolean value, boolean defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    public static void writeInt(Element element, String name, int value, int defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    public static void writeEnum(Element element, String name, @Nullable XMLEnum value, @Nullable XMLEnum defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    public static String readString(Element element, String name, String defaultValue) {
        // Only a missing attribute gives the default; an empty attribute returns "".
        String value = element.getAttributeValue(name);
        return value != null ? value : defaultValue;
    }

    public static String readAttribute(Element element, String name, String defaultValue) {
        return readString(element, name, defaultValue);
    }

    /**
     * "true" in any case is true, any other stored value is false.
     */
    public static boolean readBoolean(Element element, String name, boolean defaultValue) {
        String value = element.getAttributeValue(name);
        // The value is trimmed first, so " TRUE " gives true, while "yes" or "1" give false.
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public static boolean readAttribute(Element element, String name, boolean defaultValue) {
        return readBoolean(element, name, defaultValue);
    }

    /**
     * A value that is not a number gives the default.
     */
    public static int readInt(Element element, String name, int defaultValue) {
        String value = element.getAttributeValue(name);
        if (value != null) {
            try {
                // " 42 " gives 42. "4.2", "" or "3000000000", which overflows int, throw
                // NumberFormatException and give the default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // default
            }
        }
        return defaultValue;
    }

    public static int readAttribute(Element element, String name, int defaultValue) {
        return readInt(element, name, defaultValue);
    }

    /**
     * The constant of the default's enum that the stored value stands for; the default if the
     * attribute is missing or matches no constant.
     */
    @SuppressWarnings("unchecked")
    public static <T extends XMLEnum> T readEnum(Element element, String name, T defaultValue) {
        String value = element.getAttributeValue(name);
        // With a null default there is no enum to search, so null is returned.
        if (value == null || defaultValue == null) {
            return defaultValue;
        }
        // Constants are tried in the order getXMLEnums returns them, and the first match wins.
        for (Enum constant : defaultValue.getXMLEnums()) {
            if (matches(constant, value)) {
                return (T) constant;
            }
        }
        return defaultValue;
    }

    /**
     * A color stored as "red,green,blue"; the default if missing or malformed.
     */
    public static Color readColor(Element element, String name, @Nullable Color defaultValue) {
        String value = element.getAttributeValue(name);
        try {
            // Every failure falls back to the default. A missing attribute fails on split with a
            // null value, "10,20" runs out of parts, and "300,0,0" is outside the 0 to 255 range
            // Color accepts. Extra parts, as in "1,2,3,4", are ignored.
            String[] parts = value.split(",");
            return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static <T extends XMLEnum> T readAttribute(Element element, String name, T defaultValue) {
        return readEnum(element, name, defaultValue);
    }

    private static boolean matches(Object constant, String value) {
        // A stored "2" matches a LegacyXmlIntIdEnum constant whose id is 2, even when its XML
        // value differs.
        return ((XMLEnum) constant).getXMLValue().equals(value)
                || (constant instanceof LegacyXmlIntIdEnum && String.valueOf(((LegacyXmlIntIdEnum) constant).getIntId()).equals(value))
                || (constant instanceof XMLValueMatcher && ((XMLValueMatcher) constant).matchesXml(value));
    }

    public static String toXml(Object value) {
        if (value instanceof Color color) {
            // Alpha is dropped, matching the three-part form that readColor parses.
            return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
        }
        // Other values use String.valueOf, so booleans and ints are written as "true" and "42".
        return value instanceof XMLEnum ? ((XMLEnum) value).getXMLValue() : String.valueOf(value);
    }
}
