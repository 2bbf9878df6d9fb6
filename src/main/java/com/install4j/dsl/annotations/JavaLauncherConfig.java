/*
 * Holds a launcher's Java invocation settings and round-trips them through a "java" child element:
 * main class and mode, VM parameters, arguments, JRE version bounds and selection flags, plus its
 * own class path, module path, native library and VM option models. Setters fire a property change
 * with the old and new value before storing, and addChangeListener spreads one listener over this
 * object and each sub-model. When a ConfigSource is given, the version bounds, the beta and
 * JDK-only flags and the JRE search sequence come from it, and readElement and writeElement skip
 * them. validate checks the extra rules for modular launchers.
 */
package com.install4j.dsl.annotations;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdDocs;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.launcher2.BuildException;
import com.install4j.b.b.classpath.ClassPath;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.b.b.classpath.ModulePath;
import com.install4j.b.b.classpath.NativeLibraryDirectories;
import com.install4j.b.b.classpath.VmOptions;
import com.install4j.runtime.util.VersionCheck;

import java.beans.PropertyChangeListener;

import org.jdom2.Element;

@XsdComplexType
public class JavaLauncherConfig extends ConfigSection {
    public static final int DEFAULT_MAJOR_VERSION = 8;
    /**
     * getEffectiveMinVersion and getEffectiveMaxVersion compare unlocked version bounds against
     * this version string.
     */
    public static final String DEFAULT_JAVA_VERSION = "1.8";

    @XsdDoc("Fully-qualified main class. When mainMode=\"module\", use \"moduleName/className\" form.")
    public static final String MAIN_CLASS = "mainClass";
    private static final String DEFAULT_MAIN_CLASS = "";
    @XsdDocs({
            @XsdDoc(value = "Whether mainClass is invoked from the classpath or the module path. → doc/concepts/launchers.md (Java invocation)", product = "install4j"),
            @XsdDoc(value = "Whether mainClass is invoked from the classpath or the module path. → doc/wizard.md (Java invocation)", product = "exe4j")
    })
    public static final String MAIN_MODE = "mainMode";
    private static final ClassPathMode DEFAULT_MAIN_MODE = ClassPathMode.CLASSPATH;
    @XsdDocs({
            @XsdDoc(value = "Space-separated VM args passed at launch. → doc/concepts/launchers.md (VM parameters)", product = "install4j"),
            @XsdDoc(value = "Space-separated VM args passed at launch. → doc/wizard.md (VM parameters)", product = "exe4j")
    })
    public static final String VM_PARAMETERS = "vmParameters";
    private static final String DEFAULT_VM_PARAMETERS = "";
    @XsdDoc("Default arguments forwarded to mainClass; the user can append/override via the command line.")
    public static final String ARGUMENTS = "arguments";
    private static final String DEFAULT_ARGUMENTS = "";
    @XsdDocs({
            @XsdDoc(value = "When true, args of the form -J... on the launcher's command line are forwarded to the JVM. → doc/concepts/launchers.md (VM parameters)", product = "install4j"),
            @XsdDoc(value = "When true, args of the form -J... on the launcher's command line are forwarded to the JVM. → doc/wizard.md (VM parameters)", product = "exe4j")
    })
    public static final String ALLOW_VM_PASSTHROUGH = "allowVMPassthroughParameters";
    private static final boolean DEFAULT_ALLOW_VM_PASSTHROUGH = true;
    @XsdDocs({
            @XsdDoc(value = "Minimum JRE version for this launcher (e.g. \"17\"). Empty means no lower bound; the project-level javaMinVersion still applies. → doc/concepts/jreBundles.md", product = "install4j"),
            @XsdDoc(value = "Minimum JRE version (e.g. \"17\"). Empty means no lower bound. → doc/wizard.md (JRE selection)", product = "exe4j")
    })
    public static final String MIN_VERSION = "minVersion";
    private static final String DEFAULT_MIN_VERSION = "";
    @XsdDocs({
            @XsdDoc(value = "Maximum JRE version for this launcher. Empty means no upper bound. → doc/concepts/jreBundles.md", product = "install4j"),
            @XsdDoc(value = "Maximum JRE version. Empty means no upper bound. → doc/wizard.md (JRE selection)", product = "exe4j")
    })
    public static final String MAX_VERSION = "maxVersion";
    private static final String DEFAULT_MAX_VERSION = "";
    @XsdDocs({
            @XsdDoc(value = "Path to a preferred JRE; tried first before search-sequence locations.", product = "install4j"),
            @XsdDoc(value = "Path to a preferred JRE; tried first before search-sequence locations. → doc/wizard.md (JRE selection)", product = "exe4j")
    })
    public static final String PREFERRED_VM = "preferredVM";
    private static final String DEFAULT_PREFERRED_VM = "";
    @XsdDoc("Allow non-GA (early-access) builds when matching JREs.")
    public static final String ALLOW_BETA_VM = "allowBetaVM";
    private static final boolean DEFAULT_ALLOW_BETA_VM = false;
    @XsdDoc("Restrict matching to JDKs (skip plain JREs).")
    public static final String JDK_ONLY = "jdkOnly";
    private static final boolean DEFAULT_JDK_ONLY = false;
    @XsdDocs({
            @XsdDoc(value = "When true, the JRE bundle configured for the project is included with this launcher. When false, the launcher relies on a JRE found via the search sequence. → doc/concepts/jreBundles.md", product = "install4j"),
            @XsdDoc(value = "When true, an explicitly bundled JRE is included in the executable. → doc/wizard.md (JRE selection)", product = "exe4j")
    })
    public static final String BUNDLE_RUNTIME = "bundleRuntime";
    private static final boolean DEFAULT_BUNDLE_RUNTIME = true;

