/*
 * Base config for a named group bean that owns a list of nested bean configs, stored under a beans
 * child of the group element. readXml rebuilds that list by element name, choosing action, screen,
 * form component, style, link or nested group configs, and writeXml writes each one back;
 * subclasses decide through createChildGroup what concrete type nested groups get. Path, release,
 * root, copy and search operations walk both the group itself and its nested configs. A BeanHelper
 * is created in bindBean, and all helper delegation depends on that step having run.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.api.beaninfo.BeanValidationException;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.groups.Group;
import com.install4j.runtime.beans.groups.ScreenGroup;
import com.install4j.runtime.installer.config.GroupProvider;

import java.beans.BeanInfo;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom2.Element;

@XsdComplexType
public abstract class GroupConfig<T extends Group> extends NamedBeanConfig<T> implements BeanHolder, GroupProvider {
    @XsdElementName
    @XsdDoc("Groups screens, actions, or form components for shared activation logic and reuse. " +
            "The 'beanClass' attribute selects the group implementation. → doc/concepts/screensAndActions.md")
    public static final String GROUP_ELEMENT = "group";
    @XsdContainsChildren(value = {ActionConfig.class, ScreenConfig.class, FormComponentConfig.class,
            StyleConfig.class, LinkConfig.class, GroupBean.class})
    private static final String BEANS_ELEMENT = "beans";

    /**
     * Nested configs in document order; readXml clears and refills this list, and setBeanConfigs
     * swaps in the given list instance.
     */
    private List<BeanConfig> beanConfigs = new ArrayList<>();
    private BeanHelper beanHelper;

    protected GroupConfig(ProjectFile context, T group) {
        super(context, group, GROUP_ELEMENT);
    }

    protected GroupConfig(ProjectFile context) {
        super(context, GROUP_ELEMENT);
    }

    @Override
    protected void bindBean(T group) {
        super.bindBean(group);
        beanHelper = new BeanHelper(getConfig());
    }

    @Override
    public BeanHelper getBeanHelper() {
        return beanHelper;
    }

    @Override
    public BeanConfig getBeanConfig() {
        return this;
    }

    @Override
    public void validate() throws BeanValidationException {
        super.validate();
        beanHelper.validate();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        super.addPropertyChangeListener(l);
        beanHelper.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        super.removePropertyChangeListener(l);
        beanHelper.removePropertyChangeListener(l);
    }

    @Override
    public void collectScripts(ScriptCollector collector) {
        super.collectScripts(collector);
        beanHelper.collectScripts(collector);
    }

    @Override
    public BeanType getType() {
        // The group's type is the contentBeanType value of its bean descriptor, or null when the
        // descriptor gives none; getChildType reports the same value.
        return com.welneria.internal.util.BeanDescriptorUtil.getValue(getBeanInfo().getBeanDescriptor(), "contentBeanType", null, BeanType.class);
    }

    @Override
    public BeanType getChildType() {
        return getType();
    }

    public List<BeanConfig> getBeanConfigs() {
        return beanConfigs;
    }

    public void setBeanConfigs(List<BeanConfig> beanConfigs) {
        this.beanConfigs = beanConfigs;
    }

    @Override
    public boolean makeAllPathsRelative(File actionDir, File contextDir) {
        // Children are processed first; super is then always called because it is the left operand
        // of ||, so no path is skipped.
        boolean madeChange = false;
        for (BeanConfig child : beanConfigs) {
            madeChange |= child.makeAllPathsRelative(actionDir, contextDir);
        }
        return super.makeAllPathsRelative(actionDir, contextDir) || madeChange;
    }

    @Override
    public boolean releaseBeanInstance(boolean recursive) {
        // Children always receive false, whatever recursive is, while the group itself passes
        // recursive on to the base class.
        boolean madeChange = false;
        for (BeanConfig child : beanConfigs) {
            madeChange |= child.releaseBeanInstance(false);
        }
        return super.releaseBeanInstance(recursive) || madeChange;
    }

    @Override
    public boolean isStyleContainer() {
        // Instantiates the bean if needed; only a ScreenGroup counts as a style container.
        return getOrInstantiateBean() instanceof ScreenGroup;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        readStyleOverrides(element);
        beanHelper.load(element);
    }

    /**
     * Reads every kind of nested bean, not only styles. Without a beans element the current list
     * is kept; with one, it is cleared and each recognised child is read and appended in order,
     * while any other element name is skipped.
     */
    private void readStyleOverrides(Element element) {
        Element beansElement = element.getChild(BEANS_ELEMENT);
        if (beansElement == null) {
            return;
        }

        beanConfigs.clear();
        for (Element beanEl : (List<Element>) beansElement.getChildren()) {
            switch (beanEl.getName()) {
                case "action":
                    ActionConfig actionConfig = new ActionConfig(getConfig());
                    actionConfig.read(beanEl);
                    beanConfigs.add(actionConfig);
                    break;
                case "screen":
                    ScreenConfig screenConfig = new ScreenConfig(getConfig());
                    screenConfig.read(beanEl);
                    beanConfigs.add(screenConfig);
                    break;
                case FormComponentConfig.FORM_COMPONENT_ELEMENT:
                    FormComponentConfig componentConfig = new FormComponentConfig(getConfig());
                    componentConfig.read(beanEl);
                    beanConfigs.add(componentConfig);
                    break;
                case "style":
                    StyleConfig styleConfig = new StyleConfig(getConfig());
                    styleConfig.read(beanEl);
                    beanConfigs.add(styleConfig);
                    break;
                case "link":
                    LinkConfig linkConfig = new LinkConfig(getConfig());
                    linkConfig.read(beanEl);
                    beanConfigs.add(linkConfig);
                    break;
                case GROUP_ELEMENT:
                    // Nested groups come from createChildGroup so they share the concrete subclass
                    // of this group.
                    GroupConfig<T> groupConfig = createChildGroup();
                    groupConfig.read(beanEl);
                    beanConfigs.add(groupConfig);
                    break;
                default:
                    // Ignore unknown
            }
        }
    }

    protected abstract GroupConfig<T> createChildGroup();

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeStyleOverrides(element);
        beanHelper.save(element);
    }

    /**
     * The beans element is written even when the list is empty.
     */
    private void writeStyleOverrides(Element element) {
        Element beansElement = new Element(BEANS_ELEMENT);
        for (BeanConfig styleConfig : beanConfigs) {
            styleConfig.write(beansElement);
        }
        addChildElement(beansElement, element);
    }

    @Override
    public void setRoot(ProjectFile root, boolean containedInBean) {
        super.setRoot(root, containedInBean);
        // Nested configs receive the same root and flag after the group itself.
        for (BeanConfig beanConfig : beanConfigs) {
            beanConfig.setRoot(root, containedInBean);
        }
    }

    @Override
    public String getDisplayName() {
        // Wraps the name in double quotes, so a group named Setup displays as "Setup".
        return "\"" + getName() + "\"";
    }

    @Override
    public String describe(boolean plural) {
        // Appends the noun to the base description, " groups" when plural is true and " group"
        // otherwise.
        return super.describe(plural) + " " + (plural ? "groups" : "group");
    }

    @Override
    public BeanConfig<T> copy() {
        // Each entry in the copy's list is replaced in place by a copy of that child, so nested
        // configs are copied along with the group.
        GroupConfig<T> found = (GroupConfig<T>) super.copy();
        for (ListIterator<BeanConfig> it = found.beanConfigs.listIterator(); it.hasNext();) {
            BeanConfig config = it.next();
            it.set(config.copy());
        }
        return found;
    }

    @Override
    public BeanConfig findBean(BeanFilter filter) {
        // A group rejected by the filter hides its whole subtree: neither the base search nor the
        // nested configs are tried. Otherwise the base result wins, and nested configs are
        // searched only when it is null.
        if (!filter.accept(this)) {
            return null;
        }
        BeanConfig found = super.findBean(filter);
        if (found != null) {
            return found;
        }
        return findBeanIn(filter, beanConfigs);
    }

    @Override
    protected void applyBeanInfo(BeanInfo beanInfo) {
        super.applyBeanInfo(beanInfo);
        // A defaultName in the bean descriptor overrides the name; without one the name left by
        // the base class stays.
        String nameFromInfo = com.welneria.internal.util.BeanDescriptorUtil.getValue(getBeanInfo().getBeanDescriptor(),
                "defaultName", null, String.class);
        if (nameFromInfo != null) {
            setName(nameFromInfo);
        }
    }
}
