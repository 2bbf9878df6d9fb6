/*
 * Dialog that hosts the launcher configuration pages and keeps the config they edit. A subclass
 * supplies each of the ten pages through the create methods, which initPages calls and stores; the
 * getters return null until then. The config sits in one ConfigObserver, which also holds a
 * changed flag and the listeners that pages register through setConfigListener. Navigation by key
 * runs showPage, then the page's open, then selectPage, and finally the subclass's openPage.
 * Reading and writing the config file goes through the AbstractLauncher singleton.
 */
package com.install4j.editor;

import com.welneria.internal.dialog.InsetsManager;
import com.welneria.internal.dialog.PageDialog;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.launcher.ConfigObserver;
import com.install4j.dsl.annotations.BaseConfigProvider;
import com.install4j.dsl.annotations.ConfigChangeListener;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.variables.ComponentFactory;
import com.install4j.gui.launcher.ChooserFactory;
import com.install4j.gui.launcher.ExecutableConfigPanel;
import com.install4j.gui.launcher.JavaInvocationConfigPanel;
import com.install4j.gui.launcher.ManifestPage;
import com.install4j.gui.launcher.NativeLibraryPage;
import com.install4j.gui.launcher.RedirectionPage;
import com.install4j.gui.launcher.SingleInstanceConfigPanel;
import com.install4j.gui.launcher.SplashScreenPage;
import com.install4j.gui.launcher.SplashTextLinesPage;
import com.install4j.gui.launcher.VersionInfoConfigPanel;
import com.install4j.gui.launcher.VmChoicePage;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTextField;

