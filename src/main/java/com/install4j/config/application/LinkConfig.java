/*
 * Represents a reference to a screen, action or other bean defined elsewhere, identified by a
 * target id and an optional merged project id. The target is resolved lazily: from the local
 * project, or from the compiled merged project, by looking up the id in that project's media, and
 * it is cached once found. Type, child type, display id and names come from the resolved target,
 * with targetId as the fallback. Resolution failures are printed to standard error once per
 * distinct message. Only the two id attributes are read from and written to XML.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.api.beans.Bean;
import com.install4j.config.ProjectConfig;
import com.install4j.config.settings.MergedProject;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;
import java.util.HashSet;
import java.util.Set;

import org.jdom2.Element;

@XsdComplexType
public class LinkConfig extends BeanConfig<Bean> {
    @XsdElementName @XsdDoc("Reference to a screen, action, or form component defined elsewhere (in this project or in a merged project) instead of duplicating the definition. → doc/concepts/screensAndActions.md, doc/concepts/mergedProjects.md")
    public static final String LINK_TAG = "link";

    @XsdDoc("Id of the target bean to link to. Resolved against the local or merged project as selected by mergedProjectId.")
    private static final String TARGET_ID_ATTR = "targetId";

    @XsdDoc("Id of the merged project that owns the target. Empty when the target lives in the local project.")
    private static final String MERGED_PROJECT_ID_ATTR = "mergedProjectId";

    private static final String EMPTY_DEFAULT_TARGET_ID = "";
    private static final String EMPTY_DEFAULT_MERGED_PROJECT_ID = "";
    private String targetId = EMPTY_DEFAULT_TARGET_ID;
    private String mergedProjectId = EMPTY_DEFAULT_MERGED_PROJECT_ID;
    /**
     * Cached resolution result. It stays null until a lookup succeeds, so a failed lookup is
     * retried on the next getTarget call.
     */
    private transient BeanConfig target;
    private transient BeanInfo beanInfo;

    /**
     * Messages already printed by this instance, so that repeated resolution attempts do not print
     * the same error twice.
     */
    private transient Set<String> reportedErrors = new HashSet<>();

    /**
     * Builds a link that is already resolved. The id is taken from target, so a null target throws
     * NullPointerException.
     */
    public LinkConfig(ProjectFile root, BeanConfig target, String mergedProjectId) {
        super(root, LINK_TAG);
        this.target = target;
        this.mergedProjectId = mergedProjectId;
        this.targetId = target.getId();
    }

    public LinkConfig(ProjectFile root) {
        super(root, LINK_TAG);
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * Uses the target's displayed id when the target resolves, and the raw targetId otherwise.
     */
    public String getDisplayId() {
        BeanConfig target = getTarget();
        if (target == null) {
            return getTargetId();
        } else {
            return target.getDisplayedId();
        }
    }

    public String getMergedProjectId() {
        return mergedProjectId;
    }

    @Override
    protected Bean toBean(Object bean) {
        return (Bean) bean;
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    /**
     * Returns null while the target cannot be resolved. getChildType behaves the same way.
     */
    @Override
    public BeanType getType() {
        return getTarget() != null ? getTarget().getType() : null;
    }

    @Override
    public BeanType getChildType() {
        return getTarget() != null ? getTarget().getChildType() : null;
    }

    /**
     * Lazily creates a SimpleBeanInfo, which describes no properties.
     */
    @Override
    public BeanInfo getBeanInfo() {
        if (beanInfo == null) {
            beanInfo = new SimpleBeanInfo();
        }
        return beanInfo;
    }

    @Override
    public boolean isPersistable() {
        return false;
    }

    /**
     * When the project itself cannot be resolved, resolveProject has already reported the problem
     * and no missing-target message is added.
     */
    public BeanConfig getTarget() {
        if (target == null) {
            ProjectConfig project = resolveProject();
            if (project != null) {
                target = project.getMedia().findItemById(targetId);
                if (target == null) {
                    reportError("Missing target config with ID " + targetId, null);
                }
            }
        }
        return target;
    }

    public MergedProject getMergedProject() {
        return ((ProjectConfig) getConfig()).getTemplates().getMergedProjects().findProject(mergedProjectId);
    }

    /**
     * A blank mergedProjectId selects the local project. Otherwise the merged project is looked up
     * and compiled, and any exception from compiling is reported and turned into null.
     */
    private ProjectConfig resolveProject() {
        if (isLocalTarget()) {
            return (ProjectConfig) getConfig();
        }
        MergedProject mp = getMergedProject();
        if (mp == null) {
            reportError("Missing merged project with ID " + mergedProjectId + " for link with ID " + getId(), null);
            return null;
        }
        try {
            return ((ProjectConfig) getConfig()).getCompiledProject(mp);
        } catch (Exception e) {
            reportError("Could not load merged project \"" + mp.getProjectFile() + "\" triggered by link with ID " + getId(), e);
            return null;
        }

    }

    /**
     * Prints the message and, when present, the stack trace, but only the first time this message
     * occurs for this link.
     */
    private void reportError(String error, Exception e) {
        if (reportedErrors.contains(error)) return;
        reportedErrors.add(error);
        System.err.println(error);
        if (e != null) {
            e.printStackTrace();
        }
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        targetId = readString(element, TARGET_ID_ATTR, targetId);
        mergedProjectId = readString(element, MERGED_PROJECT_ID_ATTR, mergedProjectId);
    }

    /**
     * When the filter follows links, the search continues in the resolved target instead of in the
     * link itself.
     */
    @Override
    public BeanConfig findBean(BeanFilter beanFilter) {
        if (beanFilter.followsLinks()) {
            return getTarget().findBean(beanFilter);
        } else {
            return super.findBean(beanFilter);
        }
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeString(element, TARGET_ID_ATTR, targetId, EMPTY_DEFAULT_TARGET_ID);
        writeString(element, MERGED_PROJECT_ID_ATTR, mergedProjectId, EMPTY_DEFAULT_MERGED_PROJECT_ID);
    }

    /**
     * Trims first, so an id made only of spaces also counts as local.
     */
    public boolean isLocalTarget() {
        return mergedProjectId.trim().isEmpty();
    }

    @Override
    public String toString() {
        BeanConfig target = getTarget();
        return "Link to " + (target != null ? target.toString() : targetId);
    }

    @Override
    public String getQuotedName() {
        BeanConfig target = getTarget();
        return "link to " + (target != null ? target.getQuotedName() : targetId);
    }

    @Override
    public String describe(boolean plural) {
        return plural ? "links" : "link";
    }

    // in the application-templates file, the link target is serialized in place of the link
    private Object writeReplace() {
        // Serialization calls this hook to choose which object to write. Outside the templates
        // file the link itself is written, and its transient fields are left out.
        if (((ProjectConfig) getConfig()).isApplicationTemplates()) {
            return getTarget();
        } else {
            return this;
        }
    }
}