    /**
     * Name of the child element that writeElement creates and readElement looks up under the
     * parent.
     */
    @XsdElementName
    @XsdDocs({
            @XsdDoc(value = "Java invocation: main class, classpath, module path, native libraries, JRE selection and VM options. → doc/concepts/launchers.md (Java invocation)", product = "install4j"),
            @XsdDoc(value = "→ doc/wizard.md (Java invocation)", product = "exe4j")
    })
    public static final String JAVA_ELEMENT = "java";

    /**
     * Every field starts at its DEFAULT_ constant. readElement passes the current value in, so an
     * attribute missing from the element leaves that default in place.
     */
    private String mainClass = DEFAULT_MAIN_CLASS;
    private ClassPathMode mainMode = DEFAULT_MAIN_MODE;
    private String vmParameters = DEFAULT_VM_PARAMETERS;
    private String arguments = DEFAULT_ARGUMENTS;
    private boolean allowVMPassthroughParameters = DEFAULT_ALLOW_VM_PASSTHROUGH;
    private String minVersion = DEFAULT_MIN_VERSION;
    private String maxVersion = DEFAULT_MAX_VERSION;
    private String preferredVM = DEFAULT_PREFERRED_VM;
    private boolean allowBetaVM = DEFAULT_ALLOW_BETA_VM;
    private boolean jdkOnly = DEFAULT_JDK_ONLY;
    private boolean bundleRuntime = DEFAULT_BUNDLE_RUNTIME;

    /**
     * Supplied by the owner rather than created here. It is serialized, and returned by
     * getJreSearchSequence, only when no ConfigSource is set, though addChangeListener still
     * attaches listeners to it.
     */
    private final JreSearchSequence jreSearchSequence;
    private final ClassPath classPath;
    private final ModulePath modulePath;
    private final NativeLibraryDirectories nativeLibraryDirectories;
    private final VmOptions vmOptions;
    /**
     * Launchers of this program have a single class path, so this one stays empty.
     */
    private final ClassPath additionalClassPath = new ClassPath(getConfig());
    /**
     * Null for a standalone config. It is set only by the three-argument constructor and not
     * reassigned afterwards, so the set of persisted fields is fixed for the object's lifetime.
     */
    private LauncherConfigBase.ConfigSource configSource;

    /**
     * Creates the four sub-models against the same ProjectFile, so they share this section's
     * config object.
     */
    public JavaLauncherConfig(ProjectFile config, JreSearchSequence searchSequenceModel) {
        super(config);
        jreSearchSequence = searchSequenceModel;
        classPath = new ClassPath(getConfig());
        modulePath = new ModulePath(getConfig());
        nativeLibraryDirectories = new NativeLibraryDirectories(getConfig());
        vmOptions = new VmOptions(getConfig());
    }

