/*
 * Holds the editable configuration of one form component bean: its initialization and visibility
 * scripts, four pixel insets and a flag for re-running initialization, alongside the properties
 * handled by the base bean config and a BeanHelper. readXml and writeXml map these fields to child
 * elements and attributes of a formComponent element, and collectScripts exposes both scripts to a
 * ScriptCollector. Setters fire a property change before storing the new value, and listener
 * registration is forwarded to the BeanHelper as well. The BeanHelper exists only after bindBean
 * has run, so validation, XML reading and writing, listener changes and script collection all need
 * that step first.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.api.beaninfo.BeanValidationException;
import com.install4j.api.beaninfo.ScriptParameter;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.installer.config.FormComponentProvider;

import java.awt.Insets;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyChangeListener;
import java.util.Map;

import org.jdom2.Element;

@XsdComplexType
public class FormComponentConfig extends BeanConfig<FormComponent> implements BeanHolder, FormComponentProvider {
    /**
     * Key under which collectScripts registers the initialization script; the label is the display
     * text passed with it.
     */
    public static final String INIT_SCRIPT_KEY = "__install4j$initScript";
    public static final String INIT_SCRIPT_LABEL = "Initialization script";

    /**
     * Key and label used the same way by collectScripts for the visibility script.
     */
    public static final String VISIBILITY_SCRIPT_KEY = "__install4j$visibilityScript";
    public static final String VISIBILITY_SCRIPT_LABEL = "Visibility script";

    @XsdElementName
    @XsdDoc("A form component (label, text field, file chooser, etc.) shown on a form screen. " +
            "The 'beanClass' attribute selects the implementation. → doc/concepts/formScreens.md")
    public static final String FORM_COMPONENT_ELEMENT = "formComponent";
    private static final String INIT_SCRIPT_ELEMENT = "initScript";
    private static final String VISIBILITY_SCRIPT_ELEMENT = "visibilityScript";
    private static final String INSETS_KEY = "insets";
    @XsdDoc("Top inset (pixels) around this form component, defaults to the standard layout spacing.")
    private static final String INSET_TOP_KEY = "insetTop";
    @XsdDoc("Left inset (pixels) around this form component.")
    private static final String INSET_LEFT_KEY = "insetLeft";
    @XsdDoc("Bottom inset (pixels) around this form component.")
    private static final String INSET_BOTTOM_KEY = "insetBottom";
    @XsdDoc("Right inset (pixels) around this form component.")
    private static final String INSET_RIGHT_KEY = "insetRight";
    @XsdDoc("When true, the initialization script runs again every time the user revisits this screen, not only on the first activation.")
    private static final String RESET_INIT_ON_PREVIOUS_KEY = "resetInitOnPrevious";

    public static final String DEFAULT_INIT_SCRIPT = "";
    public static final boolean DEFAULT_RESET_INIT_ON_PREVIOUS = false;
    public static final String DEFAULT_VISIBILITY_SCRIPT = "";

    /**
     * Default insets are 3 pixels above and below and none at the sides, so getDefaultInsets gives
     * (3, 0, 3, 0); writeXml passes these constants alongside each inset attribute.
     */
    private static final int DEFAULT_INSET_TOP = 3;
    private static final int DEFAULT_INSET_LEFT = 0;
    private static final int DEFAULT_INSET_BOTTOM = 3;
    private static final int DEFAULT_INSET_RIGHT = 0;

    private String initScript = DEFAULT_INIT_SCRIPT;
    /**
     * Has no initializer, so it stays null until resetDefaults, applyBeanInfo, readXml or the
     * setter assigns it.
     */
    private String visibilityScript;

    private int insetTop = DEFAULT_INSET_TOP;
    private int insetLeft = DEFAULT_INSET_LEFT;
    private int insetBottom = DEFAULT_INSET_BOTTOM;
    private int insetRight = DEFAULT_INSET_RIGHT;

    private boolean resetInitOnPrevious = DEFAULT_RESET_INIT_ON_PREVIOUS;

    /**
     * Created in bindBean and null before that, so every method that delegates to it depends on a
     * bean having been bound.
     */
    private BeanHelper beanHelper;

    public FormComponentConfig(ProjectFile context) {
        super(context, FORM_COMPONENT_ELEMENT);
    }

    public FormComponentConfig(ProjectFile context, FormComponent component) {
        super(context, component, FORM_COMPONENT_ELEMENT);
    }

    @Override
    protected void bindBean(FormComponent component) {
        super.bindBean(component);
        // A fresh helper replaces any earlier one each time a bean is bound, built for the owning
        // project file.
        beanHelper = new BeanHelper(getConfig());
    }

    public String getInitScript(boolean expand) {
        return resolvePath(initScript, expand);
    }

    public void setInitScript(String initScript) {
        // The event is fired before the field changes, so a listener that calls the getter during
        // the event still sees the old script.
        firePropertyChange("initScript", this.initScript, initScript);
        this.initScript = initScript;
    }

    public String getVisibilityScript(boolean expand) {
        return resolvePath(visibilityScript, expand);
    }

    public void setVisibilityScript(String visibilityScript) {
        firePropertyChange("visibilityScript", this.visibilityScript, visibilityScript);
        this.visibilityScript = visibilityScript;
    }

    /**
     * Builds a new Insets from the four fields on every call, so changing the returned object does
     * not alter this config; setInsets must be called to apply a change.
     */
    public Insets getInsets() {
        return new Insets(insetTop, insetLeft, insetBottom, insetRight);
    }

    public Insets getDefaultInsets() {
        return new Insets(DEFAULT_INSET_TOP, DEFAULT_INSET_LEFT, DEFAULT_INSET_BOTTOM, DEFAULT_INSET_RIGHT);
    }

    /**
     * insets must not be null, because equals is called on it. An equal value does nothing and
     * fires no event; otherwise a single insets event carries the old and new values, and then all
     * four fields are copied.
     */
    public void setInsets(Insets insets) {
        Insets oldInsets = getInsets();
        if (!insets.equals(oldInsets)) {
            firePropertyChange("insets", oldInsets, insets);
            insetTop = insets.top;
            insetLeft = insets.left;
            insetBottom = insets.bottom;
            insetRight = insets.right;
        }
    }

    public boolean isResetInitOnPrevious() {
        return resetInitOnPrevious;
    }

    public void setResetInitOnPrevious(boolean aResetInitOnPrevious) {
        // As with the scripts, listeners are notified while the field still holds the old flag.
        firePropertyChange("resetInitOnPrevious", resetInitOnPrevious, aResetInitOnPrevious);
        resetInitOnPrevious = aResetInitOnPrevious;
    }

    @Override
    public BeanHelper getBeanHelper() {
        return beanHelper;
    }

    @Override
    public BeanConfig getBeanConfig() {
        return this;
    }

    /**
     * Casts the bean from getOrInstantiateBean, so calling this creates the bean if none exists
     * yet.
     */
    public FormComponent getFormComponent() {
        return (FormComponent) getOrInstantiateBean();
    }

    public int getInsetTop() {
        return insetTop;
    }

    public int getInsetLeft() {
        return insetLeft;
    }

    public int getInsetBottom() {
        return insetBottom;
    }

    public int getInsetRight() {
        return insetRight;
    }

    public Context wrapContext(Context context) {
        return context;
    }

    @Override
    protected FormComponent toBean(Object bean) {
        return (FormComponent) bean;
    }

    @Override
    public BeanType getType() {
        return BeanType.FORM_COMPONENT;
    }

    @Override
    public BeanType getChildType() {
        // A form component config reports no child bean type.
        return null;
    }

    @Override
    public void validate() throws BeanValidationException {
        super.validate();
        // The helper validates only if the base validation did not throw.
        beanHelper.validate();
    }

    @Override
    protected void resetDefaults() {
        super.resetDefaults();
        // Only the visibility script is restored here, to the empty default, after the base
        // defaults; initScript and the insets keep their values.
        visibilityScript = DEFAULT_VISIBILITY_SCRIPT;
    }

    @Override
    protected void applyBeanInfo(BeanInfo beanInfo) {
        super.applyBeanInfo(beanInfo);
        BeanDescriptor beanDescriptor = beanInfo.getBeanDescriptor();
        // Takes the visibility script from the bean descriptor's defaultVisibilityScript value,
        // falling back to the empty default when the descriptor has none.
        visibilityScript = com.welneria.internal.util.BeanDescriptorUtil.getValue(beanDescriptor, "defaultVisibilityScript", DEFAULT_VISIBILITY_SCRIPT, String.class);
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // Each script is replaced only when its child element exists, so a missing element keeps
        // the value already held.
        Element initScriptElement = element.getChild(INIT_SCRIPT_ELEMENT);
        if (initScriptElement != null) {
            initScript = initScriptElement.getText();
        }
        Element visibilityScriptElement = element.getChild(VISIBILITY_SCRIPT_ELEMENT);
        if (visibilityScriptElement != null) {
            visibilityScript = visibilityScriptElement.getText();
        }
        // Each attribute read passes the current field value as its fallback.
        insetTop = readAttribute(element, INSET_TOP_KEY, insetTop);
        insetLeft = readAttribute(element, INSET_LEFT_KEY, insetLeft);
        insetBottom = readAttribute(element, INSET_BOTTOM_KEY, insetBottom);
        insetRight = readAttribute(element, INSET_RIGHT_KEY, insetRight);
        resetInitOnPrevious = readAttribute(element, RESET_INIT_ON_PREVIOUS_KEY, resetInitOnPrevious);
        // The helper loads from the same element after the fields are read.
        beanHelper.load(element);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        // Both script elements are written every time, even when their text is empty.
        Element initScriptElement = new Element(INIT_SCRIPT_ELEMENT);
        initScriptElement.setText(initScript);
        addChildElement(initScriptElement, element);
        Element visibilityScriptElement = new Element(VISIBILITY_SCRIPT_ELEMENT);
        visibilityScriptElement.setText(visibilityScript);
        addChildElement(visibilityScriptElement, element);
        // Each inset and the flag are written together with their default constant.
        writeAttribute(element, INSET_TOP_KEY, insetTop, DEFAULT_INSET_TOP);
        writeAttribute(element, INSET_LEFT_KEY, insetLeft, DEFAULT_INSET_LEFT);
        writeAttribute(element, INSET_BOTTOM_KEY, insetBottom, DEFAULT_INSET_BOTTOM);
        writeAttribute(element, INSET_RIGHT_KEY, insetRight, DEFAULT_INSET_RIGHT);
        writeAttribute(element, RESET_INIT_ON_PREVIOUS_KEY, resetInitOnPrevious, DEFAULT_RESET_INIT_ON_PREVIOUS);
        beanHelper.save(element);
    }

    /**
     * Lists the parameters available to this component's scripts. formEnvironment is always first;
     * configurationObject is added only when the component reports a configuration object class.
     * For example, a component returning null yields a one-element array, while one returning some
     * class C yields formEnvironment followed by configurationObject of type C.
     */
    public ScriptParameter[] getScriptParameters() {
        FormComponent formComponent = (FormComponent) getOrInstantiateBean();
        Class configurationObjectClass = formComponent.getConfigurationObjectClass();

        ScriptParameter formEnvironmentParameter = new ScriptParameter("formEnvironment", FormEnvironment.class);
        if (configurationObjectClass != null) {
            return new ScriptParameter[]{
                    formEnvironmentParameter,
                    new ScriptParameter("configurationObject", configurationObjectClass)
            };
        } else {
            return new ScriptParameter[]{formEnvironmentParameter};
        }
    }

    public void migrateBeanIds(Map<String, String> ids) {
        // Instantiates the bean if needed and lets it rewrite its references using the old-to-new
        // id map.
        getFormComponent().migrateIds(ids);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        super.addPropertyChangeListener(l);
        // Registering with the helper too means listeners also receive changes from the properties
        // it manages.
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
        // These two entries come after the base class's entries and before the helper's.
        collector.addEntry(INIT_SCRIPT_KEY, INIT_SCRIPT_LABEL, initScript);
        collector.addEntry(VISIBILITY_SCRIPT_KEY, VISIBILITY_SCRIPT_LABEL, visibilityScript);
        beanHelper.collectScripts(collector);
    }
}
