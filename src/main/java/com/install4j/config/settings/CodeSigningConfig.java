/*
 * Stores the code-signing settings for Windows and macOS, writes them to and reads them from the
 * project XML, and prints them as a summary table. Simple values live in fields of this class. The
 * PKCS #11, keystore and digest-signing values live in five nested sections that are built in the
 * constructor and stored under the same codeSigning element. writeToElement builds that element in
 * this order: attributes, then nested sections, then lists. It then attaches the element to the
 * parent. readFromElement finds the element by name and lays its contents over the current values.
 * Setters fire property changes, while reading and relocating assign fields directly, so listeners
 * hear only setter edits.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementAs;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.ProjectConfig;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the code-signing section of a project: per-platform enable flags, the key source with its
 * source-specific settings, and macOS notarization. The nested sections are final and owned here,
 * so persistence, listeners and reset are forwarded to each of them.
 */
@XsdComplexType
public class CodeSigningConfig extends com.install4j.dsl.annotations.ConfigSection implements com.install4j.config.SummaryWriter {
    /**
     * writeToElement creates a child with this name and readFromElement looks it up with getChild,
     * so both depend on this one constant. If it were renamed, readFromElement would find nothing
     * in files written earlier and would return without reading.
     */
    @XsdElementName
    @XsdDoc("Code-signing settings for Windows .exe and macOS .app/.dmg/.pkg artifacts. → doc/concepts/codeSigning.md")
    private static final String ELEMENT_NAME = "codeSigning";

    /**
     * Each key here has two roles: it is the attribute or list name used by writeToElement and
     * readFromElement, and it is the property name in the matching setter's change event. A
     * listener registered for one property must therefore use these exact strings.
     */
    @XsdDoc("When true, macOS artifacts are signed during the build. Requires the configured macKeySource to be set up correctly.")
    private static final String MAC_ENABLED_KEY = "macEnabled";

    @XsdDoc("Where the macOS signing key comes from. → doc/concepts/codeSigning.md")
    private static final String MAC_KEY_SOURCE_KEY = "macKeySource";

    @XsdDoc("Path to the .p12 file containing the macOS signing key and certificate chain. Used only when macKeySource=\"pkcs12\".")
    private static final String MAC_PKCS12_FILE_KEY = "macPkcs12File";

    @XsdDoc("When true, Windows artifacts are signed during the build.")
    private static final String WINDOWS_ENABLED_KEY = "windowsEnabled";

    @XsdDoc("Where the Windows signing key comes from. → doc/concepts/codeSigning.md")
    private static final String WINDOWS_KEY_SOURCE_KEY = "windowsKeySource";

    @XsdDoc("Path to the .p12 file containing the Windows signing key and certificate chain. Used only when windowsKeySource=\"pkcs12\".")
    private static final String WINDOWS_PKCS12_FILE_KEY = "windowsPkcs12File";

    @XsdDoc("Path to a custom signing executable. Used only when windowsKeySource=\"executable\".")
    private static final String WINDOWS_EXECUTABLE_KEY = "windowsExecutable";

    @XsdDoc("Directory containing the certificate files used by signtool when windowsKeySource=\"windows\". Empty defaults to the system certificate store.")
    private static final String WINDOWS_CERT_DIR_KEY = "windowsCertDir";

    @XsdDoc("Glob patterns for additional Windows binaries inside the installer payload that should be signed (DLLs, helpers, etc.).")
    private static final String WINDOWS_ADDITIONAL_BINARIES_KEY = "windowsAdditionalBinaries";

    /**
     * This key and the next two have no XsdDoc and are never written as attributes by this class.
     * The constructor passes them to CertificateSelector and DigestSigningCommand as the names of
     * those sections' own child elements.
     */
    private static final String WINDOWS_KEYSTORE_ID_KEY = "windowsKeystoreIdentifier";

    private static final String WINDOWS_DIGEST_SIGNING_EXECUTABLE_KEY = "windowsDigestSigningExecutable";

    private static final String MAC_DIGEST_SIGNING_EXECUTABLE_KEY = "macDigestSigningExecutable";