public abstract class ConfigEditor extends PageDialog implements InsetsManager, BaseConfigProvider,
                                                           ComponentFactory, ChooserFactory {
    /**
     * Size in pixels, reported by getDefaultWidth and getDefaultHeight.
     */
    private static final int DEFAULT_WIDTH = 850;
    private static final int DEFAULT_HEIGHT = 650;

    /**
     * The KEY strings are what showPage matches, so callers of AbstractConfigPage.checkNotEmpty
     * pass one of them to jump to a page.
     */
    public static final String EXECUTABLE_KEY = "executable";
    public static final String EXECUTABLE_TITLE = "Executable info";
    public static final String REDIRECTION_KEY = "redirection";
    public static final String REDIRECTION_TITLE = "Redirection";
    public static final String SINGLE_INSTANCE_TITLE = "Single instance mode";
    public static final String SINGLE_INSTANCE_KEY = "singleInstance";
    public static final String VERSION_INFO_KEY = "versionInfo";
    public static final String VERSION_INFO_TITLE = "Version info";
    public static final String MANIFEST_KEY = "manifest";
    public static final String MANIFEST_TITLE = "Manifest options";
    public static final String JAVA_KEY = "java";
    public static final String JAVA_TITLE = "Java invocation";
    public static final String NATIVE_LIB_KEY = "nativeLib";
    public static final String NATIVE_LIB_TITLE = "Native libraries";
    public static final String VM_TYPE_KEY = "vmType";
    public static final String VM_TYPE_TITLE = "Preferred VM";
    public static final String SPLASH_KEY = "splashScreen";
    public static final String SPLASH_TITLE = "Splash screen";
    public static final String TEXT_LINES_KEY = "textLines";
    public static final String TEXT_LINES_TITLE = "Text lines";
    public static final String FINISHED_KEY = "finished";
    public static final String FINISHED_TITLE = "Finished";

    private ExecutableConfigPanel executablePage;
    private RedirectionPage redirectionPage;
    private SingleInstanceConfigPanel singleInstancePage;
    private VersionInfoConfigPanel versionInfoPage;
    private ManifestPage manifestPage;
    private JavaInvocationConfigPanel javaPage;
    private NativeLibraryPage nativeLibPage;
    private VmChoicePage vmTypePage;
    private SplashScreenPage splashPage;
    private SplashTextLinesPage textLinesPage;
    /**
     * Reported by isCompleted; only this package and subclasses can set it.
     */
    protected boolean completed = false;

    /**
     * One observer per editor, shared by every page: it holds the current config, its changed flag
     * and the registered change listeners.
     */
    private final ConfigObserver configHolder = new ConfigObserver();

    protected ConfigEditor(InsetsManager insetsManager, String defaultTitle) {
        super(insetsManager, defaultTitle);
    }

    public LauncherConfigBase getConfig() {
        // The config is cast back to LauncherConfigBase; within this class, setConfig is the only
        // path that stores it.
        return (LauncherConfigBase)configHolder.getConfig();
    }

    public void setConfig(LauncherConfigBase config) {
        this.configHolder.setConfig(config);
    }

    public boolean isConfigFlagSet() {
        // The flag's state lives in the observer next to the config, not in a field of this
        // editor.
        return configHolder.isChanged();
    }

    public void setConfigFlag(boolean configFlag) {
        configHolder.setChanged(configFlag);
    }

    public void setConfigListener(ConfigChangeListener configChangeListener) {
        configHolder.addListener(configChangeListener);
    }

    public File getConfigFile() {
        // The launcher singleton, not the editor, decides which file belongs to the current
        // config.
        return AbstractLauncher.getInstance().resolveFile(getConfig());
    }

    public void saveConfigFile(File preferredDirectory) {
        // The directory is handed to the launcher together with the current config.
        AbstractLauncher.getInstance().storeFile(preferredDirectory, getConfig());
    }

    @Override
    public FileChooser createFileChooser(boolean mustExist) {
        // No chooser is created here; AbstractConfigPage.getFileChooser passes this null on, so
        // callers must handle it unless a subclass overrides this method.
        return null;
    }

    @Override
    public DirectoryChooser createDirectoryChooser(boolean mustExist) {
        // Like createFileChooser, this returns null unless a subclass overrides it.
        return null;
    }

    protected void initPages() {
        // Each factory runs once per call and replaces the stored page; the getters and showPage
        // depend on this having run.
        executablePage = createExecutablePage();
        redirectionPage = createRedirectionPage();
        singleInstancePage = createSingleInstancePage();
        versionInfoPage = createVersionInfoPage();
        manifestPage = createManifestPage();
        javaPage = createJavaPage();
        nativeLibPage = createNativeLibPage();
        vmTypePage = createVmTypePage();
        splashPage = createSplashPage();
        textLinesPage = createTextLinesPage();
    }

    protected abstract ExecutableConfigPanel createExecutablePage();
    protected abstract RedirectionPage createRedirectionPage();
    protected abstract SingleInstanceConfigPanel createSingleInstancePage();
    protected abstract VersionInfoConfigPanel createVersionInfoPage();
    protected abstract ManifestPage createManifestPage();
    protected abstract JavaInvocationConfigPanel createJavaPage();
    protected abstract NativeLibraryPage createNativeLibPage();
    protected abstract VmChoicePage createVmTypePage();
    protected abstract SplashScreenPage createSplashPage();
    protected abstract SplashTextLinesPage createTextLinesPage();



    public ExecutableConfigPanel getExecutablePage() {
        return executablePage;
    }

    public RedirectionPage getRedirectionPage() {
        return redirectionPage;
    }

    public SingleInstanceConfigPanel getSingleInstancePage() {
        return singleInstancePage;
    }

    public VersionInfoConfigPanel getVersionInfoPage() {
        return versionInfoPage;
    }

    public ManifestPage getManifestPage() {
        return manifestPage;
    }

    public JavaInvocationConfigPanel getJavaPage() {
        return javaPage;
    }

    public NativeLibraryPage getNativeLibPage() {
        return nativeLibPage;
    }

    public VmChoicePage getVmTypePage() {
        return vmTypePage;
    }

    public SplashScreenPage getSplashPage() {
        return splashPage;
    }

    public SplashTextLinesPage getTextLinesPage() {
        return textLinesPage;
    }

    public boolean isCompleted() {
        return completed;
    }

    public abstract boolean isDialogCompleted();

    @Override
    public ProjectFile getBaseConfig() {
        // The base config is the same object that getConfig returns, typed as a ProjectFile.
        return getConfig();
    }

    @Override
    public JComponent createComponent(JTextField textField) {
        // The text field is returned unwrapped, so it goes into layouts as is; the multiline
        // variant below also returns the field itself.
        return textField;
    }

    public JComponent createFieldComponent(JTextField field) {
        return field;
    }

    @Override
    public JComponent createComponent(JTextField textField, boolean multiline) {
        return textField;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected boolean isScrollable() {
        return true;
    }

    public void selectPage(AbstractConfigPage page) {
        // Reached from AbstractConfigPage.open; the subclass decides how a page becomes visible.
        openPage(page);
    }

    protected abstract void openPage(AbstractConfigPage page);

    @Override
    public void showPage(String key) {
        // Keys not listed here fall through with no effect. For a page key, the matching page's
        // open runs, which comes back to selectPage.
        switch (key) {
            case EXECUTABLE_KEY:
                getExecutablePage().open();
                break;
            case REDIRECTION_KEY:
                getRedirectionPage().open();
                break;
            case SINGLE_INSTANCE_KEY:
                getSingleInstancePage().open();
                break;
            case VERSION_INFO_KEY:
                getVersionInfoPage().open();
                break;
            case MANIFEST_KEY:
                getManifestPage().open();
                break;
            case JAVA_KEY:
                getJavaPage().open();
                break;
            case NATIVE_LIB_KEY:
                getNativeLibPage().open();
                break;
            case VM_TYPE_KEY:
                getVmTypePage().open();
                break;
            case SPLASH_KEY:
                getSplashPage().open();
                break;
            case TEXT_LINES_KEY:
                getTextLinesPage().open();
                break;
            case "dialogCompleted":
                // This key opens no page; finish is called only when isDialogCompleted returns
                // false.
                if (!isDialogCompleted()) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }
}
