/*
 * Holds one URL handler's scheme and role as a config section, defaulting to an empty scheme and
 * the VIEWER role. writeExtras wraps both values in a new urlHandler child of the element it gets,
 * passing the defaults to writeString and writeEnum. readExtras reads them straight off its
 * element and falls back to the same defaults. equals and hashCode both use scheme and role, so
 * handlers with equal values hash alike.
 */
package com.install4j.config.launcher;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.report.TableWriter;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.io.PrintWriter;
import java.util.Objects;

import org.jdom2.Element;

/**
 * One macOS URL scheme a launcher registers. The scheme is stored without "://", for example
 * "myapp".
 */
@XsdComplexType
public class UrlHandler extends ConfigSection {

    @XsdElementName
    @XsdDoc("macOS URL scheme handler registered in the launcher's Info.plist (CFBundleURLTypes). \u2192 doc/concepts/launchers.md (URL handlers)")
    public static final String ELEMENT_NAME = "urlHandler";

    @XsdRequired
    @XsdDoc("URL scheme this launcher handles (e.g. 'myapp' for myapp:// URLs).")
    private static final String SCHEME_KEY = "scheme";

    @XsdDoc("Maps to the macOS CFBundleTypeRole key in the launcher's Info.plist.")
    private static final String ROLE_KEY = "role";

    public static final String EMPTY_SCHEME = "";
    public static final MacRole DEFAULT_ROLE = MacRole.VIEWER;

    private String scheme = EMPTY_SCHEME;
    private MacRole role = DEFAULT_ROLE;

    public UrlHandler(ProjectFile projectFile) {
        super(projectFile);
    }

    /**
     * The flag is passed on to resolvePath; equals, hashCode and printSummary use the stored,
     * unresolved scheme instead.
     */
    public String getScheme(boolean resolveVariables) {
        return resolvePath(scheme, resolveVariables);
    }

    /**
     * Unlike the TextContent and VmOptionsFile setters, these setters fire no property change, so
     * listeners are not told of scheme or role edits.
     */
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public MacRole getRole() {
        return role;
    }

    public void setRole(MacRole role) {
        this.role = role;
    }

    @Override
    public void writeExtras(Element e) {
        // Written as a child element of e, while readExtras reads keys from e itself. On read, e
        // must be the urlHandler element.
        Element elem = new Element(ELEMENT_NAME);
        writeString(elem, SCHEME_KEY, scheme, EMPTY_SCHEME);
        writeEnum(elem, ROLE_KEY, role, DEFAULT_ROLE);
        e.addContent(elem);
    }

    @Override
    public void readExtras(Element e) {
        scheme = readString(e, SCHEME_KEY, EMPTY_SCHEME);
        role = (MacRole)readEnum(e, ROLE_KEY, DEFAULT_ROLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UrlHandler that = (UrlHandler) o;
        // Equality covers only the scheme and role; a null scheme makes equals throw.
        return scheme.equals(that.scheme)
                && role == that.role;
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheme, role);
    }

    /**
     * A null role makes role.toString() throw here; the scheme is printed as stored, without
     * resolving variables.
     */
    public void printSummary(PrintWriter writer) {
        TableWriter.writeTable(writer, new String[][]{
                {"Scheme", scheme},
                {"Role", role.toString()},
        });
    }
}