    @XsdDoc("Glob patterns for additional macOS binaries inside the bundle that should be signed (.dylib, .so, .jnilib by default).")
    private static final String MAC_ADDITIONAL_BINARIES_KEY = "macAdditionalBinaries";

    @XsdDoc("Glob patterns for jars whose embedded native libraries should be searched and individually signed.")
    private static final String MAC_SEARCHED_JARS_KEY = "macSearchedJars";

    @XsdDoc("Glob patterns for directories within the bundle that should NOT be searched for binaries to sign.")
    private static final String MAC_EXCLUDED_DIRS_KEY = "macExcludedDirs";

    @XsdDoc("When true, macOS artifacts are submitted to Apple for notarization after signing. Requires macApiIssuer/macApiKey/macApiPrivateKey. → doc/concepts/codeSigning.md")
    private static final String MAC_NOTARIZE_KEY = "macNotarize";

    @XsdDoc("App Store Connect API issuer ID (UUID). Used only when macNotarize=true.")
    private static final String MAC_API_ISSUER_KEY = "macApiIssuer";

    @XsdDoc("App Store Connect API key ID. Used only when macNotarize=true.")
    private static final String MAC_API_KEY_KEY = "macApiKey";

    @XsdDoc("Path to the App Store Connect API private key file (.p8). Used only when macNotarize=true.")
    private static final String MAC_API_PRIVATE_KEY_KEY = "macApiPrivateKey";

    /**
     * Defaults also mark what to omit: writeToElement leaves out any attribute or list equal to
     * its default. Changing a default therefore changes how existing project files read back.
     */
    private static final boolean DEFAULT_MAC_ENABLED = false;
    /**
     * Both key sources default to PKCS12, and writeToElement leaves out the attribute while the
     * source stays PKCS12. A file with no macKeySource therefore yields PKCS12 only when it is
     * read into a newly built section, because readFromElement falls back to the current value.
     */
    private static final KeySourceType DEFAULT_MAC_KEY_SOURCE = KeySourceType.PKCS12;
    private static final String DEFAULT_MAC_PKCS12_FILE = "";
    private static final boolean DEFAULT_WINDOWS_ENABLED = false;
    private static final KeySourceType DEFAULT_WINDOWS_KEY_SOURCE = KeySourceType.PKCS12;
    private static final String DEFAULT_WINDOWS_PKCS12_FILE = "";
    private static final String DEFAULT_WINDOWS_EXECUTABLE = "";
    private static final String DEFAULT_WINDOWS_CERT_DIR = "";
    /**
     * Together with "*.jar" for searched jars, these three patterns are the only non-empty list
     * defaults. A new section already holds *.dylib, *.so and *.jnilib as macOS additional
     * binaries.
     */
    private static final List<String> DEFAULT_MAC_ADDITIONAL_BINARIES = Arrays.asList("*.dylib", "*.so", "*.jnilib");
    private static final List<String> DEFAULT_WINDOWS_ADDITIONAL_BINARIES = Collections.emptyList();
    private static final List<String> DEFAULT_MAC_SEARCHED_JARS = List.of("*.jar");
    private static final List<String> DEFAULT_MAC_EXCLUDED_DIRS = Collections.emptyList();
    private static final boolean DEFAULT_MAC_NOTARIZE = false;
    private static final String DEFAULT_MAC_API_ISSUER = "";
    private static final String DEFAULT_MAC_API_KEY = "";
    private static final String DEFAULT_MAC_API_PRIVATE_KEY = "";