    /**
     * Chains to the two-argument constructor, so the sub-models exist before the config source is
     * stored.
     */
    public JavaLauncherConfig(ProjectFile config, JreSearchSequence searchSequenceModel, LauncherConfigBase.ConfigSource configSource) {
        this(config, searchSequenceModel);
        this.configSource = configSource;
    }

    /**
     * Registers one listener on this section and on each sub-model, so a change anywhere in the
     * Java settings reaches it. It uses the local search sequence even when a ConfigSource
     * supplies a different one to getJreSearchSequence.
     */
    public void addChangeListener(PropertyChangeListener listener) {
        addListener(listener);
        jreSearchSequence.addListener(listener);
        classPath.addListener(listener);
        modulePath.addListener(listener);
        nativeLibraryDirectories.addListener(listener);
        vmOptions.addListener(listener);
    }

    /**
     * Mirror of addChangeListener; it must touch the same set of objects, or the listener stays
     * attached to a sub-model.
     */
    public void removeChangeListener(PropertyChangeListener listener) {
        removeListener(listener);
        jreSearchSequence.removeListener(listener);
        classPath.removeListener(listener);
        modulePath.removeListener(listener);
        nativeLibraryDirectories.removeListener(listener);
        vmOptions.removeListener(listener);
    }

    /**
     * The flag is handed to resolvePath unchanged, while setMainClass stores the raw string.
     */
    public String getMainClass(boolean resolve) {
        return resolvePath(mainClass, resolve);
    }

    public void setMainClass(String mainClass) {
        // The old value is read from the field before it is overwritten, so listeners receive both
        // the previous and the new value. Every setter in this class follows the same order.
        firePropertyChange(MAIN_CLASS, this.mainClass, mainClass);
        this.mainClass = mainClass;
    }

    /**
     * Launchers of this program start a main class, never an executable jar, so there is none.
     */
    public String getApplicationJarFile() {
        return "";
    }

    public ClassPathMode getMainMode() {
        return mainMode;
    }

    public void setMainMode(ClassPathMode mainMode) {
        firePropertyChange(MAIN_MODE, this.mainMode, mainMode);
        this.mainMode = mainMode;
    }

    public String getVmParameters(boolean resolve) {
        return resolvePath(vmParameters, resolve);
    }

    public void setVmParameters(String vmParameters) {
        firePropertyChange(VM_PARAMETERS, this.vmParameters, vmParameters);
        this.vmParameters = vmParameters;
    }

    public String getPreferredVM() {
        return preferredVM;
    }

    public void setPreferredVM(String preferredVM) {
        firePropertyChange(PREFERRED_VM, this.preferredVM, preferredVM);
        this.preferredVM = preferredVM;
    }

    public boolean isBundleRuntime() {
        return bundleRuntime;
    }

    public void setBundleRuntime(boolean bundleRuntime) {
        firePropertyChange(BUNDLE_RUNTIME, this.bundleRuntime, bundleRuntime);
        this.bundleRuntime = bundleRuntime;
    }

    public String getArguments(boolean resolve) {
        return resolvePath(arguments, resolve);
    }

    public void setArguments(String arguments) {
        firePropertyChange(ARGUMENTS, this.arguments, arguments);
        this.arguments = arguments;
    }

    public boolean isAllowVMPassthroughParameters() {
        return allowVMPassthroughParameters;
    }

    public void setAllowVMPassthroughParameters(boolean allowVMPassthroughParameters) {
        firePropertyChange(ALLOW_VM_PASSTHROUGH, this.allowVMPassthroughParameters, allowVMPassthroughParameters);
        this.allowVMPassthroughParameters = allowVMPassthroughParameters;
    }

    /**
     * A ConfigSource takes precedence, and the resolve flag is then ignored; otherwise the stored
     * string goes through resolvePath.
     */
    public String getMinVersion(boolean resolve) {
        if (configSource != null) return configSource.getMinVersion();
        return resolvePath(minVersion, resolve);
    }

