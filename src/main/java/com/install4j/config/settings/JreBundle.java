/*
 * Describes a JRE to bundle: a JDK provider id, a release within that provider and a module
 * selection, persisted under a child element the subclass names. Subclasses decide whether the
 * default provider may be omitted, add extra XML through the read and write hooks, and can
 * pre-seed module dependencies. The summary methods render provider, release and modules as table
 * rows, looking up the provider's display name through JdkProviderRegistry.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.install4j.config.SummaryWriter;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.jdk.JdkProvider2;
import com.install4j.jdk.JdkProviderRegistry;
import com.install4j.gui.ProjectContext;
import com.install4j.report.TableWriter;
import com.install4j.jdk.ui.ModuleElementList;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

@XsdComplexType
public abstract class JreBundle extends ConfigSection implements SummaryWriter, JdkProvider2 {
    public static final String DEFAULT_PROVIDER_ID = "Adoptium";

        protected static final String DEFAULT_RELEASE = "";

        @XsdDoc("ID of the JDK provider that supplies the bundled JRE (e.g. \"adoptium\", \"corretto\", \"zulu\"). → doc/concepts/jreBundles.md")
        private static final String PROVIDER_ID_KEY = "jdkProviderId";

        @XsdDoc("JDK release identifier in the chosen provider's namespace (e.g. \"17.0.13+11\"). Empty means use the provider's latest release for the project's javaMinVersion. → doc/concepts/jreBundles.md")
        private static final String RELEASE_KEY = "release";

    private String elementName;

    private String providerId = DEFAULT_PROVIDER_ID;

    private String release = DEFAULT_RELEASE;

    /**
     * This initializer runs right after the superclass constructor and before elementName is set,
     * so createModules and any addDependencies override run before subclass fields are
     * initialized.
     */
    private JreModules modules = createModules();

    protected abstract boolean isDefaultProviderOptional();

    public JreBundle(ProjectFile projectFile, String elementName) {
        super(projectFile);
        this.elementName = elementName;
    }

    @Override
    @NotNull
    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(@NotNull String providerId) {
        recordChange(PROVIDER_ID_KEY, this.providerId, providerId);
        this.providerId = providerId;
    }

            public String getReleaseText(boolean toFullPath) {
        return resolvePath(this.release, toFullPath);
    }

    @Override
    @NotNull
    public String getRelease() {
        // Unlike getReleaseText, this always passes toFullPath as true.
        return getReleaseText(true);
    }

    /**
     * Explicit release identifier, in the chosen provider's namespace. Empty means "pick the
     * latest release for the project's {@code javaMinVersion}".
     */
    public void setRelease(String release) {
        recordChange(RELEASE_KEY, this.release, release);
        this.release = release;
    }

    /**
     * Sets the provider and the release from "provider/release"; the release "latest" stands for
     * the provider's latest release, an empty release.
     */
    public void setJdkId(String jdkId) {
        // Splits at the first slash: p/17.0.13+11 gives provider p and release 17.0.13+11, a/b/c
        // gives a and b/c, and p/latest stores an empty release. Without a slash, indexOf returns
        // -1 and substring throws StringIndexOutOfBoundsException.
        int separator = jdkId.indexOf('/');
        setProviderId(jdkId.substring(0, separator));
        String release = jdkId.substring(separator + 1);
        setRelease(release.equals("latest") ? DEFAULT_RELEASE : release);
    }

    public JreModules getModules() {
        return modules;
    }

    @Override
    public final void writeToElement(Element parentElement) {
        Element jreEl = new Element(elementName);
        // When the default provider is optional, the default handed to writeString is empty
        // instead of DEFAULT_PROVIDER_ID.
        writeString(jreEl, PROVIDER_ID_KEY, providerId, isDefaultProviderOptional() ? "" : DEFAULT_PROVIDER_ID);
        writeString(jreEl, RELEASE_KEY, release, "");
        // Modules are written only when they differ from a freshly built default set, which
        // includes whatever addDependencies adds.
        if (!modules.equals(createModules())) {
            modules.writeToElement(jreEl);
        }
        // Subclass fields are written after the common ones and go inside the same element before
        // it is attached.
        writeExtraFields(jreEl);
        attachTo(jreEl, parentElement);
    }

            @XsdFillsElement
    protected void writeExtraFields(Element jreEl) {
    }

    @Override
    public final void readFromElement(Element parentElement) {
        Element jreEl = parentElement.getChild(elementName);
        if (jreEl == null) {
            return;
        }
        providerId = readString(jreEl, PROVIDER_ID_KEY, providerId);
        release = readString(jreEl, RELEASE_KEY, release);
        // The modules read from the same element, and the subclass hook runs last.
        modules.readFromElement(jreEl);
        readExtraFields(jreEl);
    }

    protected void readExtraFields(Element jreEl) {
    }

    @Override
    public void writeSummary(PrintWriter pw, ProjectContext context) {
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"JDK provider", describeProvider()});
        // Shows the raw stored release, which is empty when the latest release is meant, not the
        // resolved text from getRelease.
        list.add(new String[]{"Release", release});
        list.add(new String[]{"Selected modules", describeModules()});
        TableWriter.writeTable(pw, list);
    }

    public String describeModules() {
        return TableWriter.formatList(modules.getModules(), new ModuleElementList.ModuleElementRenderer(this::getConfig), true);
    }

    public String describeProvider() {
        // Any exception from the lookup or from getDisplayName becomes a not-found message naming
        // the id.
        try {
            return JdkProviderRegistry.getProvider(providerId, System.err::println).getDisplayName();
                } catch (Exception exception) {
            return "Provider with ID \"" + providerId + "\" not found";
        }
    }

    public void remapPaths(File from, File to) {
        modules.rebasePaths(from, to);
    }

    @NotNull
    private JreModules createModules() {
        JreModules jreModules = new JreModules(getConfig());
        addDependencies(jreModules.getModules());
        // The modules are wrapped in their own element only when addDependencies added at least
        // one entry.
        jreModules.setWrapInElement(!jreModules.getModules().isEmpty());
        return jreModules;
    }

    protected void addDependencies(List<ConfigSection> deps) {
    }
}