    /**
     * Every simple field starts at its default, so a new instance writes no attributes of its own
     * until a setter or readFromElement changes one.
     */
    private boolean macEnabled = DEFAULT_MAC_ENABLED;
    private KeySourceType macKeySource = DEFAULT_MAC_KEY_SOURCE;
    private String macPkcs12File = DEFAULT_MAC_PKCS12_FILE;
    /**
     * Nested sections are created once in the constructor and never replaced. Callers change them
     * through their own setters.
     */
    private final MacSigningConfig macPkcs11Settings;
    /**
     * macDigestSigner and windowsDigestSigner have the same type. Only the name passed in the
     * constructor keeps their XML elements apart, so the two key constants must stay different.
     */
    @XsdElementAs("macDigestSigningExecutable")
    private final DigestSigningCommand macDigestSigner;
    private boolean windowsEnabled = DEFAULT_WINDOWS_ENABLED;
    private KeySourceType windowsKeySource = DEFAULT_WINDOWS_KEY_SOURCE;
    private String windowsPkcs12File = DEFAULT_WINDOWS_PKCS12_FILE;
    private String windowsExecutable = DEFAULT_WINDOWS_EXECUTABLE;
    private String windowsCertDir = DEFAULT_WINDOWS_CERT_DIR;
    /**
     * readFromElement hands these lists to readStringList without reassigning them, so they start
     * as mutable copies. The fixed-size Arrays.asList and immutable List.of defaults are never
     * used directly.
     */
    private List<String> windowsAdditionalBinaries = new ArrayList<>(DEFAULT_WINDOWS_ADDITIONAL_BINARIES);
    /**
     * The field keeps the concrete WindowsSigningConfig type, and writeSummary calls getLibrary
     * and getIdentifier on it. The public getter exposes it only as AbstractSigningConfig.
     */
    private final WindowsSigningConfig windowsPkcs11Settings;
    @XsdElementAs("windowsKeystoreIdentifier")
    private final CertificateSelector windowsKeystore;
    @XsdElementAs("windowsDigestSigningExecutable")
    private final DigestSigningCommand windowsDigestSigner;
    /**
     * Each instance gets its own copy of each list, so filling a list in place during
     * readFromElement, or editing one through getMacSearchedJars, never affects another instance.
     */
    private List<String> macAdditionalBinaries = new ArrayList<>(DEFAULT_MAC_ADDITIONAL_BINARIES);
    private List<String> macSearchedJars = new ArrayList<>(DEFAULT_MAC_SEARCHED_JARS);
    private List<String> macExcludedDirs = new ArrayList<>(DEFAULT_MAC_EXCLUDED_DIRS);
    private boolean macNotarize = DEFAULT_MAC_NOTARIZE;
    private String macApiIssuer = DEFAULT_MAC_API_ISSUER;
    private String macApiKey = DEFAULT_MAC_API_KEY;
    private String macApiPrivateKey = DEFAULT_MAC_API_PRIVATE_KEY;

    /**
     * Every nested section shares pf. The names passed to CertificateSelector and
     * DigestSigningCommand are the element names they read and write, and they match the
     * XsdElementAs values on the fields.
     */
    public CodeSigningConfig(com.install4j.dsl.annotations.ProjectFile pf) {
        // super(pf) runs first, then the field initialisers above, and only after them are the
        // five nested sections created, each bound to the same pf.
        super(pf);
        windowsPkcs11Settings=new WindowsSigningConfig(pf);
        macPkcs11Settings=new MacSigningConfig(pf);
        windowsKeystore=new CertificateSelector(WINDOWS_KEYSTORE_ID_KEY, pf);
        windowsDigestSigner=new DigestSigningCommand(WINDOWS_DIGEST_SIGNING_EXECUTABLE_KEY, pf);
        macDigestSigner=new DigestSigningCommand(MAC_DIGEST_SIGNING_EXECUTABLE_KEY, pf);
    }

    public boolean isMacEnabled() {
        return macEnabled;
    }

    /**
     * Like every setter here, the change event fires before the field is assigned. A listener that
     * calls the getter during the event sees the old value.
     */
    public void setMacEnabled(boolean macEnabled) {
        firePropertyChange(MAC_ENABLED_KEY, this.macEnabled, macEnabled);
        this.macEnabled = macEnabled;
    }

    public KeySourceType getMacKeySource() {
        return macKeySource;
    }

    public void setMacKeySource(KeySourceType macKeySource) {
        firePropertyChange(MAC_KEY_SOURCE_KEY, this.macKeySource, macKeySource);
        this.macKeySource = macKeySource;
    }