    // Raises the minimum version to the default unless the versions are locked by the config source
    public String getEffectiveMinVersion() {
        // Works on the resolved minimum, which may come from the ConfigSource.
        String minVersion = getMinVersion(true);
        // Unless the versions are locked, a minimum for which checkCompatible against "1.8"
        // returns false is replaced by "1.8". A locked source's value is returned as it is.
        if (!isVersionLocked() && !VersionCheck.checkCompatible(DEFAULT_JAVA_VERSION, minVersion)) {
            return DEFAULT_JAVA_VERSION;
        }
        return minVersion;
    }

    // A non-empty maximum below the default falls back to the effective minimum version
    public String getEffectiveMaxVersion() {
        String maxVersion = getMaxVersion(true);
        // The null and blank checks keep an empty maximum, which means no upper bound, from being
        // replaced. Only a non-blank, unlocked maximum failing checkCompatible against "1.8" is
        // swapped for the effective minimum, so minimum and maximum then become equal.
        if (!isVersionLocked() && maxVersion != null && !maxVersion.trim().isEmpty() && !VersionCheck.checkCompatible(DEFAULT_JAVA_VERSION, maxVersion)) {
            return getEffectiveMinVersion();
        }
        return maxVersion;
    }

    /**
     * True only when a ConfigSource is present and reports its versions as locked; a standalone
     * config is never locked.
     */
    public boolean isVersionLocked() {
        return configSource != null && configSource.isVersionLocked();
    }

    /**
     * Like the other JRE selection setters, this stores the value and fires the change even with a
     * ConfigSource present. The getters and writeElement then ignore the stored value.
     */
    public void setMinVersion(String minVersion) {
        firePropertyChange(MIN_VERSION, this.minVersion, minVersion);
        this.minVersion = minVersion;
    }

    public String getMaxVersion(boolean resolve) {
        if (configSource != null) return configSource.getMaxVersion();
        return resolvePath(maxVersion, resolve);
    }

    public void setMaxVersion(String maxVersion) {
        firePropertyChange(MAX_VERSION, this.maxVersion, maxVersion);
        this.maxVersion = maxVersion;
    }

    public boolean isAllowBetaVM() {
        if (configSource != null) return configSource.isAllowBetaVM();
        return allowBetaVM;
    }

    public void setAllowBetaVM(boolean allowBetaVM) {
        firePropertyChange(ALLOW_BETA_VM, this.allowBetaVM, allowBetaVM);
        this.allowBetaVM = allowBetaVM;
    }

    public boolean isJdkOnly() {
        if (configSource != null) return configSource.isJdkOnly();
        return jdkOnly;
    }

    public void setJdkOnly(boolean jdkOnly) {
        firePropertyChange(JDK_ONLY, this.jdkOnly, jdkOnly);
        this.jdkOnly = jdkOnly;
    }

    /**
     * With a ConfigSource this returns the source's sequence, not the one passed to the
     * constructor.
     */
    public JreSearchSequence getJreSearchSequence() {
        if (configSource != null) return configSource.getJreSearchSequence();
        return jreSearchSequence;
    }

    public ClassPath getClassPath() {
        return classPath;
    }

    public ModulePath getModulePath() {
        return modulePath;
    }

    public NativeLibraryDirectories getNativeLibraryDirectories() {
        return nativeLibraryDirectories;
    }

    public VmOptions getVmOptions() {
        return vmOptions;
    }

