/*
 * Base for a launcher's project file. It owns the executable, splash screen and Java invocation
 * sections, a launcher options object and a file list, and wires them to change listeners and to
 * the load and save cycle. It runs in one of two modes. Bound to a project launcher, it takes its
 * application settings from an ApplicationSource, its file from a FileSource and its JRE version
 * settings from a ConfigSource. Standalone, it creates its own application settings, and the Java
 * section persists the version settings itself. Subclasses supply the sections through the create
 * methods and implement readElement and writeElement, which the content hooks call.
 */
package com.install4j.dsl.annotations;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.b.b.classpath.JreSearchSequence;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import org.jdom2.Element;
import org.jdom2.JDOMException;

@XsdComplexType
public abstract class LauncherConfigBase extends ProjectFile {
    /**
     * Set only in standalone mode or by resetLauncher; it stays null while the config is bound to
     * an ApplicationSource.
     */
    private ApplicationSettings launcher;
    private ExecutableConfig executableConfig;
    private SplashScreenConfig splashScreenConfig;
    private JavaLauncherConfig javaLauncherConfig;
    private final LauncherOptions launcherOptions = new LauncherOptions();
    private final com.install4j.launcher.config.FileList fileList = new com.install4j.launcher.config.FileList();

    private VariableResolver variableResolver;

    private FileSource fileSource;
    private ApplicationSource applicationSource;

    /**
     * When present, supplies the file that getFile reports instead of the one ProjectFile keeps.
     */
    public interface FileSource {
        File getFile();
    }

    public interface ApplicationSource extends ApplicationHolder {
    }

    /**
     * Implemented by the owner of a bound launcher. JavaLauncherConfig returns these values in
     * place of its own fields and leaves them out of its XML.
     */
    public interface ConfigSource {
        String getMinVersion();

        String getMaxVersion();

        JreSearchSequence getJreSearchSequence();

        boolean isAllowBetaVM();

        boolean isVersionLocked();

        boolean isJdkOnly();
    }

    protected LauncherConfigBase(ApplicationSource applicationSource, ConfigSource configSource, VariableResolver variableResolver, FileSource fileSource) {
        this.applicationSource = applicationSource;
        this.variableResolver = variableResolver;
        this.fileSource = fileSource;
        // The factory methods run inside this constructor, before the subclass's own field
        // initializers, so implementations cannot rely on subclass fields. The executable receives
        // the application source.
        executableConfig = createExecutable(applicationSource);
        splashScreenConfig = createSplashScreenConfig();
        // Passing this as the ProjectFile gives the Java section the same config. The config
        // source decides which JRE settings that section stores itself.
        javaLauncherConfig = new JavaLauncherConfig(this, createJreSearchSequence(), configSource);
    }

    protected LauncherConfigBase(VariableResolver variableResolver) {
        this.variableResolver = variableResolver;
        // Standalone mode creates its own settings and has no application, file or config source,
        // so the executable is created with null.
        launcher = createApplicationSettings();
        executableConfig = createExecutable(null);
        splashScreenConfig = createSplashScreenConfig();
        javaLauncherConfig = new JavaLauncherConfig(this, createJreSearchSequence());
    }

    protected abstract ExecutableConfig createExecutable(ApplicationSource applicationSource);

    protected abstract SplashScreenConfig createSplashScreenConfig();

    protected abstract ApplicationSettings createApplicationSettings();

    protected abstract JreSearchSequence createJreSearchSequence();

    @Override
    public File getFile() {
        // A FileSource takes precedence over the file ProjectFile keeps.
        if (fileSource != null) {
            return fileSource.getFile();
        }
        return super.getFile();
    }

    @Override
    public VariableResolver getProjectOptions() {
        return variableResolver;
    }

    public VariableResolver getVariableResolver() {
        return variableResolver;
    }

    @Override
    public void addChangeListener(PropertyChangeListener listener) {
        super.addChangeListener(listener);
        // The owned settings get the listener only in standalone mode or after resetLauncher.
        // Settings that belong to an application source are not registered here.
        if (launcher != null) {
            getLauncher().addChangeListener(listener);
        }
        executableConfig.addPropertyChangeListener(listener);
        splashScreenConfig.addChangeListener(listener);
        javaLauncherConfig.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(PropertyChangeListener listener) {
        super.removeChangeListener(listener);
        if (launcher != null) {
            getLauncher().removeChangeListener(listener);
        }
        executableConfig.removePropertyChangeListener(listener);
        splashScreenConfig.removeChangeListener(listener);
        javaLauncherConfig.removeChangeListener(listener);
    }

    public ApplicationSettings getLauncher() {
        // In bound mode the source is asked for its application on every call, and the result is
        // not cached.
        if (applicationSource != null) {
            return applicationSource.getApplication();
        }
        return launcher;
    }

    /**
     * Detaches from the application source and switches to freshly created settings of its own,
     * which getLauncher, getDirectoryPath and addChangeListener use from then on.
     */
    public void resetLauncher() {
        applicationSource = null;
        launcher = createApplicationSettings();
    }

    /**
     * A standalone launcher config with a file of its own reads it on first use; a config bound to
     * a launcher of the project already holds its settings.
     */
    public void ensureLoaded() throws IOException {
        // Loads only when there is no FileSource, getFile is non-null and getFileVersion returns
        // null. A JDOMException from parsing is rethrown wrapped in an IOException, so callers
        // handle a single exception type.
        if (fileSource == null && getFile() != null && getFileVersion() == null) {
            try {
                load(getFile(), false);
            } catch (JDOMException e) {
                throw new IOException(e);
            }
        }
    }

    public ExecutableConfig getExecutableConfig() {
        return executableConfig;
    }

    /**
     * Alias of getExecutableConfig, returning the same object.
     */
    public ExecutableConfig getExecutable() {
        return executableConfig;
    }

    public SplashScreenConfig getSplashScreenConfig() {
        return splashScreenConfig;
    }

    /**
     * Alias of getSplashScreenConfig.
     */
    public SplashScreenConfig getSplashScreen() {
        return splashScreenConfig;
    }

    public ApplicationSettings getApplicationSettings() {
        return getLauncher();
    }

    public JavaLauncherConfig getJavaLauncherConfig() {
        return javaLauncherConfig;
    }

    /**
     * getJavaConfig and getLauncherConfig are aliases of getJavaLauncherConfig.
     */
    public JavaLauncherConfig getJavaConfig() {
        return javaLauncherConfig;
    }

    public JavaLauncherConfig getLauncherConfig() {
        return javaLauncherConfig;
    }

    public com.install4j.launcher.config.FileList getFileList() {
        return fileList;
    }

    public LauncherOptions getLauncherOptions() {
        return launcherOptions;
    }

    @Override
    public abstract void writeElement(Element el);

    /**
     * ProjectFile's save hook forwards to the subclass's writeElement; readContent does the same
     * for loading.
     */
    @Override
    protected void writeContent(Element element) {
        writeElement(element);
    }

    @Override
    protected void readContent(Element element) {
        readElement(element);
    }

    @Override
    public abstract void readElement(Element el);

    @Override
    protected String getDirectoryPath() {
        // The directory comes from whichever application settings getLauncher currently returns.
        return getLauncher().getDirectoryPath();
    }

    @Override
    protected String getVersionString() {
        return AbstractLauncher.VERSION;
    }

    @Override
    protected File getBaseDirectory() {
        // Taken from the config directory of the AbstractLauncher instance.
        return AbstractLauncher.getInstance().getConfigDir();
    }
}
