/*
 * Holds one configured bean as XML attributes plus an instance created only when needed: readXml
 * fills the fields and keeps the serialized properties, getOrInstantiateBean decodes them into a
 * live bean on first use, and writeXml encodes the live bean if there is one and otherwise writes
 * the kept element. releaseBeanInstance folds a live bean back into that element, and copy makes a
 * deep duplicate by writing and reading. Subclasses hook in through resetDefaults,
 * initFromBeanInfo, createBean and findBean, which the constructor and readXml call in a fixed
 * order. BeanFilter and ScriptCollector let callers search beans and gather their texts.
 */
package com.install4j.config.application;

import com.install4j.api.beaninfo.BeanValidationException;
import com.install4j.api.beans.Bean;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Configuration of a bean (screen, action, group, form component, style ...). The bean is stored
 * by its class name and, in a "serializedBean" child, as written by the JDK XML encoder. The
 * serialized form is kept as read until the bean is instantiated, so an untouched bean is written
 * back unchanged.
 */
public abstract class BeanConfig<T extends Bean> extends ConfigSection implements Cloneable {

    /**
     * The condition's property in the bean's property grid (AbstractBeanInfo), for search results.
     */
    private static final String CONDITION_KEY = "__install4j$condition";
    private static final String CONDITION_LABEL = "Condition expression";

    /**
     * Names of the attributes and child elements of a bean's element; readXml and writeXml must
     * use the same ones for a bean to survive a write and read.
     */
    private static final String ID_ATTRIBUTE = "id";
    private static final String BEAN_CLASS_ATTRIBUTE = "beanClass";
    private static final String ENABLED_ATTRIBUTE = "enabled";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String COMMENT_ATTRIBUTE = "comment";
    private static final String SERIALIZED_BEAN_ELEMENT = "serializedBean";
    private static final String CONDITION_ELEMENT = "condition";
    private static final String TEXT_OVERRIDES_ELEMENT = "textOverrides";

    private final String elementName;
    private String id;
    private String beanClassName = "";
    private boolean enabled = true;
    private String name = "";
    private String comment = "";
    private String condition = "";
    /**
     * Only the class name and the serialized element persist; this is null until
     * getOrInstantiateBean or setBean runs, and null again after releaseBeanInstance.
     */
    private transient T bean;
    /**
     * The serializedBean element as read or as last released, always a clone held apart from any
     * other document.
     */
    private Element serializedBean;
    /**
     * Cached introspection result; a null from loadBeanInfo is not cached, so a class that is
     * missing is looked up again on every getBeanInfo call.
     */
    private transient BeanInfo beanInfo;
    private final ActionLists actionListSet = new ActionLists(getConfig());
    /**
     * Texts of the bean's properties that replace the bean's own, by property name.
     */
    private final Map<String, String> textOverrides = new LinkedHashMap<>();

    protected BeanConfig(ProjectFile projectFile, T bean, String elementName) {
        this(projectFile, bean, elementName, null);
    }

    /**
     * Order matters: resetDefaults runs before the class name is known, and initFromBeanInfo runs
     * only after it is set, because getBeanInfo loads the info from beanClassName; with a null
     * bean the class name stays empty and no bean info is applied.
     */
    protected BeanConfig(ProjectFile projectFile, T bean, String elementName, String id) {
        super(projectFile);
        this.elementName = elementName;
        // A null id draws a new one from the project, or "" when there is no project.
        this.id = id != null ? id : nextId();
        resetDefaults();
        bindBean(bean);
        if (bean != null) {
            beanClassName = bean.getClass().getName();
            if (getBeanInfo() != null) {
                initFromBeanInfo(getBeanInfo());
            }
        }
    }

    protected BeanConfig(ProjectFile projectFile, String elementName) {
        this(projectFile, null, elementName, null);
    }

