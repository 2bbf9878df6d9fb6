/*
 * Reads, writes and compares the URL pattern of a launcher's URL handler entry, kept as one string
 * attribute on the element named by elementName. Reading and writing go through
 * readStringAttribute and writeAttribute from LauncherAssociation, with the empty default used on
 * both sides. getExtension and setExtension are the accessors for that pattern. Equality and
 * hashing combine the launcher id with the pattern.
 */
package com.install4j.config.launcher2;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.Objects;

import org.jdom2.Element;

@XsdComplexType
public final class LauncherUrlHandler extends LauncherAssociation {
    @XsdElementName
    public static final String elementName = "urlHandler";

    @XsdDoc("URL pattern this launcher handles. Two modes: a URL scheme like \"myapp\" registers a custom URL protocol (myapp:// URIs open this launcher); an HTTPS URL like \"https://example.com\" registers the launcher as the App URI Handler for that host (https://example.com/... URIs open this launcher instead of the browser, provided the host serves /.well-known/windows-app-web-link.json listing this package's family name).")
    @XsdRequired
    public static final String urlPatternAttribute = "urlPattern";
    public static final String defaultValue = "";

    /**
     * Starts as the empty default, so a handler that has never been read or set writes the same
     * value a missing attribute reads back as.
     */
    private String urlPattern = defaultValue;

    public LauncherUrlHandler(ProjectFile config) {
        super(config);
    }

    @Override
    protected String getElementName() {
        return elementName;
    }

    /**
     * Returns the stored URL pattern after passing it through resolvePath with the caller's expand
     * flag, so the caller chooses between the raw or the resolved form.
     */
    public String getExtension(boolean expand) {
        return resolvePath(urlPattern, expand);
    }

    /**
     * Stores the argument as the URL pattern with no check and no property change event.
     */
    public void setExtension(String extension) {
        this.urlPattern = extension;
    }

    @Override
    protected void writeContent(Element tag) {
        // The default is passed along with the value, so the writer can compare the two.
        writeAttribute(tag, urlPatternAttribute, urlPattern, defaultValue);
    }

    @Override
    protected void readContent(Element tag) {
        // A tag without the attribute resets the pattern to the empty default instead of keeping
        // the previous value.
        urlPattern = readStringAttribute(tag, urlPatternAttribute, defaultValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means an instance is never equal to an
        // instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        LauncherUrlHandler that = (LauncherUrlHandler) o;
        // The same two values feed hashCode, so equal handlers always hash alike; urlPattern must
        // not be null here, or equals throws.
        return getLauncherId().equals(that.getLauncherId()) &&
                urlPattern.equals(that.urlPattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getLauncherId(), urlPattern);
    }
}