    /**
     * File-type settings go through expandPath. windowsExecutable, the command line and the API
     * values go through resolvePath instead.
     */
    public String getMacPkcs12File(boolean resolve) {
        // writeSummary does not call this getter; it prints the stored macPkcs12File text
        // directly.
        return expandPath(macPkcs12File, resolve);
    }

    public void setMacPkcs12File(String macPkcs12File) {
        firePropertyChange(MAC_PKCS12_FILE_KEY, this.macPkcs12File, macPkcs12File);
        this.macPkcs12File = macPkcs12File;
    }

    public boolean isWindowsEnabled() {
        return windowsEnabled;
    }

    public void setWindowsEnabled(boolean windowsEnabled) {
        firePropertyChange(WINDOWS_ENABLED_KEY, this.windowsEnabled, windowsEnabled);
        this.windowsEnabled = windowsEnabled;
    }

    public KeySourceType getWindowsKeySource() {
        return windowsKeySource;
    }

    public void setWindowsKeySource(KeySourceType windowsKeySource) {
        firePropertyChange(WINDOWS_KEY_SOURCE_KEY, this.windowsKeySource, windowsKeySource);
        this.windowsKeySource = windowsKeySource;
    }

    public String getWindowsPkcs12File(boolean resolve) {
        return expandPath(windowsPkcs12File, resolve);
    }

    public void setWindowsPkcs12File(String windowsPkcs12File) {
        firePropertyChange(WINDOWS_PKCS12_FILE_KEY, this.windowsPkcs12File, windowsPkcs12File);
        this.windowsPkcs12File = windowsPkcs12File;
    }

    public String getWindowsExecutable(boolean resolve) {
        // Unlike the .p12 paths, the executable goes through resolvePath, is saved with
        // writeAttribute rather than writePathAttribute, and is left alone by relocatePaths.
        return resolvePath(windowsExecutable, resolve);
    }

    public void setWindowsExecutable(String windowsExecutable) {
        firePropertyChange(WINDOWS_EXECUTABLE_KEY, this.windowsExecutable, windowsExecutable);
        this.windowsExecutable = windowsExecutable;
    }

    public String getWindowsCertDir(boolean resolve) {
        return expandPath(windowsCertDir, resolve);
    }

    public void setWindowsCertDir(String windowsCertDir) {
        firePropertyChange(WINDOWS_CERT_DIR_KEY, this.windowsCertDir, windowsCertDir);
        this.windowsCertDir = windowsCertDir;
    }

    /**
     * Both PKCS #11 getters return the live nested section. Edits made through its setters reach
     * listeners added on this class, because addPropertyChangeListener forwards to it.
     */
    public AbstractSigningConfig getWindowsPkcs11Settings(){
        return windowsPkcs11Settings;
    }

    public AbstractSigningConfig getMacPkcs11Settings(){return macPkcs11Settings;}

    /**
     * The keystore appears in writeSummary only for the WINDOWS key source. It is still written,
     * read and reset whichever source is chosen.
     */
    public CertificateSelector getWindowsKeystore() {
        return windowsKeystore;
    }

    /**
     * Both digest signers are saved whatever the key source. writeSummary shows a signer's
     * certificate file only for DIGEST_SIGNING_EXECUTABLE.
     */
    public DigestSigningCommand getMacDigestSigner() {
        return macDigestSigner;
    }

    public DigestSigningCommand getWindowsDigestSigner() {
        return windowsDigestSigner;
    }

    /**
     * Returns the result of resolvePaths rather than the field. Use the setter to change the
     * stored list.
     */
    public List<String> getWindowsAdditionalBinaries(boolean resolve) {
        return resolvePaths(windowsAdditionalBinaries, resolve);
    }

    /**
     * The given list is stored as is, without a copy. The next readFromElement fills it in place,
     * so it must be mutable.
     */
    public void setWindowsAdditionalBinaries(List<String> windowsAdditionalBinaries) {
        firePropertyChange(WINDOWS_ADDITIONAL_BINARIES_KEY, this.windowsAdditionalBinaries, windowsAdditionalBinaries);
        this.windowsAdditionalBinaries = windowsAdditionalBinaries;
    }

