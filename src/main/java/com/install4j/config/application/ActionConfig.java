/*
 * Holds one action's settings: its failure handling (strategy, which buttons an ask dialog offers,
 * and the error message), whether it runs again on re-entry, and its elevation. The static
 * parseActions turns the children of an action-list element into action, group and link configs.
 * Field values are layered in this order: resetDefaults sets constants, applyBeanInfo overrides
 * them from the bean descriptor, and readXml overrides them from file attributes. writeXml passes
 * each value together with its DEFAULT_ constant. validate enforces the rules for the ask-user
 * strategy.
 */
package com.install4j.config.application;

import com.install4j.config.beans.ConditionalBeanConfig;
import com.welneria.internal.util.BeanDescriptorUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.api.actions.Action;
import com.install4j.api.beaninfo.ActionElevationType;
import com.install4j.api.beaninfo.AskUserFailureDefaults;
import com.install4j.api.beaninfo.BeanValidationException;
import com.install4j.api.beans.Bean;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.actions.FailureStrategy;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public class ActionConfig extends ConditionalBeanConfig {

    /**
     * Key under which collectScripts registers the error message, paired with ERROR_MESSAGE_LABEL.
     */
    public static final String ERROR_MESSAGE_KEY = "__install4j$errorMessage";
    public static final String ERROR_MESSAGE_LABEL = "Error message";

    @XsdElementName
    @XsdDoc("An action that runs as part of an action list, screen, or screen group. The 'beanClass' attribute selects the action implementation. → doc/concepts/screensAndActions.md")
    public static final String ACTION_ELEMENT = "action";

    @XsdDoc("When true, the action runs every time the wizard re-enters its parent screen instead of only on the first activation.")
    private static final String MULTI_EXEC_ATTRIBUTE = "multiExec";

    @XsdDoc("What happens when the action throws or returns failure. `continue`/`quit`/`ask` are the common choices.")
    private static final String FAILURE_STRATEGY_ATTRIBUTE = "failureStrategy";

    @XsdDoc("When failureStrategy=\"ask\", controls whether the dialog offers a Retry button.")
    private static final String FAILURE_ASK_RETRY_ATTRIBUTE = "failureAskRetry";

    @XsdDoc("When failureStrategy=\"ask\", controls whether the dialog offers an Ignore button.")
    private static final String FAILURE_ASK_IGNORE_ATTRIBUTE = "failureAskIgnore";

    @XsdDoc("When failureStrategy=\"ask\", controls whether the dialog offers a Quit button.")
    private static final String FAILURE_ASK_QUIT_ATTRIBUTE = "failureAskQuit";

    @XsdDoc("Error message shown when the action fails. May contain compiler and installer variables.")
    private static final String ERROR_MESSAGE_ATTRIBUTE = "errorMessage";

    /**
     * These constants are shared by resetDefaults, the multiExec initializer, readXml's
     * errorMessage fallback and writeXml, where each is passed to writeAttribute as the default
     * for its attribute. Changing one therefore affects all of these paths at once.
     */
    public static final String DEFAULT_ERROR_MESSAGE = "";
    public static final FailureStrategy DEFAULT_FAILURE_STRATEGY = FailureStrategy.CONTINUE;
    public static final boolean DEFAULT_ASK_RETRY = true;
    public static final boolean DEFAULT_ASK_QUIT = true;
    public static final boolean DEFAULT_ASK_IGNORE = true;
    public static final boolean DEFAULT_MULTI_EXEC = false;

    /**
     * Clears targetList first, so afterwards it holds only what this element contains, in document
     * order. For children named action, comment and group, the result is two configs; the comment
     * child is skipped.
     */
    public static void parseActions(Element actionListElement, List<BeanConfig> targetList, ProjectFile projectFile) {
        targetList.clear();
        for (Element e : actionListElement.getChildren()) {
            BeanConfig config;
            switch (e.getName()) {
                case ACTION_ELEMENT: {
                    config = new ActionConfig(projectFile);
                    break;
                }
                case "group": {
                    config = new GroupBean(projectFile);
                    break;
                }
                case "link": {
                    config = new LinkConfig(projectFile);
                    break;
                }
                default: {
                    // Unknown element names skip both read and add, so they leave no trace in
                    // targetList.
                    continue;
                }
            }
            // Each config reads its own element before it is added, so the list never holds an
            // unread config.
            config.read(e);
            targetList.add(config);
        }
    }

    private boolean multiExec = DEFAULT_MULTI_EXEC;
    /**
     * These fields have no initializers; resetDefaults, applyBeanInfo or readXml supply their
     * values.
     */
    private FailureStrategy failureStrategy;
    private boolean failureAskRetry;
    private boolean failureAskQuit;
    private boolean failureAskIgnore;
    private String errorMessage;

    public ActionConfig(ProjectFile projectFile, Action action) {
        super(projectFile, action, ACTION_ELEMENT);
    }

    public ActionConfig(ProjectFile projectFile) {
        super(projectFile, ACTION_ELEMENT);
    }

    public boolean isMultiExec() {
        return multiExec;
    }

    public void setMultiExec(boolean multiExec) {
        firePropertyChange(MULTI_EXEC_ATTRIBUTE, this.multiExec, multiExec);
        this.multiExec = multiExec;
    }

    public FailureStrategy getFailureStrategy() {
        return failureStrategy;
    }

    public void setFailureStrategy(FailureStrategy failureStrategy) {
        firePropertyChange(FAILURE_STRATEGY_ATTRIBUTE, this.failureStrategy, failureStrategy);
        this.failureStrategy = failureStrategy;
    }

    public boolean isFailureAskRetry() {
        return failureAskRetry;
    }

    public void setFailureAskRetry(boolean failureAskRetry) {
        firePropertyChange(FAILURE_ASK_RETRY_ATTRIBUTE, this.failureAskRetry, failureAskRetry);
        this.failureAskRetry = failureAskRetry;
    }

    public boolean isFailureAskQuit() {
        return failureAskQuit;
    }

    public void setFailureAskQuit(boolean failureAskQuit) {
        firePropertyChange(FAILURE_ASK_QUIT_ATTRIBUTE, this.failureAskQuit, failureAskQuit);
        this.failureAskQuit = failureAskQuit;
    }

    public boolean isFailureAskIgnore() {
        return failureAskIgnore;
    }

    public void setFailureAskIgnore(boolean failureAskIgnore) {
        firePropertyChange(FAILURE_ASK_IGNORE_ATTRIBUTE, this.failureAskIgnore, failureAskIgnore);
        this.failureAskIgnore = failureAskIgnore;
    }

    /**
     * The stored text is not returned directly; it passes through resolvePath with the caller's
     * removeNewLines flag.
     */
    public String getErrorMessage(boolean removeNewLines) {
        return resolvePath(errorMessage, removeNewLines);
    }

    public void setErrorMessage(String errorMessage) {
        firePropertyChange(ERROR_MESSAGE_ATTRIBUTE, this.errorMessage, errorMessage);
        this.errorMessage = errorMessage;
    }

    /**
     * Only the ask-user strategy has extra rules. At least one button must be chosen, and retry
     * cannot be the only button. For example, retry=true, ignore=false, quit=false fails the
     * second check, while retry=true with quit=true passes. Both errors are tied to the
     * "__install4j$failureStrategy" property key.
     */
    @Override
    public void validate() throws BeanValidationException {
        super.validate();
        if (failureStrategy == FailureStrategy.ASK_USER) {
            if (!failureAskRetry && !failureAskQuit && !failureAskIgnore) {
                throw new BeanValidationException("Select at least one question for the \"" + FailureStrategy.ASK_USER + "\" failure strategy", "__install4j$failureStrategy");
            }

            if (failureAskRetry && !failureAskIgnore && !failureAskQuit) {
                throw new BeanValidationException("Only selecting the retry option for the \"" + FailureStrategy.ASK_USER + "\" failure strategy is not supported.", "__install4j$failureStrategy");
            }
        }

    }

    @Override
    protected void resetDefaults() {
        super.resetDefaults();
        failureStrategy = DEFAULT_FAILURE_STRATEGY;
        failureAskRetry = DEFAULT_ASK_RETRY;
        failureAskQuit = DEFAULT_ASK_QUIT;
        failureAskIgnore = DEFAULT_ASK_IGNORE;
        errorMessage = DEFAULT_ERROR_MESSAGE;
    }

    @Override
    protected void applyBeanInfo(BeanInfo beanInfo) {
        super.applyBeanInfo(beanInfo);
        BeanDescriptor bd = beanInfo.getBeanDescriptor();
        com.install4j.api.beaninfo.FailureStrategy defaultFailureStrategy = BeanDescriptorUtil.getValue(bd, "defaultFailureStrategy", null, com.install4j.api.beaninfo.FailureStrategy.class);
        if (defaultFailureStrategy != null) {
            FailureStrategy fs = FailureStrategy.getById(defaultFailureStrategy.getId());
            if (fs != null) {
                failureStrategy = fs;
            }
        }
        AskUserFailureDefaults askUserFailureDefault = BeanDescriptorUtil.getValue(bd, "askUserFailureDefaults", null, AskUserFailureDefaults.class);
        if (askUserFailureDefault != null) {
            failureAskRetry = askUserFailureDefault.isAskRetry();
            failureAskQuit = askUserFailureDefault.isAskQuit();
            failureAskIgnore = askUserFailureDefault.isAskIgnore();
        }
        errorMessage = BeanDescriptorUtil.getValue(bd, "defaultErrorMessage", DEFAULT_ERROR_MESSAGE, String.class);
        multiExec = BeanDescriptorUtil.getValue(bd, "defaultMultiExec", Boolean.valueOf(DEFAULT_MULTI_EXEC), Boolean.TYPE);
    }

    protected Action asAction(Object o) {
        return (Action)o;
    }

    @Override
    public BeanType getType() {
        return BeanType.ACTION;
    }

    @Override
    public BeanType getChildType() {
        return null;
    }

    @Override
    public void readXml(Element e) {
        super.readXml(e);
        multiExec = readBooleanAttribute(e, MULTI_EXEC_ATTRIBUTE, multiExec);
        failureStrategy = readEnumAttribute(e, FAILURE_STRATEGY_ATTRIBUTE, failureStrategy);
        failureAskRetry = readBooleanAttribute(e, FAILURE_ASK_RETRY_ATTRIBUTE, failureAskRetry);
        failureAskQuit = readBooleanAttribute(e, FAILURE_ASK_QUIT_ATTRIBUTE, failureAskQuit);
        failureAskIgnore = readBooleanAttribute(e, FAILURE_ASK_IGNORE_ATTRIBUTE, failureAskIgnore);
        errorMessage = readStringAttribute(e, ERROR_MESSAGE_ATTRIBUTE, DEFAULT_ERROR_MESSAGE);
        // Runs last so that a descriptor restriction overrides any elevation that super.readXml
        // loaded from the file.
        applyElevationRestriction();
    }

    @Override
    public void writeXml(Element e) {
        super.writeXml(e);
        writeAttribute(e, MULTI_EXEC_ATTRIBUTE, multiExec, DEFAULT_MULTI_EXEC);
        writeAttribute(e, FAILURE_STRATEGY_ATTRIBUTE, failureStrategy, DEFAULT_FAILURE_STRATEGY);
        writeAttribute(e, FAILURE_ASK_RETRY_ATTRIBUTE, failureAskRetry, DEFAULT_ASK_RETRY);
        writeAttribute(e, FAILURE_ASK_QUIT_ATTRIBUTE, failureAskQuit, DEFAULT_ASK_QUIT);
        writeAttribute(e, FAILURE_ASK_IGNORE_ATTRIBUTE, failureAskIgnore, DEFAULT_ASK_IGNORE);
        writeAttribute(e, ERROR_MESSAGE_ATTRIBUTE, errorMessage, DEFAULT_ERROR_MESSAGE);
    }

    @Override
    protected void applyDefaultElevation(BeanInfo beanInfo) {
        super.applyDefaultElevation(beanInfo);
        if (beanInfo != null) {
            setElevation(resolveElevationType(beanInfo));
        }
    }

    /**
     * Only when the descriptor sets restrictActionElevationType to true is the elevation forced.
     * Otherwise the elevation read from the file is kept.
     */
    private void applyElevationRestriction() {
        BeanInfo beanInfo = getBeanInfo();
        if (beanInfo != null && BeanDescriptorUtil.getValue(beanInfo.getBeanDescriptor(), "restrictActionElevationType", Boolean.FALSE, Boolean.class)) {
            setElevation(resolveElevationType(beanInfo));
        }
    }

    /**
     * Maps the descriptor's action elevation id to an ElevationType, defaulting to INHERIT. A null
     * or INHERIT result defers to fullPrivilegesRequired. For example, with INHERIT and
     * fullPrivilegesRequired=true the result is ELEVATE, and with fullPrivilegesRequired=false it
     * stays INHERIT.
     */
    private ElevationType resolveElevationType(BeanInfo beanInfo) {
        BeanDescriptor bd = beanInfo.getBeanDescriptor();
        ActionElevationType defaultActionElevationType = BeanDescriptorUtil.getValue(bd, "defaultActionElevationType", ActionElevationType.INHERIT, ActionElevationType.class);
        ElevationType elevationType = ElevationType.findByIndex(defaultActionElevationType.getId());
        // fall back to the legacy full privileges flag
        if (elevationType == null || elevationType == ElevationType.INHERIT) {
            boolean fullPrivilegesRequired = BeanDescriptorUtil.getValue(bd, "fullPrivilegesRequired", Boolean.FALSE, Boolean.class);
            elevationType = fullPrivilegesRequired ? ElevationType.ELEVATE : ElevationType.INHERIT;
        }
        return elevationType;
    }

    @Override
    public void collectScripts(ScriptCollector scriptCollector) {
        super.collectScripts(scriptCollector);
        scriptCollector.addEntry(ERROR_MESSAGE_KEY, ERROR_MESSAGE_LABEL, errorMessage);
    }

    @Override
    protected Bean toBean(Object o) {
        return asAction(o);
    }
}
