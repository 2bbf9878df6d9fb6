package com.install4j.dsl.annotations;

import com.welneria.internal.util.TitledElement;
import com.welneria.internal.util.XmlConfigBean;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdWritesStringList;
import com.install4j.api.Util;
import com.welneria.internal.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jdom2.Element;

/**
 * Base for project configuration sections. The owning ProjectFile is held through a WeakReference,
 * so getConfig() returns null once that project has been collected, and variable resolution is
 * then skipped.
 */
@XsdComplexType
public abstract class ConfigSection extends XmlConfigBean implements TitledElement {

    public static final String PATH_LIST_SEPARATOR = "${compiler:sys.pathlistSeparator}";

    private transient WeakReference<ProjectFile> configRef;

    protected ConfigSection(ProjectFile config) {
        this.configRef = new WeakReference<>(config);
    }

    public ProjectFile getConfig() {
        return configRef.get();
    }

    public void setRoot(ProjectFile config, boolean changeVariables) {
        configRef = new WeakReference<>(config);
    }

    /**
     * The text that lists show for this section.
     */
    @Override
    public String getTitle() {
        return toString();
    }

    /**
     * Sections whose shown text can be edited override this; the others keep their text.
     */
    @Override
    public void setTitle(String title) {
    }

    /**
     * Without an attached project, the path comes back unchanged even when resolution is
     * requested.
     */
    protected String resolvePath(String path, boolean resolveVariables) {
        if (resolveVariables && getConfig() != null)
            return getConfig().getProjectOptions().resolveValue(path);
        return path;
    }

    protected String expandVariables(String value, boolean resolveVariables) {
        return resolvePath(value, resolveVariables);
    }

    protected String replaceVariables(String value, boolean resolveVariables) {
        return resolvePath(value, resolveVariables);
    }

    protected List<String> resolvePaths(List<String> paths, boolean resolveVariables) {
        if (resolveVariables && getConfig() != null)
            return paths.stream().map(p -> resolvePath(p, true)).collect(Collectors.toList());
        return paths;
    }

    /**
     * Project variables are resolved first, then environment variables are replaced, then a
     * leading home marker is expanded. Example with '/' as separator: "~/logs" becomes user.home +
     * "/logs", because substring(2) drops the "~" and the separator.
     */
    protected String expandPath(String path, boolean expandVariables) {
        if (expandVariables) {
            String expanded = expandEnvVariables(resolvePath(path, true));
            // a leading "~" followed by a separator stands for the user's home directory
            if (expanded.startsWith("~" + File.separatorChar))
                return System.getProperty("user.home") + File.separator + expanded.substring(2);
            else
                return expanded;
        } else
            return path;
    }

    /**
     * Environment names are case-sensitive outside Windows. On Windows the upper-case name wins
     * over the name as written.
     */
    private String expandEnvVariables(String path) {
        return StringUtil.replaceVariable(path, (varName, defaultValue, exprContext) -> {
            Map<String, String> envMap = System.getenv();
            if (Util.isWindows()) {
                // on Windows, the upper-case variable name is tried first
                String upperCaseValue = envMap.get(varName.toUpperCase());
                if (upperCaseValue != null)
                    return upperCaseValue;
            }
            return envMap.get(varName);
        });
    }

    /**
     * Encoding reads the project's options, so an attached project is required whenever
     * encodeVariables is true.
     */
    protected String toStoredPath(String path, boolean encodeVariables) {
        if (encodeVariables) {
            return getConfig().getProjectOptions().encodeValue(path);
        } else {
            return path;
        }
    }


    /**
     * Only the exact literal "/dev/null" counts as a null output path. Case or trailing separators
     * are not normalized.
     */
    @Override
    protected boolean isNullOutputPath(String path) {
        return path.equals("/dev/null");
    }

    /**
     * Whether writeTo adds an element of its own to the element it is given instead of writing
     * into that element.
     */
    protected boolean createsOwnElement() {
        return false;
    }

    /**
     * Whether the section is one entry of a list, one element each.
     */
    protected boolean isListEntry() {
        return false;
    }

    /**
     * Whether the section is a launchd entry whose identifier is its launchd label.
     */
    protected boolean usesLaunchdLabel() {
        return false;
    }

    /**
     * Whether the section stands for a predefined set rather than for entries of its own.
     */
    protected boolean isPredefined() {
        return false;
    }

    /**
     * Adds the element that the section wrote to parent. An element without attributes and
     * content is left out unless defaults are written, since reading keeps the current values
     * where the element is missing. The element of a section that creates its own element, of a
     * list entry, a launchd entry or a predefined set stands for the section and always goes in.
     */
    protected void attachElement(Element child, Element parent) {
        if (isWriteDefaults() || createsOwnElement() || isListEntry() || usesLaunchdLabel() || isPredefined()
                || child.hasAttributes() || !child.getContent().isEmpty()) {
            parent.addContent(child);
        }
    }

    @XsdWritesStringList
    protected final void writeListIfChanged(Element parentElement, String childName, List<String> newList, List<String> oldList) {
        // an unchanged list is only written when defaults are written as well
        if (isWriteDefaults() || !Objects.equals(newList, oldList))
            writeStringList(parentElement, childName, newList);
    }

    /**
     * Fills the caller's list in place. The list keeps its defaults when the child element is
     * absent, and an empty child element leaves it empty.
     */
    protected final void readStringList(Element parentElement, String childName, List<String> defaults) {
        Element childElement = parentElement.getChild(childName);
        if (childElement != null) {
            defaults.clear();
            for (Element stringElement : childElement.getChildren()) {
                defaults.add(stringElement.getText());
            }
        }
    }

}