    public List<String> getMacAdditionalBinaries(boolean resolve) {
        return resolvePaths(macAdditionalBinaries, resolve);
    }

    /**
     * The list is stored as given, just as in the Windows setter, so a later readFromElement fills
     * this same object in place.
     */
    public void setMacAdditionalBinaries(List<String> macAdditionalBinaries) {
        firePropertyChange(MAC_ADDITIONAL_BINARIES_KEY, this.macAdditionalBinaries, macAdditionalBinaries);
        this.macAdditionalBinaries = macAdditionalBinaries;
    }

    /**
     * Returns the live field. Editing it changes the configuration without firing a property
     * change.
     */
    public List<String> getMacSearchedJars() {
        return macSearchedJars;
    }

    public void setMacSearchedJars(List<String> macSearchedJars) {
        firePropertyChange(MAC_SEARCHED_JARS_KEY, this.macSearchedJars, macSearchedJars);
        this.macSearchedJars = macSearchedJars;
    }

    public List<String> getMacExcludedDirs() {
        return macExcludedDirs;
    }

    public void setMacExcludedDirs(List<String> macExcludedDirs) {
        firePropertyChange(MAC_EXCLUDED_DIRS_KEY, this.macExcludedDirs, macExcludedDirs);
        this.macExcludedDirs = macExcludedDirs;
    }

    public boolean isMacNotarize() {
        return macNotarize;
    }

    public void setMacNotarize(boolean macNotarize) {
        firePropertyChange(MAC_NOTARIZE_KEY, this.macNotarize, macNotarize);
        this.macNotarize = macNotarize;
    }

    /**
     * The three API values are stored unexpanded. Expansion happens only when expand is true.
     */
    @NotNull
    public String getMacApiIssuer(boolean expand) {
        return resolvePath(macApiIssuer, expand);
    }

    public void setMacApiIssuer(String macApiIssuer) {
        firePropertyChange(MAC_API_ISSUER_KEY, this.macApiIssuer, macApiIssuer);
        this.macApiIssuer = macApiIssuer;
    }

    @NotNull
    public String getMacApiKey(boolean expand) {
        return resolvePath(macApiKey, expand);
    }

    public void setMacApiKey(String macApiKey) {
        firePropertyChange(MAC_API_KEY_KEY, this.macApiKey, macApiKey);
        this.macApiKey = macApiKey;
    }

    @NotNull
    public String getMacApiPrivateKey(boolean expand) {
        return resolvePath(macApiPrivateKey, expand);
    }

    public void setMacApiPrivateKey(String macApiPrivateKey) {
        firePropertyChange(MAC_API_PRIVATE_KEY_KEY, this.macApiPrivateKey, macApiPrivateKey);
        this.macApiPrivateKey = macApiPrivateKey;
    }
    