    @Override
    public void writeElement(Element parentEl) {
        // Builds a fresh element on each call and attaches it via addChild only after all
        // attributes and sub-model children are in place.
        Element el = new Element(JAVA_ELEMENT);

        writeAttribute(el, MAIN_CLASS, mainClass, DEFAULT_MAIN_CLASS);
        writeAttribute(el, MAIN_MODE, mainMode, DEFAULT_MAIN_MODE);
        writeAttribute(el, VM_PARAMETERS, vmParameters, DEFAULT_VM_PARAMETERS);
        writeAttribute(el, ARGUMENTS, arguments, DEFAULT_ARGUMENTS);
        writeAttribute(el, ALLOW_VM_PASSTHROUGH, allowVMPassthroughParameters, DEFAULT_ALLOW_VM_PASSTHROUGH);
        writeAttribute(el, PREFERRED_VM, preferredVM, DEFAULT_PREFERRED_VM);
        writeAttribute(el, BUNDLE_RUNTIME, bundleRuntime, DEFAULT_BUNDLE_RUNTIME);
        // With a ConfigSource these settings belong to the source, so neither the four attributes
        // nor the search sequence are written here. readElement skips the same set, which keeps
        // the two sides symmetric.
        if (configSource == null) {
            writeAttribute(el, MIN_VERSION, minVersion, DEFAULT_MIN_VERSION);
            writeAttribute(el, MAX_VERSION, maxVersion, DEFAULT_MAX_VERSION);
            writeAttribute(el, ALLOW_BETA_VM, allowBetaVM, DEFAULT_ALLOW_BETA_VM);
            writeAttribute(el, JDK_ONLY, jdkOnly, DEFAULT_JDK_ONLY);
            jreSearchSequence.writeElement(el);
        }

        // The sub-models write their own nested elements inside the java element whether or not a
        // ConfigSource is set.
        classPath.writeElement(el);
        modulePath.writeElement(el);
        nativeLibraryDirectories.writeElement(el);
        vmOptions.writeElement(el);

        addChild(el, parentEl);
    }

    @Override
    public void readElement(Element parentEl) {
        // A parent without a java child leaves every field and sub-model as it was.
        Element el = parentEl.getChild(JAVA_ELEMENT);
        if (el != null) {
            mainClass = readString(el, MAIN_CLASS, mainClass);
            // The cast narrows readEnum's result to ClassPathMode.
            mainMode = (ClassPathMode) readEnum(el, MAIN_MODE, mainMode);
            vmParameters = readString(el, VM_PARAMETERS, vmParameters);
            arguments = readString(el, ARGUMENTS, arguments);
            allowVMPassthroughParameters = readAttribute(el, ALLOW_VM_PASSTHROUGH, allowVMPassthroughParameters);
            preferredVM = readString(el, PREFERRED_VM, preferredVM);
            bundleRuntime = readAttribute(el, BUNDLE_RUNTIME, bundleRuntime);
            // Skipped with a ConfigSource, matching writeElement, so any such attributes in the
            // file are not read.
            if (configSource == null) {
                minVersion = readString(el, MIN_VERSION, minVersion);
                maxVersion = readString(el, MAX_VERSION, maxVersion);
                allowBetaVM = readAttribute(el, ALLOW_BETA_VM, allowBetaVM);
                jdkOnly = readAttribute(el, JDK_ONLY, jdkOnly);
                jreSearchSequence.readElement(el);
            }

            // The sub-models read from the same java element they were written into.
            classPath.readElement(el);
            modulePath.readElement(el);
            nativeLibraryDirectories.readElement(el);
            vmOptions.readElement(el);
        }
    }

    public boolean isModular() {
        // Either condition alone is enough: a module path with at least one expanded entry counts
        // as modular even when the main mode is class path.
        return !getModulePath().getExpandedEntries(false).isEmpty() || getMainMode() == ClassPathMode.MODULE;
    }

    public void validate() throws BuildException {
        if (isModular()) {
            String minVersion = getMinVersion(true);
            // The minimum must be set and must not be a 1.x version. For example, "1.8" or ""
            // fails while "11" passes; the value may come from a ConfigSource.
            if (minVersion == null || minVersion.isEmpty() || minVersion.startsWith("1.")) {
                throw new BuildException("Modular launchers require a minimum Java version of 9.");
            }
            // In module mode the main class needs the module/class form. For example,
            // "app.core/app.core.Main" passes and a bare "app.core.Main" fails; class-path mode
            // skips this check.
            if (getMainMode() == ClassPathMode.MODULE && !getMainClass(true).contains("/")) {
                throw new BuildException("Modular launchers must specify the main class explicitly.");
            }
        }
    }

    /**
     * This class path is not part of readElement, writeElement or the listener set.
     */
    public ClassPath getAdditionalClassPath() {
        return additionalClassPath;
    }

    /*
     * Windows launchers of this program neither prefer JavaFX runtimes nor use the macOS keychain.
     */

    public boolean isPreferJavaFx() {
        return false;
    }

    public boolean isUseBuiltinMacKeychain() {
        return false;
    }
}