    /**
     * A new id of the project, recorded as used so that the project's syncSequence continues after
     * it.
     */
    String nextId() {
        if (getConfig() == null) {
            return "";
        }
        // The ID is the decimal text of the project's getExitCode value, and it is passed back to
        // setArgument before being returned.
        String id = String.valueOf(getConfig().getExitCode());
        getConfig().setArgument(id);
        return id;
    }

    public abstract BeanType getType();

    public abstract BeanType getChildType();

    public String getElementName() {
        return elementName;
    }

    public String getId() {
        return id;
    }

    public void assignId(String id) {
        this.id = id;
    }

    public String getDisplayedId() {
        return id;
    }

    public String getBeanClassName() {
        return beanClassName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        firePropertyChange(ENABLED_ATTRIBUTE, this.enabled, enabled);
        this.enabled = enabled;
    }

    /**
     * With resolve set, the stored name goes through resolvePath; otherwise it is returned as
     * stored.
     */
    public String getName(boolean resolve) {
        return resolvePath(name, resolve);
    }

    public void setName(String name) {
        firePropertyChange(NAME_ATTRIBUTE, this.name, name);
        this.name = name;
    }

    /**
     * The user's note on the bean, empty if there is none.
     */
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        firePropertyChange(COMMENT_ATTRIBUTE, this.comment, comment);
        this.comment = comment;
    }

    public String getCondition(boolean resolve) {
        return resolvePath(condition, resolve);
    }

    /**
     * A script that decides whether the bean runs; empty to always run.
     */
    public void setCondition(String condition) {
        firePropertyChange(CONDITION_ELEMENT, this.condition, condition);
        this.condition = condition;
    }

    /**
     * The name, or the simple name of the bean class when the name is empty.
     */
    public String getDisplayName() {
        if (!name.isEmpty()) {
            return name;
        }
        // lastIndexOf yields -1 when there is no dot, so the whole class name is used; for example
        // "a.b.WelcomeScreen" gives "WelcomeScreen", and an unset class name gives an empty
        // string.
        return beanClassName.substring(beanClassName.lastIndexOf('.') + 1);
    }

    public String getQuotedName() {
        return '"' + getDisplayName() + '"';
    }

    public String describe(boolean plural) {
        return getDisplayName();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    protected boolean isEditable() {
        return true;
    }

    public boolean isPersistable() {
        return true;
    }

    public boolean isStyleContainer() {
        return false;
    }

    protected void bindBean(T bean) {
        this.bean = bean;
    }

    protected Bean toBean(Object o) {
        return (Bean)o;
    }

    /**
     * The bean if it has been instantiated, otherwise null.
     */
    public T getCurrentBean() {
        return bean;
    }

    @SuppressWarnings("unchecked")
    public void setBean(Bean bean) {
        this.bean = (T)bean;
        // The class name is taken from the new bean, so the bean is written with its own class.
        beanClassName = bean.getClass().getName();
    }

    /**
     * Instantiates the bean from the bean class and the serialized properties on first use. Null
     * if the bean class is not available.
     */
    @SuppressWarnings("unchecked")
    public T getOrInstantiateBean() {
        // A present bean or an empty class name skips the lookup, so a failed lookup is tried
        // again on the next call.
        if (bean == null && !beanClassName.isEmpty()) {
            Object o;
            try {
                // The class is resolved before decoding, so a missing class returns null even when
                // serialized properties exist.
                Class<?> beanClass = Class.forName(beanClassName);
                // decode gives null when the element has no java child, and the bean is then built
                // with the no-arg constructor and its default properties.
                o = serializedBean != null ? decode(serializedBean) : null;
                if (o == null) {
                    o = beanClass.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                return null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create bean " + beanClassName, e);
            }
            // The createBean hook may wrap or replace the decoded bean; it gets the bean
            // descriptor, or null when no bean info is available.
            bean = (T)createBean(toBean(o), getBeanInfo() == null ? null : getBeanInfo().getBeanDescriptor());
        }
        return bean;
    }

    protected Bean createBean(Bean bean, BeanDescriptor bd) {
        return bean;
    }

    /**
     * Stores the bean's current properties and drops the instance. Returns whether a bean was
     * instantiated.
     */
    public boolean releaseBeanInstance(boolean recursive) {
        if (bean == null) {
            return false;
        }
        // Encoding replaces the kept element, so edits made to the live bean are kept, and the
        // next getOrInstantiateBean rebuilds the bean with them.
        serializedBean = encode(bean);
        bean = null;
        return true;
    }

    public void reinitializeBean() {
        // Dropping both the instance and the stored properties makes the next getOrInstantiateBean
        // build the bean with its no-arg constructor, so the configured properties are lost.
        bean = null;
        serializedBean = null;
    }

    public Bean copyBean(Bean bean) {
        // Encoding and then decoding yields a new object that carries the persistent properties
        // and shares no state with the argument.
        return toBean(decode(encode(bean)));
    }

    public BeanInfo getBeanInfo() {
        if (beanInfo == null) {
            beanInfo = loadBeanInfo();
        }
        return beanInfo;
    }

    /**
     * Null if the bean class is not available.
     */
    public BeanInfo loadBeanInfo() {
        try {
            // LinkageError covers classes that are found but fail to load or link; every one of
            // these failures yields null instead of an exception.
            return Introspector.getBeanInfo(Class.forName(beanClassName));
        } catch (ClassNotFoundException | IntrospectionException | LinkageError e) {
            return null;
        }
    }

    protected void beanInfoChanged(BeanInfo bi) {
        beanInfo = bi;
    }

    protected void resetDefaults() {
    }

    protected void initFromBeanInfo(BeanInfo beanInfo) {
        // Bean info is applied before the default elevation; subclasses override either hook.
        applyBeanInfo(beanInfo);
        applyDefaultElevation(beanInfo);
    }

    protected void applyBeanInfo(BeanInfo beanInfo) {
    }

    protected void applyDefaultElevation(BeanInfo beanInfo) {
    }

    public void validate() throws BeanValidationException {
    }

    /**
     * Hands the bean's condition, and in subclasses its other scripts and texts, to the collector.
     */
    public void collectScripts(ScriptCollector scriptCollector) {
        // The context is set first so that the collector knows which bean the entries that follow
        // belong to.
        scriptCollector.setContext(this);
        scriptCollector.addEntry(CONDITION_KEY, CONDITION_LABEL, condition);
    }

    /**
     * The value of a property of the bean as text, or null if it has none.
     */
    public String formatPropertyValue(PropertyDescriptor descriptor) {
        try {
            // Reading the property instantiates the bean if needed; an exception thrown by the
            // getter arrives wrapped in InvocationTargetException, a ReflectiveOperationException,
            // and also yields null.
            Object value = descriptor.getReadMethod().invoke(getOrInstantiateBean());
            return value == null ? null : value.toString();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public boolean makeAllPathsRelative(File oldBase, File newBase) {
        return false;
    }

    /**
     * Reads this bean from its own element.
     */
    public void read(Element element) {
        readXml(element);
    }

    /**
     * Adds an element for this bean to the parent.
     */
    public void write(Element parent) {
        // A new element is made on every call, so writing twice adds two elements to the parent.
        Element element = new Element(elementName);
        writeXml(element);
        parent.addContent(element);
    }

    public void readXml(Element element) {
        // The current ID is the fallback when the element has no id attribute, and the ID read is
        // passed to the project's setArgument, as nextId does for new IDs.
        id = readStringAttribute(element, ID_ATTRIBUTE, id);
        if (getConfig() != null) {
            getConfig().setArgument(id);
        }
        beanClassName = readStringAttribute(element, BEAN_CLASS_ATTRIBUTE, beanClassName);
        // These fall back to fixed defaults, not to the current values, so a missing attribute
        // resets the field.
        enabled = readBooleanAttribute(element, ENABLED_ATTRIBUTE, true);
        name = readStringAttribute(element, NAME_ATTRIBUTE, "");
        comment = readStringAttribute(element, COMMENT_ATTRIBUTE, "");
        condition = element.getChildText(CONDITION_ELEMENT) != null ? element.getChildText(CONDITION_ELEMENT) : "";
        // Both caches are cleared because the class name may have changed; the bean is rebuilt
        // later from the new serialized element.
        bean = null;
        beanInfo = null;
        Element serializedElement = element.getChild(SERIALIZED_BEAN_ELEMENT);
        // Cloned so that the kept element is detached from the source document and does not change
        // when that document does.
        serializedBean = serializedElement == null ? null : serializedElement.clone();
        actionListSet.read(element);
        textOverrides.clear();
        Element overridesElement = element.getChild(TEXT_OVERRIDES_ELEMENT);
        if (overridesElement != null) {
            for (Element property : overridesElement.getChildren()) {
                // A missing value attribute reads as empty; a repeated name keeps the last value
                // at the position of its first entry in the LinkedHashMap.
                textOverrides.put(property.getAttributeValue("name"), property.getAttributeValue("value", ""));
            }
        }
        // Same hook order as in the constructor, now with the class name that was read.
        resetDefaults();
        if (getBeanInfo() != null) {
            initFromBeanInfo(getBeanInfo());
        }
    }

    public void writeXml(Element element) {
        element.setAttribute(ID_ATTRIBUTE, id);
        writeAttribute(element, BEAN_CLASS_ATTRIBUTE, beanClassName, "");
        writeAttribute(element, ENABLED_ATTRIBUTE, enabled, true);
        writeAttribute(element, NAME_ATTRIBUTE, name, "");
        writeAttribute(element, COMMENT_ATTRIBUTE, comment, "");
        // An empty condition writes no child, which readXml reads back as empty.
        if (!condition.isEmpty()) {
            element.addContent(new Element(CONDITION_ELEMENT).setText(condition));
        }
        // A live bean is encoded so that its current properties are written; otherwise the element
        // kept from reading is written unchanged. The clone is needed because a JDOM element can
        // have only one parent.
        Element serializedElement = bean != null ? encode(bean) : serializedBean;
        if (serializedElement != null) {
            element.addContent(serializedElement.clone());
        }
        actionListSet.write(element);
        if (!textOverrides.isEmpty()) {
            Element overridesElement = new Element(TEXT_OVERRIDES_ELEMENT);
            // Entries are written in insertion order as property elements with name and value
            // attributes, the form readXml expects.
            textOverrides.forEach((name, value) -> overridesElement.addContent(new Element("property").setAttribute("name", name).setAttribute("value", value)));
            element.addContent(overridesElement);
        }
    }

    @Override
    public void setRoot(ProjectFile config, boolean changeVariables) {
        super.setRoot(config, changeVariables);
        // The action lists belong to the same project as the bean, so they are moved along with
        // it.
        actionListSet.setRoot(config, changeVariables);
    }

    public ActionLists getActionListSet() {
        return actionListSet;
    }

    public Map<String, String> getTextOverrides() {
        return textOverrides;
    }

    /**
     * The bean's properties as the JDK XML encoder writes them, in a "serializedBean" element.
     */
    public Element toElement() {
        // Instantiates the bean first if it is not yet live.
        return encode(getOrInstantiateBean());
    }

    public BeanConfig findBean(BeanFilter filter) {
        // The base class tests only itself; subclasses with children override this to search them
        // too.
        return filter.accept(this) ? this : null;
    }

    protected static BeanConfig findBeanIn(BeanFilter filter, List<? extends BeanConfig> configs) {
        return find(filter, configs);
    }

    /**
     * The first bean in the list, or nested in one of them, that the filter accepts.
     */
    public static BeanConfig find(BeanFilter filter, List<? extends BeanConfig> configs) {
        // A null list is treated as empty, and list order decides which match wins.
        if (configs != null) {
            for (BeanConfig config : configs) {
                BeanConfig found = config.findBean(filter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A deep copy with the same ID, made by writing and reading this bean.
     */
    @SuppressWarnings("unchecked")
    public BeanConfig<T> copy() {
        // The parent is only a temporary container; its single child is the element written for
        // this bean.
        Element parent = new Element(SERIALIZED_BEAN_ELEMENT);
        write(parent);
        try {
            // The concrete subclass needs a public constructor that takes a ProjectFile, or the
            // copy fails with IllegalStateException; because the ID is read back, the copy keeps
            // this config's ID.
            BeanConfig<T> result = getClass().getConstructor(ProjectFile.class).newInstance(getConfig());
            result.read(parent.getChildren().getFirst());
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A copy sharing everything but the bean instance.
     */
    @SuppressWarnings("unchecked")
    public BeanConfig<T> createShallowCopy() {
        try {
            // Object.clone copies the fields, so the copy shares the serialized element, the
            // action lists and the text override map with this config, and a change to one shows
            // in the other.
            BeanConfig<T> result = (BeanConfig<T>)super.clone();
            result.bean = null;
            return result;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element encode(Object bean) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes UTF-8 with an XML declaration and no indentation; closing the encoder flushes all
        // output before it is parsed.
        try (XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0)) {
            encoder.writeObject(bean);
        }
        try {
            // The parsed root, the java element, is detached from its temporary document so it can
            // be added to the new serializedBean wrapper.
            Element javaElement = new SAXBuilder().build(new ByteArrayInputStream(out.toByteArray())).getRootElement().detach();
            return new Element(SERIALIZED_BEAN_ELEMENT).addContent(javaElement);
        } catch (JDOMException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object decode(Element serializedElement) {
        // Only the java child is decoded; it is printed back to text because XMLDecoder reads from
        // a stream, and the first object in it is returned.
        Element javaElement = serializedElement.getChild("java");
        if (javaElement == null) {
            return null;
        }
        String xml = new XMLOutputter().outputString(javaElement);
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            return decoder.readObject();
        }
    }

    /**
     * Decides which beans findBean returns.
     */
    public interface BeanFilter {
        /**
         * Filters override this or visitBean: a visiting filter walks all beans and returns true
         * to stop at one.
         */
        default boolean accept(BeanConfig config) {
            // accept and visitBean each default to the other, so a filter must override at least
            // one of them, or the calls recurse until the stack overflows.
            return visitBean(config);
        }

        default boolean visitBean(BeanConfig bean) {
            return accept(bean);
        }

        default boolean shouldDescend() {
            return true;
        }

        /**
         * Whether the application and its screens are searched.
         */
        default boolean acceptApplication(BeanConfig application) {
            return accept(application);
        }

        default boolean followsLinks() {
            return false;
        }
    }

    public static class IdFilter implements BeanFilter {
        private final String id;

        public IdFilter(String id) {
            this.id = id;
        }

        @Override
        public boolean accept(BeanConfig config) {
            // Exact ID match; a config with a null ID never matches.
            return id.equals(config.getId());
        }
    }

    public static class TypeFilter implements BeanFilter {
        private final Class<?> beanClass;

        public TypeFilter(Class<?> beanClass) {
            this.beanClass = beanClass;
        }

        @Override
        public boolean accept(BeanConfig config) {
            // Compares class names, so only the exact class matches, not its subclasses, and beans
            // whose class cannot be loaded can still match.
            return beanClass.getName().equals(config.getBeanClassName());
        }
    }

    /**
     * Receives the scripts and other texts of beans, e.g. for searching.
     */
    public abstract static class ScriptCollector {
        /**
         * Set by collectScripts before entries are added; null until then.
         */
        private BeanConfig context;

        /**
         * The bean whose scripts are collected.
         */
        public BeanConfig getContext() {
            return context;
        }

        public void setContext(BeanConfig context) {
            this.context = context;
        }

        /**
         * Returns whether the entry was taken.
         */
        public abstract boolean addEntry(String key, String label, String script);

        /**
         * The context that the collected texts are edited in, or null.
         */
        public Object getEditorContext() {
            return null;
        }
    }
}