    @Override
    public void writeToElement(Element element) {
        // Values equal to their defaults are skipped, so an untouched section writes only what the
        // nested sections add.
        Element e = new Element(CodeSigningConfig.ELEMENT_NAME);
        // These two attributes are written only when they differ from false and PKCS12. For
        // example, turning on macOS signing with a PKCS12 key writes macEnabled="true" but no
        // macKeySource.
        writeAttribute(e, MAC_ENABLED_KEY, macEnabled, DEFAULT_MAC_ENABLED);
        writeAttribute(e, MAC_KEY_SOURCE_KEY, macKeySource, DEFAULT_MAC_KEY_SOURCE);
        // Only the two .p12 paths use writePathAttribute, which matches the readPath calls in
        // readFromElement. Every other string uses writeAttribute and readString.
        writePathAttribute(e, MAC_PKCS12_FILE_KEY, macPkcs12File, DEFAULT_MAC_PKCS12_FILE);
        writeAttribute(e, WINDOWS_ENABLED_KEY, windowsEnabled, DEFAULT_WINDOWS_ENABLED);
        writeAttribute(e, WINDOWS_KEY_SOURCE_KEY, windowsKeySource, DEFAULT_WINDOWS_KEY_SOURCE);
        writePathAttribute(e, WINDOWS_PKCS12_FILE_KEY, windowsPkcs12File, DEFAULT_WINDOWS_PKCS12_FILE);
        writeAttribute(e, WINDOWS_EXECUTABLE_KEY, windowsExecutable, DEFAULT_WINDOWS_EXECUTABLE);
        writeAttribute(e, WINDOWS_CERT_DIR_KEY, windowsCertDir, DEFAULT_WINDOWS_CERT_DIR);
        // The notarization flag and the three API strings are written whether or not macEnabled is
        // set. Each appears only when it differs from false or the empty string.
        writeAttribute(e, MAC_NOTARIZE_KEY, macNotarize, DEFAULT_MAC_NOTARIZE);
        writeAttribute(e, MAC_API_ISSUER_KEY, macApiIssuer, DEFAULT_MAC_API_ISSUER);
        writeAttribute(e, MAC_API_KEY_KEY, macApiKey, DEFAULT_MAC_API_KEY);
        writeAttribute(e, MAC_API_PRIVATE_KEY_KEY, macApiPrivateKey, DEFAULT_MAC_API_PRIVATE_KEY);
        // The nested sections write into e, the codeSigning element, which is also where
        // readFromElement later hands them their parent.
        windowsPkcs11Settings.writeToElement(e);
        macPkcs11Settings.writeToElement(e);
        windowsKeystore.writeToElement(e);
        windowsDigestSigner.writeToElement(e);
        macDigestSigner.writeToElement(e);
        // With all four lists unchanged, none of these calls adds anything. Adding "*.dll" to the
        // Windows list makes only windowsAdditionalBinaries appear.
        writeListIfChanged(e, WINDOWS_ADDITIONAL_BINARIES_KEY, windowsAdditionalBinaries, DEFAULT_WINDOWS_ADDITIONAL_BINARIES);
        writeListIfChanged(e, MAC_ADDITIONAL_BINARIES_KEY, macAdditionalBinaries, DEFAULT_MAC_ADDITIONAL_BINARIES);
        writeListIfChanged(e, MAC_SEARCHED_JARS_KEY, macSearchedJars, DEFAULT_MAC_SEARCHED_JARS);
        writeListIfChanged(e, MAC_EXCLUDED_DIRS_KEY, macExcludedDirs, DEFAULT_MAC_EXCLUDED_DIRS);
        // e is attached to the parent only after every attribute, nested section and list has been
        // added to it. If a nested writer throws, no partly built codeSigning element reaches the
        // parent.
        appendElement(e, element);
    }

