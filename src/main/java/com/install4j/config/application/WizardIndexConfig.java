/*
 * Holds the settings of the wizard index sidebar (sizes, numbering, colours, background image and
 * anchor, initial key, and ordered step keys with their names) and persists them in a wizardIndex
 * element. Most defaults are read from a WizardIndex built with one empty step, and every setter
 * fires a property change before storing the new value. read keeps the current value for anything
 * missing and keeps the previous anchor when the stored one is unknown. It rebuilds the steps only
 * when a steps element exists, dropping entries with an empty key or name.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.install4j.api.beans.Anchor;
import com.install4j.api.context.WizardIndex;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.config.ProjectConfig;

import java.awt.Color;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

@XsdComplexType
public class WizardIndexConfig extends ConfigSection {
    /**
     * Used only to supply the default values in the constants below.
     */
    private static final WizardIndex DEFAULTS = new WizardIndex(new String[]{""});

    public static final boolean DEFAULT_PARTIALLY_DEFINED = DEFAULTS.isPartiallyDefined();
    public static final boolean DEFAULT_NUMBERED = DEFAULTS.isNumbered();
    public static final int DEFAULT_MIN_WIDTH = DEFAULTS.getMinWidth();
    public static final int DEFAULT_MAX_WIDTH = DEFAULTS.getMaxWidth();
    public static final Anchor DEFAULT_BACKGROUND_IMAGE_ANCHOR = DEFAULTS.getBackgroundImageAnchor();
    public static final String DEFAULT_BACKGROUND_IMAGE = "";
    public static final Color DEFAULT_BACKGROUND = null;
    public static final Color DEFAULT_FOREGROUND = null;
    public static final String DEFAULT_INITIAL_KEY = "";
    @XsdDoc("Display name of the wizard index step shown in the sidebar.")
    public static final String NAME_ATTRIBUTE = "name";

    /**
     * The LinkedHashMap keeps steps in insertion order, which is also the order writeSteps emits
     * them in.
     */
    private LinkedHashMap<String, String> steps;
    private boolean partiallyDefined;
    private int maxWidth;
    private int minWidth;
    private boolean numbered;
    private Color background;
    private Color foreground;
    private String backgroundImage;
    private Anchor backgroundImageAnchor;
    private String initialKey;

    public WizardIndexConfig(ProjectFile projectFileConfig) {
        super(projectFileConfig);

        // createSteps returns a new empty LinkedHashMap, and it is public, so other code can build
        // a map of the same kind.
        steps = createSteps();
        partiallyDefined = DEFAULT_PARTIALLY_DEFINED;
        maxWidth = DEFAULT_MAX_WIDTH;
        minWidth = DEFAULT_MIN_WIDTH;
        numbered = DEFAULT_NUMBERED;
        background = DEFAULT_BACKGROUND;
        foreground = DEFAULT_FOREGROUND;
        backgroundImage = DEFAULT_BACKGROUND_IMAGE;
        backgroundImageAnchor = DEFAULT_BACKGROUND_IMAGE_ANCHOR;
        initialKey = DEFAULT_INITIAL_KEY;
    }

    public boolean isPartiallyDefined() {
        return partiallyDefined;
    }

    public void setPartiallyDefined(boolean partiallyDefined) {
        firePropertyChange("partiallyDefined", this.partiallyDefined, partiallyDefined);
        this.partiallyDefined = partiallyDefined;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        firePropertyChange("maxWidth", this.maxWidth, maxWidth);
        this.maxWidth = maxWidth;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        firePropertyChange("minWidth", this.minWidth, minWidth);
        this.minWidth = minWidth;
    }

    public boolean isNumbered() {
        return numbered;
    }

    public void setNumbered(boolean numbered) {
        firePropertyChange("numbered", this.numbered, numbered);
        this.numbered = numbered;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        firePropertyChange("background", this.background, background);
        this.background = background;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        firePropertyChange("foreground", this.foreground, foreground);
        this.foreground = foreground;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        firePropertyChange("backgroundImage", this.backgroundImage, backgroundImage);
        this.backgroundImage = backgroundImage;
    }

    public Anchor getBackgroundImageAnchor() {
        return backgroundImageAnchor;
    }

    public void setBackgroundImageAnchor(Anchor backgroundImageAnchor) {
        firePropertyChange("backgroundImageAnchor", this.backgroundImageAnchor, backgroundImageAnchor);
        this.backgroundImageAnchor = backgroundImageAnchor;
    }

    public String getInitialKey() {
        return initialKey;
    }

    public void setInitialKey(String initialKey) {
        firePropertyChange("initialKey", this.initialKey, initialKey);
        this.initialKey = initialKey;
    }

    @NotNull
    public LinkedHashMap<String, String> createSteps() {
        return new LinkedHashMap<>();
    }

    public LinkedHashMap<String, String> getSteps() {
        return steps;
    }

    public void setSteps(LinkedHashMap<String, String> steps) {
        // Stores the given map itself rather than a copy; because getSteps returns the live map,
        // editing it directly fires no change event.
        firePropertyChange("steps", this.steps, steps);
        this.steps = steps;
    }

    @Override
    public void write(Element parent) {
        // Writes the current background image, while writeWizardIndex lets a caller pass a
        // different path without changing the field.
        writeWizardIndex(parent, backgroundImage);
    }

    public void writeWizardIndex(Element parent, String backgroundImage) {
        Element wizardIndexElement = new Element("wizardIndex");

        // Each attribute is written together with its default constant; the background image goes
        // through writePathAttribute instead.
        writeAttribute(wizardIndexElement, "partiallyDefined", partiallyDefined, DEFAULT_PARTIALLY_DEFINED);
        writeAttribute(wizardIndexElement, "maxWidth", maxWidth, DEFAULT_MAX_WIDTH);
        writeAttribute(wizardIndexElement, "minWidth", minWidth, DEFAULT_MIN_WIDTH);
        writeAttribute(wizardIndexElement, "numbered", numbered, DEFAULT_NUMBERED);
        writeAttribute(wizardIndexElement, "background", background, DEFAULT_BACKGROUND);
        writeAttribute(wizardIndexElement, "foreground", foreground, DEFAULT_FOREGROUND);
        writePathAttribute(wizardIndexElement, "backgroundImage", backgroundImage, DEFAULT_BACKGROUND_IMAGE);
        // The anchor is written as the result of getValue() and compared with the default anchor's
        // getValue().
        writeAttribute(wizardIndexElement, "backgroundImageAnchor", backgroundImageAnchor.getValue(), DEFAULT_BACKGROUND_IMAGE_ANCHOR.getValue());
        writeAttribute(wizardIndexElement, "initialKey", initialKey, DEFAULT_INITIAL_KEY);

        writeSteps(wizardIndexElement);

        addChild(wizardIndexElement, parent);
    }

    private void writeSteps(Element parent) {
        // The steps element is built and added even when there are no steps.
        Element stepsElement = new Element("steps");
        for (Map.Entry<String, String> entry : steps.entrySet()) {
            Element stepElement = new Element("step");
            // Each map entry becomes one step element with key and name attributes, in map order.
            setAttribute(stepElement, "key", entry.getKey());
            setAttribute(stepElement, NAME_ATTRIBUTE, entry.getValue());
            stepsElement.addContent(stepElement);
        }
        addChild(stepsElement, parent);
    }

    @Override
    public void read(Element parent) {
        Element wizardIndexElement = parent.getChild("wizardIndex");
        // Without a wizardIndex element nothing changes, including the steps.
        if (wizardIndexElement == null) {
            return;
        }

        // Each field's current value serves as the fallback, so a missing attribute keeps the
        // default or an earlier value.
        partiallyDefined = readAttribute(wizardIndexElement, "partiallyDefined", partiallyDefined);
        maxWidth = readAttribute(wizardIndexElement, "maxWidth", maxWidth);
        minWidth = readAttribute(wizardIndexElement, "minWidth", minWidth);
        numbered = readAttribute(wizardIndexElement, "numbered", numbered);
        background = readAttribute(wizardIndexElement, "background", background);
        foreground = readAttribute(wizardIndexElement, "foreground", foreground);
        backgroundImage = readPathAttribute(wizardIndexElement, "backgroundImage", backgroundImage);

        // An unrecognised anchor value makes getByValue return null, which is ignored, so the
        // current anchor stays.
        Anchor anchor = Anchor.getByValue(readAttribute(wizardIndexElement, "backgroundImageAnchor", backgroundImageAnchor.getValue()));
        if (anchor != null) {
            backgroundImageAnchor = anchor;
        }
        initialKey = readStringAttribute(wizardIndexElement, "initialKey", initialKey);

        readSteps(wizardIndexElement);
    }

    private void readSteps(Element wizardIndexElement) {
        Element stepsElement = wizardIndexElement.getChild("steps");
        if (stepsElement == null) {
            return;
        }
        // Cleared only once a steps element exists; a file without one keeps the current steps.
        steps.clear();
        for (Element stepElement : stepsElement.getChildren("step")) {
            String key = readStringAttribute(stepElement, "key", "");
            String name = readStringAttribute(stepElement, NAME_ATTRIBUTE, "");
            // Entries with an empty key or name are skipped, and a repeated key overwrites the
            // earlier name but keeps its first position in the map.
            if (!key.isEmpty() && !name.isEmpty()) {
                steps.put(key, name);
            }
        }
    }

    public boolean makeBackgroundImageRelative(File oldFileDir, File newFileDir) {
        // Rewrites the path for a move from the old directory to the new one; only an actual
        // change goes through setBackgroundImage, firing an event and returning true.
        String newVal = ProjectConfig.resolveReference(backgroundImage, oldFileDir, newFileDir);
        if (!newVal.equals(backgroundImage)) {
            setBackgroundImage(newVal);
            return true;
        }
        return false;
    }
}
