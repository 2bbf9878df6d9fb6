/*
 * Central GUI helper that resolves SVG and PNG resources, builds the application and window icons,
 * and configures the Swing look and feel. It also wraps the inherited alert dialogs. Static fields
 * are initialized in declaration order: the SVG loaders come first, then imageResolver, then the
 * PNG icons that use it, then windowImages, which reuses those icons. initialize() runs its setup
 * only once per JVM, guarded by a static flag.
 */
package com.install4j;

import com.welneria.internal.gui.DialogButton;
import com.welneria.internal.gui.GuiFeatures;
import com.welneria.internal.gui.IconLoader;
import com.welneria.internal.gui.LafSupport;
import com.welneria.internal.gui.ResourceLookup;
import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.gui.SvgIconLoader;
import com.welneria.internal.gui.ToolbarSettings;
import com.welneria.internal.gui.WindowUtil;
import com.welneria.internal.gui.laf.LookAndFeelInstaller;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.config.ConfigPaths;
import com.install4j.launcher.AlertDialogs;
import com.install4j.runtime.beans.common.BeanIconHolder;

import java.awt.Component;
import java.awt.Image;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;

public class GuiSupport extends AlertDialogs {
    /**
     * The class is used only through static members. The private constructor prevents
     * instantiation, while subclassing AlertDialogs gives access to showChoice and showInfo.
     */
    private GuiSupport() {
    }

    /**
     * The product-specific SVG loader serves every loadSvg* and icon helper here. The base loader
     * is consulted only by imageResolver.
     */
    private static SvgIconLoader svgLoader = new SvgIconLoader("com/install4j/svg/");
    private static SvgIconLoader baseSvgLoader = new SvgIconLoader("com/install4j/base/svg/");

    // looks up the product SVGs first, then the shared base SVGs, then the bundled images
    public static final ResourceLookup.Resolver imageResolver = s -> {
        URL url = svgLoader.findResource(s);
        if (url != null) {
            return url;
        }
        url = baseSvgLoader.findResource(s);
        if (url != null) {
            return url;
        }
        return Install4JApplication.class.getResource("images/" + s);
    };


    public static SvgIcon loadSvg(String basePath) {
        return svgLoader.getIcon(basePath);
    }

    public static SvgIcon loadSvgIcon(String basePath, int size) {
        return svgLoader.getScaledIcon(basePath, size);
    }

    public static SvgIcon loadSvgIconSized(String basePath, int width, int height) {
        return svgLoader.getSizedIcon(basePath, width, height);
    }

    public static SvgIcon loadSvgIconAtSize(String basePath, int size) {
        return svgLoader.getIconAtSize(basePath, size);
    }

    public static SvgIcon loadSmallIcon(String basePath) {
        return svgLoader.getSmallIcon(basePath);
    }

    public static SvgIcon loadMediumIcon(String basePath) {
        return svgLoader.getMediumIcon(basePath);
    }

    public static SvgIcon loadLargeIcon(String basePath) {
        return svgLoader.getLargeIcon(basePath);
    }

    public static SvgIcon loadIconHolder(String basePath) {
        return svgLoader.getIconSet(basePath);
    }

    /**
     * Pixel sizes for the two variants that loadBeanIcon packs into a BeanIconHolder, small first
     * and large second.
     */
    private static int smallIconSize = 18;
    private static int largeIconSize = 26;

    public static BeanIconHolder loadBeanIcon(String basePath) {
        return new BeanIconHolder(svgLoader.getIconAtSize(basePath, smallIconSize),svgLoader.getIconAtSize(basePath, largeIconSize));
    }

    public static Icon loadPngIcon(String name) {
        // When the resolver finds nothing, the method logs to standard error and returns null
        // instead of throwing. Callers such as windowImages receive that null.
        Icon icon = IconLoader.loadIcon(name, imageResolver);
        if (icon == null) {
            System.err.println("Could not load image: " + name);
        }
        return icon;
    }

    public static final Icon smallIcon = loadPngIcon("install4j_16.png");
    public static final Icon mediumIcon = loadPngIcon("install4j_32.png");
    public static final Icon largeIcon = loadPngIcon("install4j_256@n.png");

    /**
     * These fields must stay below smallIcon, mediumIcon and largeIcon. If declared above them,
     * static initialization would read them while still null.
     */
    public static final List<Image> windowImages = Arrays.asList(
            toImage(smallIcon),
            toImage(loadPngIcon("install4j_24@n.png")),
            toImage(mediumIcon),
            toImage(loadPngIcon("install4j_48@n.png")),
            toImage(loadPngIcon("install4j_64@n.png")),
            toImage(loadPngIcon("install4j_128@n.png")),
            toImage(largeIcon)
    );

    private static boolean initialized;

    public static void initialize() {
        // Later calls return at once, so look-and-feel and UIManager setup are applied only on the
        // first call.
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            SplashScreen.writeMessage("Initializing install4j ...");
        } catch (SplashScreen.ConnectionException e) {
            // ignore
        }

        // When the system property install4j.installer is "true", the look-and-feel step is
        // skipped.
        if (!Boolean.getBoolean("install4j.installer")) {
            configureLookAndFeel();
        }

        boolean demoMode = Install4JApplication.isDemoMode();
        // GUI features are switched on only when the configuration enables them and demo mode is
        // off.
        GuiFeatures.setEnabled(ConfigPaths.getInstance().isGuiFeaturesEnabled() && !demoMode);
        UIManager.put("SplitPane.border", new BorderUIResource.EmptyBorderUIResource(0, 0, 0, 0));
    }

    public static void configureLookAndFeel() {
        ConfigPaths configPaths = ConfigPaths.getInstance();
        if (!LafSupport.isNativeLookAndFeel()) {
            LookAndFeelInstaller.install(configPaths, Install4JApplication.isDemoMode());
        } else {
            // On the native look and feel, all three font keys are pointed at the label font so
            // that code reading them gets a consistent value.
            UIManager.put("defaultFont", UIManager.get("Label.font"));
            UIManager.put("medium.font", UIManager.get("Label.font"));
            UIManager.put("small.font", UIManager.get("Label.font"));
        }
        LafSupport.installDefaults();
        // A null key sets the general toolbar icon mode, and the "editor" key sets the mode for
        // editor toolbars. Both values are read from ConfigPaths.
        ToolbarSettings.setIconMode(null, configPaths.getIconMode());
        ToolbarSettings.setIconMode("editor", configPaths.getEditorIconMode());
        ToolbarSettings.setTextLineCount(2);
    }

    public static boolean confirmDiscardChanges() {
        // The dialog is parented to the active window, and the method returns true only when the
        // user chooses YES.
        return showChoice(WindowUtil.getActiveWindow(), "Discard changes?", null, DialogButton.YES, DialogButton.CANCEL, 3).isConfirmed();
    }

    public static void showMessage(Component parent, String title, String text, int messageType) {
        showInfo(parent, title, text, messageType);
    }

    /**
     * Asks a question with an accepting and a declining answer and returns the one chosen.
     */
    public static <E extends Enum<E>> E showConfirm(Component parent, String title, String text, E trueChoice, E falseChoice, int messageType) {
        return showChoice(parent, title, text, trueChoice, falseChoice, messageType);
    }
}
