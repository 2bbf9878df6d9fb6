/*
 * Holds a launcher's splash screen settings and writes them as a splashScreen element with a
 * nested text element. The settings are visibility, size, bitmap path, a text overlay flag and two
 * positioned text lines. Setters fire a property change before storing, and the listener methods
 * cover this section and both text lines. Subclasses provide the version text for the default
 * version line, and a text line is written only when it differs from a freshly built default.
 * getCachedBitmapName derives a name for the bitmap from its checksum.
 */
package com.install4j.dsl.annotations;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementAs;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.b.b.classpath.SplashText;

import java.beans.PropertyChangeListener;
import java.io.File;

import org.jdom2.Element;

@XsdComplexType(forceConcrete = true)
public abstract class SplashScreenConfig extends ConfigSection {
    public static final String SHOW = "show";
    @XsdDoc(value = "Splash bitmap width in pixels; 0 means use the bitmap's intrinsic size.", product = "exe4j")
    public static final String WIDTH = "width";
    @XsdDoc(value = "Splash bitmap height in pixels; 0 means use the bitmap's intrinsic size.", product = "exe4j")
    public static final String HEIGHT = "height";
    public static final String BITMAP_FILE = "bitmapFile";
    @XsdDoc(value = "When true, the configured text is rendered as an overlay on the bitmap at runtime.", product = "exe4j")
    public static final String TEXT_OVERLAY = "textOverlay";

    @XsdElementName
    @XsdDoc(value = "→ doc/wizard.md (Splash screen)", product = "exe4j")
    public static final String SPLASH_SCREEN = "splashScreen";

    /**
     * Name of the child element holding the status and version lines.
     */
    private static final String TEXT = "text";
    private static final String STATUS_LINE = "statusLine";
    private static final String VERSION_LINE = "versionLine";

    private static final boolean DEFAULT_SHOW = false;
    private static final int DEFAULT_WIDTH = 0;
    private static final int DEFAULT_HEIGHT = 0;
    private static final String DEFAULT_BITMAP_FILE = "";
    private static final boolean DEFAULT_TEXT_OVERLAY = false;

    private boolean show = DEFAULT_SHOW;
    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;
    private String bitmapFile = DEFAULT_BITMAP_FILE;
    private boolean textOverlay = DEFAULT_TEXT_OVERLAY;
    /**
     * Both lines are created during field initialization, after the ConfigSection constructor has
     * run, so getConfig is usable. createVersionLine also calls getVersionText at that point.
     */
    @XsdElementAs(STATUS_LINE)
    private SplashText statusLine = createStatusLine();
    @XsdElementAs(VERSION_LINE)
    private SplashText versionLine = createVersionLine();

    /**
     * Null until getCachedBitmapName first runs; after that the computed name is returned without
     * looking at the file again.
     */
    private String cachedBitmapName;

    protected SplashScreenConfig(ProjectFile config) {
        super(config);
    }

    /**
     * Called from createVersionLine both while this class's fields are initialized and each time
     * writeElement builds the default to compare against. A result that changes between calls
     * makes the version line look modified.
     */
    protected abstract String getVersionText();

    public void addChangeListener(PropertyChangeListener listener) {
        addListener(listener);
        statusLine.addListener(listener);
        versionLine.addListener(listener);
    }

    public void removeChangeListener(PropertyChangeListener listener) {
        removeListener(listener);
        statusLine.removeListener(listener);
        versionLine.removeListener(listener);
    }

    public boolean isTextOverlay() {
        return textOverlay;
    }

    public void setTextOverlay(boolean textOverlay) {
        firePropertyChange(TEXT_OVERLAY, this.textOverlay, textOverlay);
        this.textOverlay = textOverlay;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        firePropertyChange(SHOW, this.show, show);
        this.show = show;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        firePropertyChange(WIDTH, this.width, width);
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        firePropertyChange(HEIGHT, this.height, height);
        this.height = height;
    }

