/*
 * Holds a project's auto-update options: optional lower and upper installed-version bounds, each
 * gated by its own flag, plus a list of per-language comment files and a list of name/value
 * attributes. Setters report the old and new value to recordChange before assigning.
 * readFromElement and writeToElement map the fields to and from an autoUpdate child element, and
 * printSummary renders the settings as HTML table rows. The comment-file list also serves lookups
 * by language id and path remapping, and hasValidVersionBounds checks that each enabled bound has
 * text.
 */
package com.install4j.config.settings;

import com.welneria.internal.text.HtmlUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.report.TableWriter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public class AutoUpdateSettings extends ConfigSection {
        @XsdElementName
    @XsdDoc("Auto-update descriptor settings. → doc/concepts/autoUpdate.md, doc/concepts/backgroundAutoUpdate.md")
    private static final String ELEMENT_NAME = "autoUpdate";
            @XsdDoc("When true, only installations whose installed version is at least minUpdatableVersion are offered this update.")
    private static final String USE_MIN_VERSION_KEY = "useMinUpdatableVersion";

            @XsdDoc("Lower-bound installed version that this update applies to. Effective when useMinUpdatableVersion=true.")
    private static final String MIN_VERSION_KEY = "minUpdatableVersion";

            @XsdDoc("When true, only installations whose installed version is at most maxUpdatableVersion are offered this update.")
    private static final String USE_MAX_VERSION_KEY = "useMaxUpdatableVersion";

            @XsdDoc("Upper-bound installed version that this update applies to. Effective when useMaxUpdatableVersion=true.")
    private static final String MAX_VERSION_KEY = "maxUpdatableVersion";

    /**
     * These keys serve both as recordChange keys and as the names of the wrapper child elements
     * for the two lists.
     */
    private static final String COMMENT_FILES_KEY = "commentFiles";
    private static final String CUSTOM_ATTRIBUTES_KEY = "customAttributes";

    /**
     * The defaults seed the fields below and are handed to the write helpers alongside each value.
     */
    private static final boolean DEFAULT_USE_MIN_VERSION = false;
    private static final String DEFAULT_MIN_VERSION = "";
    private static final boolean DEFAULT_USE_MAX_VERSION = false;
    private static final String DEFAULT_MAX_VERSION = "";

    private boolean useMinUpdatableVersion = DEFAULT_USE_MIN_VERSION;
    private String minUpdatableVersion = DEFAULT_MIN_VERSION;
    private boolean useMaxUpdatableVersion = DEFAULT_USE_MAX_VERSION;
    private String maxUpdatableVersion = DEFAULT_MAX_VERSION;
    /**
     * Both lists are held by reference: the getters hand out the live list, and the readers clear
     * and refill it in place.
     */
    private List<ReleaseNotesFile> commentFiles = new ArrayList<>();
    private List<CustomAttribute> customAttributes = new ArrayList<>();

    public AutoUpdateSettings(ProjectFile projectFile) {
        super(projectFile);
    }

    public boolean isUseMinUpdatableVersion() {
        return useMinUpdatableVersion;
    }

    public void setUseMinUpdatableVersion(boolean useMinUpdatableVersion) {
        // recordChange runs before the assignment because it needs the old value; every setter in
        // this class follows that order.
        recordChange(USE_MIN_VERSION_KEY, this.useMinUpdatableVersion, useMinUpdatableVersion);
        this.useMinUpdatableVersion = useMinUpdatableVersion;
    }

    /**
     * Returns the stored version text passed through the inherited resolvePath with the caller's
     * toFullPath flag, so the result is whatever resolvePath makes of it.
     */
    public String getMinUpdatableVersionText(boolean toFullPath) {
        return resolvePath(minUpdatableVersion, toFullPath);
    }

    public void setMinUpdatableVersion(String minUpdatableVersion) {
        recordChange(MIN_VERSION_KEY, this.minUpdatableVersion, minUpdatableVersion);
        this.minUpdatableVersion = minUpdatableVersion;
    }

    public boolean isUseMaxUpdatableVersion() {
        return useMaxUpdatableVersion;
    }

    public void setUseMaxUpdatableVersion(boolean useMaxUpdatableVersion) {
        recordChange(USE_MAX_VERSION_KEY, this.useMaxUpdatableVersion, useMaxUpdatableVersion);
        this.useMaxUpdatableVersion = useMaxUpdatableVersion;
    }

    public String getMaxUpdatableVersionText(boolean toFullPath) {
        return resolvePath(maxUpdatableVersion, toFullPath);
    }

    public void setMaxUpdatableVersion(String maxUpdatableVersion) {
        recordChange(MAX_VERSION_KEY, this.maxUpdatableVersion, maxUpdatableVersion);
        this.maxUpdatableVersion = maxUpdatableVersion;
    }

    public List<ReleaseNotesFile> getCommentFiles() {
        return commentFiles;
    }

    public void setCommentFiles(List<ReleaseNotesFile> commentFiles) {
        // The list is stored by reference, so the caller's later edits to it show up here without
        // further recordChange calls.
        recordChange(COMMENT_FILES_KEY, this.commentFiles, commentFiles);
        this.commentFiles = commentFiles;
    }

    public List<CustomAttribute> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(List<CustomAttribute> customAttributes) {
        recordChange(CUSTOM_ATTRIBUTES_KEY, this.customAttributes, customAttributes);
        this.customAttributes = customAttributes;
    }

    /**
     * Scans in list order and returns the first file whose language id equals the argument, or
     * null when none matches or the list is empty.
     */
    public ReleaseNotesFile findCommentFile(String languageId) {
        for (ReleaseNotesFile commentFile : commentFiles) {
            if (commentFile.getLanguageId().equals(languageId)) {
                return commentFile;
            }
        }
        return null;
    }

    @Override
    public void readFromElement(Element parentElement) {
        // A missing autoUpdate element leaves every field, including both lists, as it was.
        Element el = parentElement.getChild(ELEMENT_NAME);
        if (el == null) {
            return;
        }
        // Each read helper gets the current value as its fallback argument.
        useMinUpdatableVersion = readBoolean(el, USE_MIN_VERSION_KEY, useMinUpdatableVersion);
        minUpdatableVersion = readString(el, MIN_VERSION_KEY, minUpdatableVersion);
        useMaxUpdatableVersion = readBoolean(el, USE_MAX_VERSION_KEY, useMaxUpdatableVersion);
        maxUpdatableVersion = readString(el, MAX_VERSION_KEY, maxUpdatableVersion);
        // The lists are read last and, unlike the scalar fields, are rebuilt from scratch.
        readCommentFiles(el);
        readCustomAttributes(el);
    }

    private void readCommentFiles(Element el) {
        // Clearing happens even when the commentFiles child is absent, so an autoUpdate element
        // without it leaves an empty list.
        commentFiles.clear();
        Element commentFilesEl = el.getChild(COMMENT_FILES_KEY);
        if (commentFilesEl != null) {
            // Only children named file are read; each becomes a new ReleaseNotesFile built on this
            // object's config and is appended in document order.
            for (Element fileEl : commentFilesEl.getChildren("file")) {
                ReleaseNotesFile commentFile = new ReleaseNotesFile(getConfig());
                commentFile.readXml(fileEl);
                commentFiles.add(commentFile);
            }
        }
    }

    private void readCustomAttributes(Element el) {
        customAttributes.clear();
        Element customAttributesEl = el.getChild(CUSTOM_ATTRIBUTES_KEY);
        if (customAttributesEl != null) {
            // Children are matched by CustomAttribute.ELEMENT_NAME, and each becomes a new
            // CustomAttribute built on getConfig(), appended in document order.
            for (Element attributeEl : customAttributesEl.getChildren(CustomAttribute.ELEMENT_NAME)) {
                CustomAttribute customAttribute = new CustomAttribute(getConfig());
                customAttribute.readFromElement(attributeEl);
                customAttributes.add(customAttribute);
            }
        }
    }

    @Override
    public void writeToElement(Element parentElement) {
        // The whole autoUpdate element, children included, is built before attachTo links it to
        // the parent.
        Element el = new Element(ELEMENT_NAME);
        writeBoolean(el, USE_MIN_VERSION_KEY, useMinUpdatableVersion, DEFAULT_USE_MIN_VERSION);
        writeString(el, MIN_VERSION_KEY, minUpdatableVersion, DEFAULT_MIN_VERSION);
        writeBoolean(el, USE_MAX_VERSION_KEY, useMaxUpdatableVersion, DEFAULT_USE_MAX_VERSION);
        writeString(el, MAX_VERSION_KEY, maxUpdatableVersion, DEFAULT_MAX_VERSION);
        writeCommentFiles(el);
        writeCustomAttributes(el);
        attachTo(el, parentElement);
    }

    private void writeCustomAttributes(Element el) {
        // The wrapper is created and handed to attachTo even when the list is empty; each
        // attribute writes its own element into it.
        Element customAttributesEl = new Element(CUSTOM_ATTRIBUTES_KEY);
        for (CustomAttribute customAttribute : customAttributes) {
            customAttribute.writeToElement(customAttributesEl);
        }
        attachTo(customAttributesEl, el);
    }

    private void writeCommentFiles(Element el) {
        Element commentFilesEl = new Element(COMMENT_FILES_KEY);
        for (ReleaseNotesFile commentFile : commentFiles) {
            commentFile.writeXml(commentFilesEl);
        }
        attachTo(commentFilesEl, el);
    }

    /**
     * Only comment files are relocated; the version texts and custom attributes are left
     * unchanged.
     */
    public void remapFiles(File from, File to) {
        for (ReleaseNotesFile commentFile : commentFiles) {
            commentFile.relocatePaths(from, to);
        }
    }

    /**
     * Appends four rows to the caller's table and then writes the whole table, so any rows the
     * caller added beforehand come first. A disabled bound's cell is whatever TableWriter.valueIf
     * yields for a false flag.
     */
    public void printSummary(PrintWriter pw, List<String[]> table) {
        table.add(new String[]{"Minimum updatable version", TableWriter.valueIf(useMinUpdatableVersion, minUpdatableVersion)});
        table.add(new String[]{"Maximum updatable version", TableWriter.valueIf(useMaxUpdatableVersion, maxUpdatableVersion)});
        table.add(new String[]{"Files with comments", describeCommentFiles()});
        table.add(new String[]{"Additional attributes", describeCustomAttributes()});
        TableWriter.writeTable(pw, table);
    }

    /**
     * Builds an HTML cell that joins the files with <br>, showing each as language, then " => ",
     * then resolveLocation(false); two files give "label1 => loc1<br>label2 => loc2", and an empty
     * list gives [not set].
     */
    private String describeCommentFiles() {
        StringBuilder builder = new StringBuilder();
        if (commentFiles.isEmpty()) {
            builder.append("[not set]");
        } else {
            boolean first = true;
            for (ReleaseNotesFile commentFile : commentFiles) {
                if (!first) {
                    builder.append("<br>");
                } else {
                    first = false;
                }
                String languageId = commentFile.getLanguageId();
                LanguageRegistry.Language language = LanguageRegistry.getInstance().findLanguage(languageId);
                // An id that LanguageRegistry cannot find is shown as the id itself instead of a
                // label.
                if (language == null) {
                    builder.append(languageId);
                } else {
                    builder.append(HtmlUtil.escape(language.getLabel()));
                }
                builder.append(" => ");
                builder.append(HtmlUtil.escape(commentFile.resolveLocation(false)));
            }
        }
        return builder.toString();
    }

    /**
     * Uses the same layout as the comment files: name=value pairs joined by <br>, for example
     * a=1<br>b=2 for two attributes, or [not set] when the list is empty.
     */
    private String describeCustomAttributes() {
        StringBuilder builder = new StringBuilder();
        if (customAttributes.isEmpty()) {
            builder.append("[not set]");
        } else {
            boolean first = true;
            for (CustomAttribute customAttribute : customAttributes) {
                if (!first) {
                    builder.append("<br>");
                } else {
                    first = false;
                }
                builder.append(HtmlUtil.escape(customAttribute.getName()));
                builder.append("=");
                builder.append(HtmlUtil.escape(customAttribute.getValue()));
            }
        }
        return builder.toString();
    }

    /**
     * True unless an enabled bound has empty text: a true useMin flag with an empty min gives
     * false, while a false flag with an empty min passes because a disabled bound is not checked.
     */
    public boolean hasValidVersionBounds() {
                return (!this.useMinUpdatableVersion || !this.minUpdatableVersion.isEmpty())
                        && (!this.useMaxUpdatableVersion || !this.maxUpdatableVersion.isEmpty());
    }

}
