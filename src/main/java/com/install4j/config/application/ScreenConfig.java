/*
 * Holds one wizard screen's settings: back-button behavior, the finish flag, wizard index change
 * and key, three script texts (pre-activation, post-activation and validation), and two owned
 * lists, the action configs and the form component children. readXml reads attributes, then the
 * script child elements, then the actions element through ActionConfig.parseActions, then the form
 * components, and finally can rebuild both lists through initializers named in the bean
 * descriptor. Path relativizing, instance release, setRoot and findBean each walk the actions,
 * then the form components through FormComponentContainer's default methods, then the superclass.
 */
package com.install4j.config.application;

import com.install4j.config.beans.ConditionalBeanConfig;
import com.welneria.internal.util.BeanDescriptorUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdContainsChildren;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.api.beaninfo.ScriptParameter;
import com.install4j.api.beans.Bean;
import com.install4j.api.beans.VisualContainerBean;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.FormPanelContainer;
import com.install4j.api.screens.Screen;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.screens.BackButtonType;
import com.install4j.runtime.beans.screens.EmptyFormScreen;
import com.install4j.runtime.beans.screens.FormScreen;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public class ScreenConfig extends ConditionalBeanConfig implements FormComponentContainer {

    /**
     * Keys and labels under which collectScripts registers the three script texts.
     */
    public static final String PRE_ACTIVATE_KEY = "__install4j$preActivate";
    public static final String PRE_ACTIVATION_LABEL = "Pre-activation script";

    public static final String POST_ACTIVATE_KEY = "__install4j$postActivate";
    public static final String POST_ACTIVATION_LABEL = "Post-activation script";

    public static final String VALIDATION_KEY = "__install4j$validation";
    public static final String VALIDATION_LABEL = "Validation expression";

    @XsdElementName
    @XsdDoc("A wizard screen shown to the user. The 'beanClass' attribute selects which screen implementation runs (built-in screens under com.install4j.runtime.beans.screens.*). → doc/concepts/screensAndActions.md")
    public static final String SCREEN_ELEMENT = "screen";

    @XsdDoc("Behavior of the Back button on this screen. `visible` always shows it; `safe` only when no irreversible action has run; `hidden` always hides it.")
    private static final String BACK_BUTTON_ATTRIBUTE = "backButton";

    @XsdDoc("When true, this is the final screen of the wizard (Finish/Done button instead of Next).")
    private static final String FINISH_SCREEN_ATTRIBUTE = "finishScreen";

    @XsdDoc("How this screen affects the wizard index sidebar.")
    private static final String WIZARD_INDEX_CHANGE_TYPE_ATTRIBUTE = "wizardIndexChangeType";

    @XsdDoc("Identifier of the wizard index entry to create or activate; used with wizardIndexChangeType=`new` or `step`.")
    private static final String WIZARD_INDEX_KEY_ATTRIBUTE = "wizardIndexKey";

    /**
     * Although named as attributes, these three constants name child elements whose text holds the
     * scripts.
     */
    private static final String PRE_ACTIVATION_ATTRIBUTE = "preActivation";
    private static final String POST_ACTIVATION_ATTRIBUTE = "postActivation";
    private static final String VALIDATION_ATTRIBUTE = "validation";

    /**
     * Names the child element that holds the action list. The annotation lists the three kinds
     * that parseActions accepts.
     */
    @XsdContainsChildren({ActionConfig.class, GroupBean.class, LinkConfig.class})
    private static final String ACTIONS_ATTRIBUTE = "actions";

    /**
     * This flag is read from the form element returned by readFormComponentConfigs, not from the
     * screen element.
     */
    private static final String REINITIALIZE_ATTRIBUTE = "reinitialize";

    public static final boolean DEFAULT_FINISH_SCREEN = false;
    public static final String DEFAULT_WIZARD_INDEX_KEY = "";
    public static final String DEFAULT_PRE_ACTIVATION = "";
    public static final BackButtonType DEFAULT_BACK_BUTTON = BackButtonType.SAFE;
    public static final String DEFAULT_POST_ACTIVATION = "";
    public static final WizardIndexAction DEFAULT_WIZARD_INDEX_CHANGE_TYPE = WizardIndexAction.UNCHANGED;
    public static final String DEFAULT_VALIDATION = "";

    private BackButtonType backButton = DEFAULT_BACK_BUTTON;
    private boolean finishScreen;
    private WizardIndexAction wizardIndexChangeType = DEFAULT_WIZARD_INDEX_CHANGE_TYPE;
    private String wizardIndexKey = DEFAULT_WIZARD_INDEX_KEY;
    /**
     * Built in both constructors from getConfig(), so it is non-null for the whole life of the
     * object.
     */
    private WizardIndexConfig wizardIndexConfig;
    private String validation = DEFAULT_VALIDATION;
    /**
     * Both lists are created lazily by their getters. Methods that iterate actionConfigs directly
     * expect it to have been set already by getActionConfigs, setActionConfigs, readXml or
     * applyBeanInfo.
     */
    private List<BeanConfig> children;
    private List<BeanConfig> actionConfigs;
    /**
     * No initializers; readXml and applyBeanInfo assign these fields.
     */
    private String preActivation;
    private String postActivation;

    public ScreenConfig(ProjectFile configuration, Screen screen) {
        super(configuration, screen, SCREEN_ELEMENT);
        initWizardIndexConfig();
    }

    public ScreenConfig(ProjectFile configuration) {
        super(configuration, SCREEN_ELEMENT);
        initWizardIndexConfig();
    }

    private void initWizardIndexConfig() {
        wizardIndexConfig = new WizardIndexConfig(getConfig());
    }

    public BackButtonType getBackButton() {
        return backButton;
    }

    public void setBackButton(BackButtonType backButton) {
        firePropertyChange(BACK_BUTTON_ATTRIBUTE, this.backButton, backButton);
        this.backButton = backButton;
    }

    public boolean isFinishScreen() {
        return finishScreen;
    }

    public void setFinishScreen(boolean finishScreen) {
        firePropertyChange(FINISH_SCREEN_ATTRIBUTE, this.finishScreen, finishScreen);
        this.finishScreen = finishScreen;
    }

    public WizardIndexAction getWizardIndexChangeType() {
        return wizardIndexChangeType;
    }

    public void setWizardIndexChangeType(WizardIndexAction wizardIndexChangeType) {
        firePropertyChange(WIZARD_INDEX_CHANGE_TYPE_ATTRIBUTE, this.wizardIndexChangeType, wizardIndexChangeType);
        this.wizardIndexChangeType = wizardIndexChangeType;
    }

    public String getWizardIndexKey() {
        return wizardIndexKey;
    }

    public void setWizardIndexKey(String wizardIndexKey) {
        firePropertyChange(WIZARD_INDEX_KEY_ATTRIBUTE, this.wizardIndexKey, wizardIndexKey);
        this.wizardIndexKey = wizardIndexKey;
    }

    public WizardIndexConfig getWizardIndexConfig() {
        return wizardIndexConfig;
    }

    /**
     * Like the other script getters, this returns the stored text after passing it through
     * resolvePath.
     */
    public String getPreActivationScript(boolean removeNewLines) {
        return resolvePath(preActivation, removeNewLines);
    }

    public void setPreActivation(String preActivation) {
        firePropertyChange(PRE_ACTIVATION_ATTRIBUTE, this.preActivation, preActivation);
        this.preActivation = preActivation;
    }

    public String getPostActivation(boolean removeNewLines) {
        return resolvePath(postActivation, removeNewLines);
    }

    public void setPostActivation(String postActivation) {
        firePropertyChange(POST_ACTIVATION_ATTRIBUTE, this.postActivation, postActivation);
        this.postActivation = postActivation;
    }

    public String getValidation(boolean removeNewLines) {
        return resolvePath(validation, removeNewLines);
    }

    public void setValidation(String validation) {
        firePropertyChange(VALIDATION_ATTRIBUTE, this.validation, validation);
        this.validation = validation;
    }

    /**
     * Returns the live list, so parseActions fills this screen's actions in place through it.
     */
    public List<BeanConfig> getActionConfigs() {
        if (actionConfigs == null) {
            actionConfigs = new ArrayList<>();
        }
        return actionConfigs;
    }

    /**
     * Unlike the scalar setters, this replaces the list without firing a property change.
     */
    public void setActionConfigs(List<BeanConfig> actionConfigs) {
        this.actionConfigs = actionConfigs;
    }

    @Override
    public List<BeanConfig> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
        }
        return children;
    }

    @Override
    public void setChildren(List<BeanConfig> children) {
        this.children = children;
    }

    protected Screen asScreen(Object o) {
        return (Screen)o;
    }

    @Override
    public BeanType getType() {
        return BeanType.SCREEN;
    }

    @Override
    public BeanType getChildType() {
        return BeanType.ACTION;
    }

    @Override
    public boolean makeAllPathsRelative(File oldRoot, File newRoot) {
        boolean changed = false;
        for (BeanConfig config : actionConfigs) {
            changed |= config.makeAllPathsRelative(oldRoot, newRoot);
        }
        changed |= FormComponentContainer.super.makeAllPathsRelative(oldRoot, newRoot);
        changed |= wizardIndexConfig.makeBackgroundImageRelative(oldRoot, newRoot);
        return changed | super.makeAllPathsRelative(oldRoot, newRoot);
    }

    @Override
    public boolean releaseBeanInstance(boolean resetFromBeanInfo) {
        boolean released = false;
        for (BeanConfig config : actionConfigs) {
            released |= config.releaseBeanInstance(resetFromBeanInfo);
        }
        released |= FormComponentContainer.super.releaseBeanInstance(resetFromBeanInfo);
        return released | super.releaseBeanInstance(resetFromBeanInfo);
    }

    @Override
    public boolean isStyleContainer() {
        return true;
    }

    @Override
    public void readXml(Element e) {
        super.readXml(e);
        backButton = readEnumAttribute(e, BACK_BUTTON_ATTRIBUTE, backButton);
        finishScreen = readBooleanAttribute(e, FINISH_SCREEN_ATTRIBUTE, finishScreen);
        wizardIndexChangeType = readEnumAttribute(e, WIZARD_INDEX_CHANGE_TYPE_ATTRIBUTE, wizardIndexChangeType);
        wizardIndexKey = readStringAttribute(e, WIZARD_INDEX_KEY_ATTRIBUTE, wizardIndexKey);
        wizardIndexConfig.readFrom(e);
        Element validationElement = e.getChild(VALIDATION_ATTRIBUTE);
        if (validationElement != null) {
            validation = validationElement.getText();
        }
        Element preActivationElement = e.getChild(PRE_ACTIVATION_ATTRIBUTE);
        if (preActivationElement != null) {
            preActivation = preActivationElement.getText();
        } else {
            preActivation = DEFAULT_PRE_ACTIVATION;
        }
        Element postActivationElement = e.getChild(POST_ACTIVATION_ATTRIBUTE);
        if (postActivationElement != null) {
            postActivation = postActivationElement.getText();
        } else {
            postActivation = DEFAULT_POST_ACTIVATION;
        }
        Element actionsElement = e.getChild(ACTIONS_ATTRIBUTE);
        if (actionsElement != null) {
            ActionConfig.parseActions(actionsElement, getActionConfigs(), getConfig());
        }
        Element formElement = readFormComponentConfigs(e);
        // Reinitialization needs both a form element and reinitialize="true" on it; otherwise the
        // loaded lists are kept as read.
        boolean reinitialize = formElement != null && readBooleanAttribute(formElement, REINITIALIZE_ATTRIBUTE, false);
        List<BeanConfig> formComponentConfigs = getChildren();
        List<BeanConfig> actionConfigs = getActionConfigs();
        // rebuild form components and actions from the bean's initializers, passing the loaded ones
        if (reinitialize) {
            // Without BeanInfo, nothing is rebuilt. If the descriptor names no initializer, the
            // helpers replace the corresponding list with an empty one, discarding what was
            // loaded.
            BeanInfo beanInfo = getBeanInfo();
            if (beanInfo != null) {
                BeanDescriptor bd = beanInfo.getBeanDescriptor();
                applyFormComponentsInitializer(bd, formComponentConfigs);
                applyActionsInitializer(bd, actionConfigs);
                // Only form-template descriptors also get a default name and a reinitialized bean.
                if (shouldReinitialize(bd)) {
                    applyFormTemplate(bd);
                    reinitializeBean();
                }
            }
        }
    }

    @Override
    public void writeXml(Element e) {
        super.writeXml(e);
        writeAttribute(e, BACK_BUTTON_ATTRIBUTE, backButton, DEFAULT_BACK_BUTTON);
        writeAttribute(e, FINISH_SCREEN_ATTRIBUTE, finishScreen, DEFAULT_FINISH_SCREEN);
        writeAttribute(e, WIZARD_INDEX_CHANGE_TYPE_ATTRIBUTE, wizardIndexChangeType, DEFAULT_WIZARD_INDEX_CHANGE_TYPE);
        writeAttribute(e, WIZARD_INDEX_KEY_ATTRIBUTE, wizardIndexKey, DEFAULT_WIZARD_INDEX_KEY);
        if (wizardIndexChangeType == WizardIndexAction.NEW) {
            wizardIndexConfig.writeTo(e);
        }
        Element validationElement = new Element(VALIDATION_ATTRIBUTE);
        validationElement.setText(validation);
        addChildElement(validationElement, e);
        Element preActivationElement = new Element(PRE_ACTIVATION_ATTRIBUTE);
        preActivationElement.setText(preActivation);
        addChildElement(preActivationElement, e);
        Element postActivationElement = new Element(POST_ACTIVATION_ATTRIBUTE);
        postActivationElement.setText(postActivation);
        addChildElement(postActivationElement, e);
        writeActions(e);
        saveFormComponentConfigs(e);
    }

    /**
     * Each config writes itself into the actions element in list order, so reading the file back
     * keeps that order.
     */
    private void writeActions(Element e) {
        Element actionsElement = new Element(ACTIONS_ATTRIBUTE);
        for (BeanConfig config : actionConfigs) {
            config.write(actionsElement);
        }
        addChildElement(actionsElement, e);
    }

    @Override
    protected void applyBeanInfo(BeanInfo beanInfo) {
        super.applyBeanInfo(beanInfo);
        BeanDescriptor bd = beanInfo.getBeanDescriptor();
        applyFormTemplate(bd);
        preActivation = BeanDescriptorUtil.getValue(bd, "defaultPreActivationScript", DEFAULT_PRE_ACTIVATION, String.class);
        postActivation = BeanDescriptorUtil.getValue(bd, "defaultPostActivationScript", DEFAULT_POST_ACTIVATION, String.class);
        finishScreen = BeanDescriptorUtil.getValue(bd, "defaultQuitAfterScreen", Boolean.valueOf(DEFAULT_FINISH_SCREEN), Boolean.class);
        applyFormComponentsInitializer(bd, null);
        applyActionsInitializer(bd, null);
    }

    /**
     * The display name is applied only when the screen has no name yet, the descriptor is a form
     * template, and the bean class is not EmptyFormScreen. A named screen therefore keeps its
     * name.
     */
    private void applyFormTemplate(BeanDescriptor bd) {
        if (getName(false).isEmpty() && isFormTemplate(bd) && bd.getBeanClass() != EmptyFormScreen.class) {
            setName(bd.getDisplayName());
        }
    }

    /**
     * Any form-template descriptor yields a plain FormScreen, whatever class the descriptor
     * declares. All other descriptors go through the superclass factory.
     */
    protected Screen createScreen(Screen screen, BeanDescriptor bd) {
        if (isFormTemplate(bd)) {
            return new FormScreen();
        }
        return (Screen)super.createBean(screen, bd);
    }

    private boolean shouldReinitialize(BeanDescriptor bd) {
        return isFormTemplate(bd);
    }

    /**
     * Returns a boxed Boolean defaulting to FALSE, which is unboxed wherever it is used as a
     * condition.
     */
    private Boolean isFormTemplate(BeanDescriptor bd) {
        return BeanDescriptorUtil.getValue(bd, "formTemplate", Boolean.FALSE, Boolean.class);
    }

    /**
     * oldChildren is null from applyBeanInfo and the loaded list during reinitialization, so the
     * initializer decides which existing components to keep.
     */
    private void applyFormComponentsInitializer(BeanDescriptor bd, List<BeanConfig> oldChildren) {
        @SuppressWarnings("rawtypes")
		FormComponentsInitializer componentsInitializer = BeanDescriptorUtil.getValue(bd, "formComponentsInitializer", null, FormComponentsInitializer.class);
        if (componentsInitializer != null) {
            setChildren(componentsInitializer.createFormComponentConfigs((ProjectConfig)getConfig(), oldChildren));
        } else {
            children = new ArrayList<>();
        }
    }

    private void applyActionsInitializer(BeanDescriptor bd, List<BeanConfig> oldActions) {
        @SuppressWarnings("rawtypes")
		ActionsInitializer actionsInitializer = BeanDescriptorUtil.getValue(bd, "actionsInitializer", null, ActionsInitializer.class);
        if (actionsInitializer != null) {
            setActionConfigs(actionsInitializer.createActionConfigs((ProjectConfig)getConfig(), oldActions));
        } else {
            actionConfigs = new ArrayList<>();
        }
    }

    @Override
    protected void beanInfoChanged(BeanInfo bi) {
        super.beanInfoChanged(bi);
    }

    /**
     * Returns null rather than an empty array when the screen bean is not a FormPanelContainer.
     * Otherwise it returns the single formEnvironment parameter.
     */
    public ScriptParameter[] getScriptParameters() {
        ScriptParameter[] params = null;
        if (getOrInstantiateBean() instanceof FormPanelContainer) {
            params = new ScriptParameter[]{new ScriptParameter("formEnvironment", FormEnvironment.class)};
        }
        return params;
    }

    @Override
    public void setRoot(ProjectFile newRoot, boolean undo) {
        super.setRoot(newRoot, undo);
        for (BeanConfig config : actionConfigs) {
            config.setRoot(newRoot, undo);
        }
        FormComponentContainer.super.setRoot(newRoot, undo);
    }

    @Override
    public BeanConfig findBean(BeanFilter filter) {
        if (!filter.accept(this)) {
            return null;
        }
        BeanConfig result = super.findBean(filter);
        if (result != null) {
            return result;
        }
        result = findBeanIn(filter, actionConfigs);
        if (result != null) {
            return result;
        }
        result = findBeanIn(filter, children);
        if (result != null) {
            return result;
        }
        return null;
    }

    @Override
    public void collectScripts(ScriptCollector scriptCollector) {
        super.collectScripts(scriptCollector);
        scriptCollector.addEntry(PRE_ACTIVATE_KEY, PRE_ACTIVATION_LABEL, preActivation);
        scriptCollector.addEntry(POST_ACTIVATE_KEY, POST_ACTIVATION_LABEL, postActivation);
        scriptCollector.addEntry(VALIDATION_KEY, VALIDATION_LABEL, validation);
    }

    @Override
    protected Bean createBean(Bean bean, BeanDescriptor bd) {
        return createScreen((Screen)bean, bd);
    }

    @Override
    protected Bean toBean(Object o) {
        return asScreen(o);
    }

    @Override
    public VisualContainerBean getVisualContainerBean() {
        return (VisualContainerBean) super.getOrInstantiateBean();
    }
}