    @Override
    public void readFromElement(Element element) {
        // Without a codeSigning child, every field, nested sections included, keeps its current
        // value. Nothing is reset.
        Element e = element.getChild(CodeSigningConfig.ELEMENT_NAME);
        if (e == null) {
            return;
        }
        // The current value is the fallback for each read, so an absent attribute keeps the old
        // value rather than the default. Call reset first to start from the defaults.
        macEnabled = readBoolean(e, MAC_ENABLED_KEY, macEnabled);
        // Loading uses plain assignments instead of the setters, so it fires no property change
        // events. Listeners must read the getters again after readFromElement. The cast narrows
        // what readEnum returns back to KeySourceType.
        macKeySource = (KeySourceType) readEnum(e, MAC_KEY_SOURCE_KEY, macKeySource);
        macPkcs12File = readPath(e, MAC_PKCS12_FILE_KEY, macPkcs12File);
        windowsEnabled = readBoolean(e, WINDOWS_ENABLED_KEY, windowsEnabled);
        windowsKeySource = (KeySourceType) readEnum(e, WINDOWS_KEY_SOURCE_KEY, windowsKeySource);
        windowsPkcs12File = readPath(e, WINDOWS_PKCS12_FILE_KEY, windowsPkcs12File);
        // windowsExecutable, windowsCertDir and the three API strings are read with readString,
        // which matches the writeAttribute calls that stored them.
        windowsExecutable = readString(e, WINDOWS_EXECUTABLE_KEY, windowsExecutable);
        windowsCertDir = readString(e, WINDOWS_CERT_DIR_KEY, windowsCertDir);
        macNotarize = readBoolean(e, MAC_NOTARIZE_KEY, macNotarize);
        macApiIssuer = readString(e, MAC_API_ISSUER_KEY, macApiIssuer);
        macApiKey = readString(e, MAC_API_KEY_KEY, macApiKey);
        macApiPrivateKey = readString(e, MAC_API_PRIVATE_KEY_KEY, macApiPrivateKey);
        // These calls fill the existing lists in place. Nothing is assigned back.
        readStringList(e, WINDOWS_ADDITIONAL_BINARIES_KEY, windowsAdditionalBinaries);
        readStringList(e, MAC_ADDITIONAL_BINARIES_KEY, macAdditionalBinaries);
        readStringList(e, MAC_SEARCHED_JARS_KEY, macSearchedJars);
        readStringList(e, MAC_EXCLUDED_DIRS_KEY, macExcludedDirs);
        // Nested sections read from the codeSigning element, the same parent they write into.
        windowsKeystore.readFromElement(e);
        // DigestSigningCommand finds its child by name with getChild. Reading the digest signers
        // in a different order from the one writeToElement used therefore changes nothing.
        windowsDigestSigner.readFromElement(e);
        windowsPkcs11Settings.readFromElement(e);
        macPkcs11Settings.readFromElement(e);
        macDigestSigner.readFromElement(e);
    }

    /**
     * Only the two .p12 paths and the API private key path are rebased from oldFile to newFile.
     * The cert dir, the executable and the glob lists keep their stored text.
     */
    public void relocatePaths(File oldFile, File newFile) {
        // The rebased values are assigned directly, so relocation fires no property change events.
        macPkcs12File = ProjectConfig.resolveReference(macPkcs12File, oldFile, newFile);
        windowsPkcs12File = ProjectConfig.resolveReference(windowsPkcs12File, oldFile, newFile);
        macApiPrivateKey = ProjectConfig.resolveReference(macApiPrivateKey, oldFile, newFile);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // super handles this class's own properties, and the five forwarding calls make the same
        // listener hear every nested section as well. One registration therefore covers the whole
        // code-signing block.
        super.addPropertyChangeListener(listener);
        windowsPkcs11Settings.addPropertyChangeListener(listener);
        macPkcs11Settings.addPropertyChangeListener(listener);
        windowsKeystore.addPropertyChangeListener(listener);
        windowsDigestSigner.addPropertyChangeListener(listener);
        macDigestSigner.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // The property name is passed unchanged to each nested section and matched against their
        // keys too. Both digest signers use certificateFile as the name in setCertificateFile, so
        // a listener for "certificateFile" hears changes from either one.
        super.addPropertyChangeListener(propertyName, listener);
        windowsPkcs11Settings.addPropertyChangeListener(propertyName, listener);
        macPkcs11Settings.addPropertyChangeListener(propertyName, listener);
        windowsKeystore.addPropertyChangeListener(propertyName, listener);
        windowsDigestSigner.addPropertyChangeListener(propertyName, listener);
        macDigestSigner.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // Removal mirrors addition call for call. A listener added through this class should also
        // be removed through it; otherwise the nested sections still hold it.
        super.removePropertyChangeListener(propertyName, listener);
        windowsPkcs11Settings.removePropertyChangeListener(propertyName, listener);
        macPkcs11Settings.removePropertyChangeListener(propertyName, listener);
        windowsKeystore.removePropertyChangeListener(propertyName, listener);
        windowsDigestSigner.removePropertyChangeListener(propertyName, listener);
        macDigestSigner.removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
        windowsPkcs11Settings.removePropertyChangeListener(listener);
        macPkcs11Settings.removePropertyChangeListener(listener);
        windowsKeystore.removePropertyChangeListener(listener);
        windowsDigestSigner.removePropertyChangeListener(listener);
        macDigestSigner.removePropertyChangeListener(listener);
    }