    public String getBitmapFile(boolean resolve) {
        return resolvePath(bitmapFile, resolve);
    }

    // Existing bitmaps get a checksum-based name so that different files do not collide
    public String getCachedBitmapName() {
        if (cachedBitmapName == null) {
            // The resolved path becomes a File through LauncherFiles relative to this config,
            // while the name is the last segment of the resolved path string.
            File bitmapFile = LauncherFiles.resolveFile(getBitmapFile(true), getConfig());
            String bitmapFileName = new File(getBitmapFile(true)).getName();
            // A missing or non-regular file keeps its plain name; for example, "images/splash.png"
            // gives "splash.png".
            if (!bitmapFile.isFile()) {
                cachedBitmapName = bitmapFileName;
            } else {
                // lastIndexOf keeps only the final extension. "splash.v2.png" with checksum c
                // gives "s_c.png", and a name without a dot gets no extension.
                int extensionPos = bitmapFileName.lastIndexOf('.');
                cachedBitmapName = "s_" + LauncherFiles.checksum(bitmapFile) + (extensionPos == -1 ? "" : bitmapFileName.substring(extensionPos));
            }
        }
        return cachedBitmapName;
    }

    public void setBitmapFile(String bitmapFile) {
        firePropertyChange(BITMAP_FILE, this.bitmapFile, bitmapFile);
        this.bitmapFile = bitmapFile;
    }

    public SplashText getStatusLine() {
        return statusLine;
    }

    public SplashText getVersionLine() {
        return versionLine;
    }

    @Override
    public void writeElement(Element parentEl) {
        Element el = new Element(SPLASH_SCREEN);

        writeAttribute(el, SHOW, show, DEFAULT_SHOW);
        writeAttribute(el, WIDTH, width, DEFAULT_WIDTH);
        writeAttribute(el, HEIGHT, height, DEFAULT_HEIGHT);
        // The bitmap path uses the path-specific writer, and readElement reads it with readPath to
        // match.
        writePathAttribute(el, BITMAP_FILE, bitmapFile, DEFAULT_BITMAP_FILE);
        writeAttribute(el, TEXT_OVERLAY, textOverlay, DEFAULT_TEXT_OVERLAY);

        Element textEl = new Element(TEXT);
        // Each line is compared with a freshly created default and written only if it differs, as
        // decided by SplashText.equals. The defaults are the status line at y 20 and the version
        // line at y 40 with the current version text.
        if (!statusLine.equals(createStatusLine())) {
            statusLine.writeElement(textEl);
        }
        if (!versionLine.equals(createVersionLine())) {
            versionLine.writeElement(textEl);
        }
        // The text element is handed to addChild even when neither line was written into it.
        addChild(textEl, el);

        addChild(el, parentEl);
    }

    @Override
    public void readElement(Element parentEl) {
        Element el = parentEl.getChild(SPLASH_SCREEN);
        // Without a splashScreen child, every setting keeps its current value.
        if (el != null) {
            show = readAttribute(el, SHOW, show);
            width = readAttribute(el, WIDTH, width);
            height = readAttribute(el, HEIGHT, height);
            bitmapFile = readPath(el, BITMAP_FILE, bitmapFile);
            textOverlay = readAttribute(el, TEXT_OVERLAY, textOverlay);

            Element textEl = el.getChild(TEXT);
            // Both lines are given the same text element to read from.
            if (textEl != null) {
                statusLine.readElement(textEl);
                versionLine.readElement(textEl);
            }
        }
    }

    private SplashText createStatusLine() {
        SplashText result = new SplashText(getConfig(), STATUS_LINE);
        // The status line's default position, which is part of what writeElement compares against.
        result.setY(20);
        return result;
    }

    private SplashText createVersionLine() {
        SplashText result = new SplashText(getConfig(), VERSION_LINE);
        result.setY(40);
        // The version line's default text comes from the subclass.
        result.setText(getVersionText());
        return result;
    }
}
