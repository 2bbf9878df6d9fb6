/*
 * Describes one text overlay on a splash image, with its pixel position, text, font size, color
 * and bold flag stored as attributes of an element whose name the caller chooses. write passes
 * each attribute together with a default equal to the field's starting value, and read looks for
 * the same element name under the parent that write appends to. Equality covers every field,
 * including the element name.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.Objects;

import org.jdom2.Element;

/**
 * Single text block overlaid onto the splash image, with its own position,
 * font size, color and weight.
 */
@XsdComplexType
public class SplashText extends ConfigSection {
    @XsdDoc("Pixel offset from the left edge of the splash bitmap.")
    public static final String X = "x";
    @XsdDoc("Pixel offset from the top of the splash bitmap.")
    public static final String Y = "y";
    public static final String TEXT = "text";
    public static final String FONT_SIZE = "fontSize";
    @XsdDoc("RGB color in \"r,g,b\" form (each component 0 to 255).")
    public static final String FONT_COLOR = "fontColor";
    public static final String BOLD = "bold";
    /**
     * These values match the field initializers and the literals in write, so changing one default
     * has to be done in all three places.
     */
    private static final int DEFAULT_X = 20;
    private static final int DEFAULT_Y = 0;
    private static final String DEFAULT_TEXT = "";
    private static final int DEFAULT_FONT_SIZE = 8;
    private static final String DEFAULT_FONT_COLOR = "0,0,0";
    private static final boolean DEFAULT_BOLD = false;
    /**
     * Lets several splash texts sit under one parent, each under its own element name.
     */
    private String elementName;
    private int x = 20;
    private int y = 0;
    private String text = "";
    private int fontSize = 8;
    /**
     * Kept as the string "r,g,b", for example "0,0,0" for black; it is not parsed or range-checked
     * here.
     */
    private String fontColor = "0,0,0";
    private boolean bold = false;

    public SplashText(ProjectFile projectFile, String elementName) {
        super(projectFile);
        this.elementName = elementName;
    }

    public boolean isBold() {
        return this.bold;
    }

    public void setBold(boolean bold) {
        this.firePropertyChange("bold", this.bold, bold);
        this.bold = bold;
    }

    public int getX() {
        return this.x;
    }

    public void setX(int x) {
        this.firePropertyChange("x", this.x, x);
        this.x = x;
    }

    public int getY() {
        return this.y;
    }

    public void setY(int y) {
        this.firePropertyChange("y", this.y, y);
        this.y = y;
    }

    /**
     * Text is the only property that can be resolved; the others are plain values.
     */
    public String getText(boolean resolve) {
        return this.resolvePath(this.text, resolve);
    }

    public void setText(String text) {
        this.firePropertyChange("text", this.text, text);
        this.text = text;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setFontSize(int fontSize) {
        this.firePropertyChange("fontSize", this.fontSize, fontSize);
        this.fontSize = fontSize;
    }

    public String getFontColor() {
        return this.fontColor;
    }

    public void setFontColor(String fontColor) {
        this.firePropertyChange("fontColor", this.fontColor, fontColor);
        this.fontColor = fontColor;
    }

    @Override
    public void write(Element parent) {
        Element element = new Element(this.elementName);
        this.setNonDefaultAttribute(element, "x", this.x, 20);
        this.setNonDefaultAttribute(element, "y", this.y, 0);
        this.setNonDefaultAttribute(element, "text", this.text, "");
        this.setNonDefaultAttribute(element, "fontSize", this.fontSize, 8);
        this.setNonDefaultAttribute(element, "fontColor", this.fontColor, "0,0,0");
        this.setNonDefaultAttribute(element, "bold", this.bold, false);
        this.appendElement(element, parent);
    }

    @Override
    public void read(Element parent) {
        // Both write and read take the parent; read finds its own child by name, and when there is
        // none every field keeps its current value.
        Element element = parent.getChild(this.elementName);
        if (element != null) {
            this.x = this.readIntAttribute(element, "x", this.x);
            this.y = this.readIntAttribute(element, "y", this.y);
            // The fallback is the current text when the attribute is absent and the empty string
            // when it is present.
            this.text = this.readAttribute(element, "text", element.getAttribute("text") == null ? this.text : "");
            this.fontSize = this.readIntAttribute(element, "fontSize", this.fontSize);
            this.fontColor = this.readAttribute(element, "fontColor", this.fontColor);
            this.bold = this.readBooleanAttribute(element, "bold", this.bold);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            SplashText splashText = (SplashText)other;
            // The primitive fields are compared first and the strings last; two overlays with the
            // same settings but different element names are not equal.
            if (this.x != splashText.x) {
                return false;
            } else if (this.y != splashText.y) {
                return false;
            } else if (this.fontSize != splashText.fontSize) {
                return false;
            } else if (this.bold != splashText.bold) {
                return false;
            } else if (!this.elementName.equals(splashText.elementName)) {
                return false;
            } else if (!this.text.equals(splashText.text)) {
                return false;
            } else {
                return this.fontColor.equals(splashText.fontColor);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares.
        return Objects.hash(this.elementName, this.x, this.y, this.text, this.fontSize, this.fontColor, this.bold);
    }
}