    @Override
    public void reset() {
        // The nested sections are final and cannot be replaced, so after super.reset each one is
        // asked to reset its own values.
        super.reset();
        windowsPkcs11Settings.reset();
        macPkcs11Settings.reset();
        windowsKeystore.reset();
        windowsDigestSigner.reset();
        macDigestSigner.reset();
    }

    @Override
    public void writeSummary(PrintWriter out, com.install4j.gui.ProjectContext context) {
        // Each row is a two-cell array of label and value, collected first and written once at the
        // end. With both platforms disabled, the table has only the two "Sign ... media files"
        // rows.
        List<String[]> rows = new ArrayList<>();

        rows.add(new String[]{"Sign Windows media files", com.install4j.report.TableWriter.formatBoolean(windowsEnabled)});
        // Source-specific rows appear only when signing is enabled. For example, Windows with
        // PKCS11 gives four rows: the flag, the source, the library and the certificate
        // identifier.
        if (windowsEnabled) {
            rows.add(new String[]{"Windows key source", windowsKeySource.toString()});
            switch (windowsKeySource) {
                case PKCS12 -> {
                    // The stored, unexpanded .p12 text is printed, and getLibrary and
                    // getCertificateFile are likewise called with false.
                    rows.add(new String[]{"Certificate file", windowsPkcs12File});
                }
                case WINDOWS -> {
                    rows.add(new String[]{"Certificate", windowsKeystore.toString()});
                }
                case PKCS11 -> {
                    rows.add(new String[]{"PKCS #11 library", windowsPkcs11Settings.getLibrary(false)});
                    rows.add(new String[]{"Certificate", windowsPkcs11Settings.getIdentifier().toString()});
                }
                case DIGEST_SIGNING_EXECUTABLE -> {
                    rows.add(new String[]{"Certificate", windowsDigestSigner.getCertificateFile(false)});
                }
            }
        }
        rows.add(new String[]{"Sign macOS media files", com.install4j.report.TableWriter.formatBoolean(macEnabled)});
        if (macEnabled) {
            rows.add(new String[]{"macOS key source", macKeySource.toString()});
            // This switch has no WINDOWS case, so a macOS source of WINDOWS adds only the "macOS
            // key source" row.
            switch (macKeySource) {
                case PKCS12 -> {
                    rows.add(new String[]{"Certificate file", macPkcs12File});
                }
                case PKCS11 -> {
                    rows.add(new String[]{"PKCS #11 library", macPkcs11Settings.getLibrary(false)});
                    rows.add(new String[]{"Certificate", macPkcs11Settings.getIdentifier().toString()});
                }
                case DIGEST_SIGNING_EXECUTABLE -> {
                    rows.add(new String[]{"Certificate", macDigestSigner.getCertificateFile(false)});
                }
            }
            // Empty lists print "(none)". Entries are joined with a bare comma, so the defaults
            // show as "*.dylib,*.so,*.jnilib".
            rows.add(new String[]{"Additional binaries", macAdditionalBinaries.isEmpty() ? "(none)" : String.join(",", macAdditionalBinaries)});
            rows.add(new String[]{"Jars to be scanned", macSearchedJars.isEmpty() ? "(none)" : String.join(",", macSearchedJars)});
            rows.add(new String[]{"Excluded dirs for scanning", macExcludedDirs.isEmpty() ? "(none)" : String.join(",", macExcludedDirs)});
            // Notarization rows appear only under macEnabled. macOS with PKCS12 and notarization
            // on gives ten macOS rows: flag, source, file, the three lists, the notarize flag and
            // the three API values.
            rows.add(new String[]{"Notarize media files", com.install4j.report.TableWriter.formatBoolean(macNotarize)});
            if (macNotarize) {
                // The three API values are printed as stored, without resolvePath expansion.
                rows.add(new String[]{"ASC API Issuer", macApiIssuer});
                rows.add(new String[]{"ASC API Key", macApiKey});
                rows.add(new String[]{"ASC API Private Key", macApiPrivateKey});
            }
        }

        com.install4j.report.TableWriter.writeTable(out, rows);
    }
}
