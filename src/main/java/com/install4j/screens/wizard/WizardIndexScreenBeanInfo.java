/*
 * Describes a screen bean to the design-time property grid, mixing the bean's own properties with
 * settings stored on its ScreenConfig and on that config's WizardIndexConfig. createProperties
 * builds the whole list in one fixed order: inherited properties, then Control Flow entries
 * (validation, quit after screen, back button), then a wizard index property with its child and
 * grandchild properties, then the activation scripts, and finally subcategories promoted from
 * child beans. Each synthetic property is an anonymous subclass whose setter writes straight into
 * the current bean config and whose getter reads it back on each call, so the grid itself keeps
 * none of these values. The wizard index children show or hide according to discriminators that
 * receive the action chosen on their parent. Bean initialisation and navigation first run the base
 * class behaviour and then the defaults from NavigableBeanInfo.
 */
package com.install4j.screens.wizard;

import com.welneria.internal.gui.propertygrid.SubcategoryProperty;
import com.install4j.api.beaninfo.FileContentType;
import com.install4j.api.beaninfo.FileSelectionMode;
import com.install4j.api.beaninfo.VisibilityDiscriminator;
import com.install4j.api.beans.Anchor;
import com.install4j.api.screens.Screen;
import com.install4j.core.design.editor.beancatalog.AbstractBeanInfo;
import com.install4j.core.design.editor.beancatalog.BeanInfoContext;
import com.install4j.beancatalog.SortablePropertyBase;
import com.install4j.beancatalog.ScriptPropertyItem;
import com.install4j.core.design.editor.beancatalog.TextPropertyItem;
import com.install4j.core.design.editor.contexts.ApplicationInfoContext;
import com.install4j.core.design.files.FileFilters;
import com.install4j.core.design.editor.navigation.NavigationHelper;
import com.install4j.core.design.editor.navigation.NavigableBeanInfo;
import com.install4j.core.design.editor.navigation.BeanNavigationHelper;
import com.install4j.core.design.editor.navigation.BeanKind;
import com.install4j.core.design.editor.editors.ScriptEditorContext;
import com.install4j.core.design.editor.editors.FileChooserEditorContext;
import com.install4j.core.design.editor.editors.FileLocationMode;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanHolder;
import com.install4j.config.application.BeanType;
import com.install4j.config.application.ExternalParametrization;
import com.install4j.config.application.GroupConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.config.application.WizardIndexAction;
import com.install4j.config.application.WizardIndexConfig;
import com.install4j.runtime.beans.mappers.MapPropertyConverter;
import com.install4j.runtime.beans.propertycustomizers.WizardIndexStepsCustomizer;
import com.install4j.runtime.beans.screens.BackButtonType;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;

import java.awt.Color;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Design-time bean info for screens. Besides the bean's own properties, it adds validation, finish
 * and back button settings, pre- and post-activation scripts, the wizard index subtree, and
 * properties promoted from child beans. Navigation goes through its own BeanNavigationHelper.
 */
public class WizardIndexScreenBeanInfo extends AbstractBeanInfo implements NavigableBeanInfo {

    /**
     * Keys of synthetic grid properties backed by ScreenConfig or its WizardIndexConfig, not by
     * properties of the screen bean itself.
     */
    public static final String FINISH_SCREEN_KEY = "__install4j$finishScreen";
    public static final String SAFE_BACK_BUTTON_KEY = "__install4j$safeBackButton";
    public static final String WIZARD_INDEX_CHANGE_TYPE_KEY = "__install4j$wizardIndexChangeType";
    public static final String WIZARD_INDEX_KEY = "__install4j$wizardIndexKey";
    /**
     * Key of the steps map property. Its editor is found through WIZARD_INDEX_STEPS_NAME, not
     * through this key.
     */
    public static final String STEPS_KEY = "__install4j$steps";
    public static final String PARTIALLY_DEFINED_KEY = "__install4j$partiallyDefined";
    public static final String MAX_WIDTH_KEY = "__install4j$maxWidth";
    public static final String MIN_WIDTH_KEY = "__install4j$minWidth";
    public static final String NUMBERED_KEY = "__install4j$numbered";
    public static final String BACKGROUND_KEY = "__install4j$background";
    public static final String FOREGROUND_KEY = "__install4j$foreground";
    public static final String BACKGROUND_IMAGE_KEY = "__install4j$backgroundImage";
    public static final String BACKGROUND_IMAGE_ANCHOR_KEY = "__install4j$backgroundImageAnchor";
    /**
     * Key of the Initial key child of the wizard index, backed by WizardIndexConfig.getInitialKey
     * and setInitialKey.
     */
    public static final String INITIAL_KEY_KEY = "__install4j$initialKey";

    /**
     * Public category shared by the pre-activation script, the post-activation script and the
     * wizard index property, so all three sit together, ordered by the values 10, 20 and 30 below.
     */
    public static final String ACTIVATION_CATEGORY = "Screen Activation";

    /**
     * Sort positions within the activation category: pre-activation script 10, post-activation
     * script 20, wizard index 30.
     */
    private static final Integer PRE_ACTIVATION_ORDER = 10;
    private static final Integer POST_ACTIVATION_ORDER = 20;
    private static final Integer WIZARD_INDEX_CHANGE_TYPE_ORDER = 30;

    /**
     * Sort positions within Control Flow: validation 5, quit after screen 20, and back button 30
     * through BACK_BUTTON_ORDER.
     */
    private static final Integer VALIDATION_ORDER = 5;
    private static final Integer FINISH_ORDER = 20;

    /**
     * Public, unlike the other order constants, so it can be read outside this class. Here it
     * places the back button after quit after screen (20).
     */
    public static final Integer BACK_BUTTON_ORDER = 30;

    /**
     * This one name keys both the map converter registered in createProperties and the editor
     * context of the steps property, so the two must change together.
     */
    private static final String WIZARD_INDEX_STEPS_NAME = "wizardIndexSteps";

    /**
     * Both discriminators receive the wizard index action of the parent property and compare it by
     * identity, which holds for enum constants.
     */
    private static final VisibilityDiscriminator STEP_VISIBILITY = (bean, value) -> value == WizardIndexAction.STEP;
    private static final VisibilityDiscriminator NEW_STEP_VISIBILITY = (bean, value) -> value == WizardIndexAction.NEW;

    /**
     * Created per instance with this bean info as its owner. getNavigationHelper returns it
     * unchanged, and no shown code reassigns it, so all navigation through NavigableBeanInfo uses
     * this one helper.
     */
    private BeanNavigationHelper wizardIndexHelper = new BeanNavigationHelper(this);

    /**
     * The context goes to the base class and is read back through getInfoContext. getScreenContext
     * casts it, so it has to stay an ApplicationInfoContext.
     */
    public WizardIndexScreenBeanInfo(ApplicationInfoContext context) {
        super(context);
    }

    /**
     * Narrows the info context to the type the constructor accepts.
     */
    public ApplicationInfoContext getScreenContext() {
        // super is required here because the getInfoContext override below delegates back to this
        // method, and calling the override would recurse without end.
        return (ApplicationInfoContext)super.getInfoContext();
    }

    @Override
    public NavigationHelper getNavigationHelper() {
        return wizardIndexHelper;
    }

    @Override
    public BeanKind getBeanKind() {
        // Identifies this info as describing screens. getConfigBeanType answers with the matching
        // BeanType.SCREEN.
        return BeanKind.SCREEN;
    }

    @Override
    public ApplicationType getApplicationType() {
        // The context is asked on every call, so the result follows the context's current
        // application type instead of fixing one at construction.
        return getScreenContext().getCurrentApplicationType();
    }

    @Override
    public void initBean(BeanConfig bean) {
        // Both initialisations run: the base class first, then the default from NavigableBeanInfo.
        super.initBean(bean);
        // The Interface.super form selects the interface's default method. Without this line only
        // the base class version would run.
        NavigableBeanInfo.super.initBean(bean);
    }

    @Override
    public boolean navigateTo(List navigationPath) {
        // Navigation through NavigableBeanInfo is tried only when the base class cannot resolve
        // the path.
        boolean result = super.navigateTo(navigationPath);
        if (!result) result = NavigableBeanInfo.super.navigateTo(navigationPath);
        return result;
    }

    @Override
    public BeanType getConfigBeanType() {
        return BeanType.SCREEN;
    }

    @Override
    protected String getActivationDescription() {
        // For screens, activation means being displayed, which is the moment the pre- and
        // post-activation scripts run around.
        return "is displayed";
    }

    /**
     * Plain cast with no check, so a config of another type throws ClassCastException.
     * castBeanConfig routes through here as well.
     */
    protected ScreenConfig toScreenConfig(BeanConfig beanConfig) {
        return (ScreenConfig)beanConfig;
    }

    @Override
    protected boolean isHiddenProperty(PropertyDescriptor pd) {
        String propertyName = pd.getName();
        // These two names are hidden on top of whatever the base class hides. The match is exact
        // and case-sensitive on the descriptor name.
        return super.isHiddenProperty(pd) || propertyName.equals("installerContext") || propertyName.equals("uninstallerContext");
    }

    @Override
    protected void createProperties(List items) {
        // Order matters here. Base properties come first. The wizard index property must exist
        // before its children are attached. The image anchor hangs under the background image, so
        // its visibility test gets the image path. Promoted child properties are added last.
        super.createProperties(items);
        addValidationProperty(items);
        addFinishProperty(items);
        addBackButtonProperty(items);

        // The returned parent is kept so that each following call can attach its child to it. Each
        // child's discriminator then receives the action the parent holds.
        SortablePropertyBase wizardIndex = addWizardIndexProperty(items);
        addStepKeyProperty(wizardIndex);
        addStepsProperty(wizardIndex);
        addInitialKeyProperty(wizardIndex);
        addPartiallyDefinedProperty(wizardIndex);
        addNumberedProperty(wizardIndex);
        addMaxWidthProperty(wizardIndex);
        addMinWidthProperty(wizardIndex);
        addBackgroundColorProperty(wizardIndex);
        addForegroundColorProperty(wizardIndex);

        SortablePropertyBase backgroundImage = addBackgroundImageProperty(wizardIndex);
        addBackgroundImageAnchorProperty(backgroundImage);

        // Pre- and post-activation use the activation category. Their orders 10 and 20 place them
        // before the wizard index (30) even though they are added after it.
        addActivationProperties(items);
        addPostActivationProperty(items);

        // Converts the LinkedHashMap of the steps property, matched through
        // WIZARD_INDEX_STEPS_NAME.
        addPropertyConverter(new MapPropertyConverter(WIZARD_INDEX_STEPS_NAME, WizardIndexStepsCustomizer.class));

        // Runs after the steps converter is registered and before promotion. It takes no arguments
        // and works on state held by the base class.
        addFormComponentCustomizer();

        // Assumes the bean config is a ScreenConfig; any other type fails here with a
        // ClassCastException.
        addPromotedProperties(items, ((ScreenConfig) getBeanConfig()).getChildren());
    }

    /**
     * Adds the pre-activation script property. Its text is read from and written to the current
     * ScreenConfig on each call, and the default text is an empty string.
     */
    private void addActivationProperties(List items) {
        // The key uses the same prefix as the public keys above but has no constant of its own.
        Property preAction = new ScriptPropertyItem("__install4j$preActivate", PRE_ACTIVATION_ORDER) {
            @Override
            protected String getDefaultText() {
                return "";
            }

            @Override
            protected String getText() {
                // The config getter is given false. The matching setter below takes no such flag.
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getPreActivationScript(false);
            }

            @Override
            protected void setText(String expression) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).setPreActivation(expression);
            }
        };
        preAction.setCategory(ACTIVATION_CATEGORY);
        preAction.setDisplayName("Pre-activation script");
        preAction.setDescription("This script is called each time just before the screen is displayed.");
        // void.class means a result of the pre-activation script is not expected.
        preAction.setEditorContext(new ScriptEditorContext(void.class, ((ScreenConfig)getBeanConfig()).getScriptParameters()));
        items.add(preAction);
    }

    /**
     * Mirrors addActivationProperties for the script that runs after display, with its own key and
     * sort order 20 in the same category.
     */
    private void addPostActivationProperty(List items) {
        Property postAction = new ScriptPropertyItem("__install4j$postActivate", POST_ACTIVATION_ORDER) {
            @Override
            protected String getDefaultText() {
                return "";
            }

            @Override
            protected String getText() {
                // Reads through getPostActivation with the same false flag that the pre-activation
                // getter gets.
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getPostActivation(false);
            }

            @Override
            protected void setText(String expression) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).setPostActivation(expression);
            }
        };
        postAction.setCategory(ACTIVATION_CATEGORY);
        postAction.setDisplayName("Post-activation script");
        postAction.setDescription("This script is called each time just after the screen has been displayed. It is not invoked in console or unattended mode.");
        // As with pre-activation, the post-activation script returns nothing and gets the screen's
        // script context.
        postAction.setEditorContext(new ScriptEditorContext(void.class, ((ScreenConfig)getBeanConfig()).getScriptParameters()));
        items.add(postAction);
    }

    /**
     * Adds the validation script at order 5, which puts it first in Control Flow, ahead of quit
     * after screen (20) and the back button (30).
     */
    private void addValidationProperty(List items) {
        Property validationScript = new ScriptPropertyItem("__install4j$validation", VALIDATION_ORDER) {
            @Override
            protected String getDefaultText() {
                return "";
            }

            @Override
            protected String getText() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getValidation(false);
            }

            @Override
            protected void setText(String expression) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).setValidation(expression);
            }
        };
        validationScript.setCategory("Control Flow");
        validationScript.setDisplayName("Validation expression");
        validationScript.setDescription("This expression or script is called when the user clicks the next button. If it returns false, the current screen will be displayed again. You can use this to validate user input. Error messages are not displayed automatically, you can use the " +
                "Util.showErrorMessage(String errorMessage) method in your script.");
        // Cast once into a local here, where the other script properties cast inline. Both forms
        // reach the same config object.
        ScreenConfig screenConfig = (ScreenConfig)getBeanConfig();
        // boolean.class requires the expression to yield a boolean; false keeps the user on this
        // screen.
        validationScript.setEditorContext(new ScriptEditorContext(boolean.class, screenConfig.getScriptParameters()));

        items.add(validationScript);
    }

    /**
     * Adds the quit-after-screen check box under Control Flow. As in every SortablePropertyBase
     * here, the typed getters and setters hold the logic, and the untyped readValue, writeValue
     * and defaultValue only cast and forward to them.
     */
    private void addFinishProperty(List items) {
        // Quit after screen defaults to false and is stored on the ScreenConfig, not on the screen
        // bean.
        SortablePropertyBase finishScreen = new SortablePropertyBase(FINISH_SCREEN_KEY, Boolean.class, FINISH_ORDER) {
            public Boolean getTypedDefault() {
                return false;
            }

            public void setTypedValue(Boolean finishScreen) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).setFinishScreen(finishScreen);
            }

            public Boolean getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).isFinishScreen();
            }

            @Override
            public void writeValue(Object val) {
                // Values arrive typed by the Boolean.class given to the constructor. Anything else
                // fails at this cast with a ClassCastException.
                setTypedValue((Boolean)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        finishScreen.setCategory("Control Flow");
        finishScreen.setDisplayName("Quit after screen");
        finishScreen.setDescription("If the screen should have a \"Finish\" button instead of a \"Next\" button. The installer or uninstaller will quit after this screen. The \"Cancel\" button will not be visible if this option is checked.");
        items.add(finishScreen);
    }

    /**
     * Adds the back button choice under Control Flow. Its editor lists the BackButtonType
     * constants, and its default comes from ScreenConfig.DEFAULT_BACK_BUTTON.
     */
    private void addBackButtonProperty(List items) {
        EditorContext backButtonEditorContext = createEnumEditorContext(BackButtonType.class);
        // a screen that never shows its back button gets a fixed, read-only "hidden" value
        final boolean previousHidden = !((Screen)((ScreenConfig)getBeanConfig()).getOrInstantiateBean()).isPreviousVisible();
        // previousHidden is read once, when the properties are built, and may instantiate the
        // screen bean to get it. Later changes to the bean are not reflected by this property.
        SortablePropertyBase prop = new SortablePropertyBase(SAFE_BACK_BUTTON_KEY, BackButtonType.class, BACK_BUTTON_ORDER) {
            public BackButtonType getTypedDefault() {
                return ScreenConfig.DEFAULT_BACK_BUTTON;
            }

            // Writes go to the ScreenConfig as given. When previousHidden is true the getter keeps
            // reporting HIDDEN no matter what was written.
            public void setTypedValue(BackButtonType type) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).setBackButton(type);
            }

            public BackButtonType getTypedValue() {
                // When the back button is never visible, the grid always shows HIDDEN. The type
                // stored in the ScreenConfig is left untouched and is still returned whenever
                // previousHidden is false.
                return previousHidden ? BackButtonType.HIDDEN : ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getBackButton();
            }

            @Override
            public void writeValue(Object val) {
                setTypedValue((BackButtonType)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        prop.setCategory("Control Flow");
        prop.setDisplayName("Back button");
        prop.setDescription("Allowing the user to go back to previous screens can be problematic if the previous screen has actions attached that cannot be executed multiple times." +
                " By default, every action is just executed once, all actions have a property to allow multiple execution." +
                " The default behavior is the \"Safe back button\", where the back button is hidden if the previous screen has actions attached that cannot be executed multiple times.");
        prop.setEditorContext(backButtonEditorContext);
        // Read-only in that case, so the user cannot pick a type that the displayed HIDDEN would
        // override anyway.
        if (previousHidden) prop.setEditable(false);
        items.add(prop);
    }

    /**
     * Adds the parent of the wizard index subtree and returns it, so that createProperties can
     * hang the step and layout properties beneath it.
     */
    private SortablePropertyBase addWizardIndexProperty(List items) {
        // Offers the WizardIndexAction constants. STEP_VISIBILITY and NEW_STEP_VISIBILITY each
        // compare against one of them.
        EditorContext wizardContext = createEnumEditorContext(WizardIndexAction.class);
        // The action chosen here decides which children show. STEP reveals only the step key, and
        // NEW reveals the step list and all layout settings. Any other action leaves every child
        // hidden.
        SortablePropertyBase prop = new SortablePropertyBase(WIZARD_INDEX_CHANGE_TYPE_KEY, WizardIndexAction.class, WIZARD_INDEX_CHANGE_TYPE_ORDER) {
            // The default comes from ScreenConfig, so a reset writes whichever action the config
            // declares as default, and that action also decides which children show.
            public WizardIndexAction getTypedDefault() {
                return ScreenConfig.DEFAULT_WIZARD_INDEX_CHANGE_TYPE;
            }

            public void setTypedValue(WizardIndexAction action) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).setWizardIndexChangeType(action);
            }

            public WizardIndexAction getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexChangeType();
            }

            @Override
            public void writeValue(Object val) {
                setTypedValue((WizardIndexAction)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        prop.setCategory(ACTIVATION_CATEGORY);
        prop.setDisplayName("Wizard index");
        prop.setDescription("Every screen can set or change the current wizard index. The wizard index is an optional panel on the left side of the wizard that shows overall installation progress. " +
               "You can leave the index unchanged as it was set by a previous screen, change the step in the current wizard index, removed the current wizard index ot configure a new wizard index. " +
               "For conditional construction of a wizard index, please use the <tt>com.install4j.api.context.WizardIndex</tt> class in the \"Pre-activation\" script.");
        prop.setEditorContext(wizardContext);
        items.add(prop);
        return prop;
    }

    /**
     * Adds the step key child, the only one shown for the STEP action. It is stored on
     * ScreenConfig directly, while every other direct child of the wizard index is stored on the
     * WizardIndexConfig.
     */
    private void addStepKeyProperty(SortablePropertyBase wizardIndex) {
        // No sort order argument is given here, unlike the top-level properties. This child is
        // placed under its parent instead.
        SortablePropertyBase stepKey = new SortablePropertyBase(WIZARD_INDEX_KEY, String.class) {
            public String getTypedDefault() {
                return "";
            }

            public void setTypedValue(String stepKey) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).setWizardIndexKey(stepKey);
            }

            public String getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexKey();
            }

            @Override
            public void writeValue(Object val) {
                setTypedValue((String)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        stepKey.setDisplayName("Step key");
        stepKey.setDescription("The key for the step in the wizard index that should be activated.");
        stepKey.setVisibilityDiscriminator(STEP_VISIBILITY);
        wizardIndex.addChild(stepKey);
    }

    /**
     * Adds the steps map under the wizard index, shown only for NEW. The map is held by the
     * WizardIndexConfig, which is fetched anew from the ScreenConfig on every call.
     */
    private void addStepsProperty(SortablePropertyBase wizardIndex) {
        // A LinkedHashMap keeps the steps in insertion order, which is the order the index lists
        // them.
        SortablePropertyBase steps = new SortablePropertyBase(STEPS_KEY, LinkedHashMap.class) {
            public LinkedHashMap getTypedDefault() {
                // The default comes from the wizard index config rather than a constant, so
                // resetting yields whatever createSteps builds.
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().createSteps();
            }

            public void setTypedValue(LinkedHashMap steps) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setSteps(steps);
            }

            public LinkedHashMap getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().getSteps();
            }

            @Override
            public void writeValue(Object val) {
                // A value that is not a LinkedHashMap fails at this cast, so a converter or editor
                // has to deliver that exact map type.
                setTypedValue((LinkedHashMap)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        // Uses a named editor context, where the enum properties above attach an EditorContext
        // object.
        steps.setEditorContextKey(WIZARD_INDEX_STEPS_NAME);
        steps.setDisplayName("Steps");
        steps.setDescription("The steps that are displayed by the wizard index. Each step has a key that you can use to switch to that step later on by setting the wizard " +
                "index property to \"Activate another step\" and specifying that key.");
        steps.setVisibilityDiscriminator(NEW_STEP_VISIBILITY);
        wizardIndex.addChild(steps);
    }

    /**
     * Adds the partially defined flag. Its default and its storage both live on WizardIndexConfig.
     */
    private void addPartiallyDefinedProperty(SortablePropertyBase wizardIndex) {
        SortablePropertyBase prop = new SortablePropertyBase(PARTIALLY_DEFINED_KEY, Boolean.class) {
            public Boolean getTypedDefault() {
                // Quit after screen hardcodes false, but this default is a WizardIndexConfig
                // constant, so the grid's reset value and the config's own default are the same
                // value.
                return WizardIndexConfig.DEFAULT_PARTIALLY_DEFINED;
            }

            public void setTypedValue(Boolean val) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setPartiallyDefined(val);
            }

            public Boolean getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().isPartiallyDefined();
            }

            @Override
            public void writeValue(Object val) {
                setTypedValue((Boolean)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        prop.setDisplayName("Partially defined");
        prop.setDescription("If selected, the list of wizard index steps will be partially defined. This means that a \"...\" entry will be appended at the bottom.");
        prop.setVisibilityDiscriminator(NEW_STEP_VISIBILITY);
        wizardIndex.addChild(prop);
    }

    /**
     * Adds the maximum index width, an Integer in pixels, read from and written to
     * WizardIndexConfig. A reset restores DEFAULT_MAX_WIDTH from that class.
     */
    private void addMaxWidthProperty(SortablePropertyBase wizardIndex) {
        SortablePropertyBase prop = new SortablePropertyBase(MAX_WIDTH_KEY, Integer.class) {
            public Integer getTypedDefault() {
                return WizardIndexConfig.DEFAULT_MAX_WIDTH;
            }

            public void setTypedValue(Integer val) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setMaxWidth(val);
            }

            public Integer getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().getMaxWidth();
            }

            @Override
            public void writeValue(Object val) {
                // The Integer is handed on as received. The bounds come only from whatever the
                // editor allows and whatever setMaxWidth does.
                setTypedValue((Integer)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        prop.setDisplayName("Maximum width");
        prop.setDescription("The maximum width of the wizard index in pixels. The preferred with is determined by the longest step name, the maximum width is an upper bound for the actual width.");
        prop.setVisibilityDiscriminator(NEW_STEP_VISIBILITY);
        wizardIndex.addChild(prop);
    }

    /**
     * Adds the minimum index width, the lower counterpart of the maximum above. It uses the same
     * storage pattern with DEFAULT_MIN_WIDTH as its reset value.
     */
    private void addMinWidthProperty(SortablePropertyBase wizardIndex) {
        SortablePropertyBase prop = new SortablePropertyBase(MIN_WIDTH_KEY, Integer.class) {
            public Integer getTypedDefault() {
                return WizardIndexConfig.DEFAULT_MIN_WIDTH;
            }

            public void setTypedValue(Integer val) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setMinWidth(val);
            }

            public Integer getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().getMinWidth();
            }

            @Override
            public void writeValue(Object val) {
                setTypedValue((Integer)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        prop.setDisplayName("Minimum width");
        prop.setDescription("The minimum width of the wizard index in pixels. The preferred with is determined by the longest step name, the minimum width is a lower bound for the actual width.");
        prop.setVisibilityDiscriminator(NEW_STEP_VISIBILITY);
        wizardIndex.addChild(prop);
    }

    /**
     * Adds the flag that numbers the steps. It is shown only for NEW and defaults to
     * WizardIndexConfig.DEFAULT_NUMBERED.
     */
    private void addNumberedProperty(SortablePropertyBase wizardIndex) {
        SortablePropertyBase prop = new SortablePropertyBase(NUMBERED_KEY, Boolean.class) {
            public Boolean getTypedDefault() {
                return WizardIndexConfig.DEFAULT_NUMBERED;
            }

            public void setTypedValue(Boolean val) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setNumbered(val);
            }

            public Boolean getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().isNumbered();
            }

            @Override
            public void writeValue(Object val) {
                setTypedValue((Boolean)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        prop.setDisplayName("Numbered");
        prop.setDescription("If selected, the steps in the wizard index are numbered.");
        prop.setVisibilityDiscriminator(NEW_STEP_VISIBILITY);
        wizardIndex.addChild(prop);
    }

    /**
     * Adds the panel background color. The Color goes to WizardIndexConfig.setBackground
     * unchanged, and the reset default is DEFAULT_BACKGROUND.
     */
    private void addBackgroundColorProperty(SortablePropertyBase wizardIndex) {
        SortablePropertyBase prop = new SortablePropertyBase(BACKGROUND_KEY, Color.class) {
            public Color getTypedDefault() {
                return WizardIndexConfig.DEFAULT_BACKGROUND;
            }

            public void setTypedValue(Color val) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setBackground(val);
            }

            public Color getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().getBackground();
            }

            @Override
            public void writeValue(Object val) {
                setTypedValue((Color)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        prop.setDisplayName("Background color");
        prop.setDescription("The background color for the index panel. Set to \"None\" to restore the default color.");
        prop.setVisibilityDiscriminator(NEW_STEP_VISIBILITY);
        wizardIndex.addChild(prop);
    }

    /**
     * Adds the panel foreground color, built the same way as the background color with
     * DEFAULT_FOREGROUND as its default.
     */
    private void addForegroundColorProperty(SortablePropertyBase wizardIndex) {
        SortablePropertyBase prop = new SortablePropertyBase(FOREGROUND_KEY, Color.class) {
            public Color getTypedDefault() {
                return WizardIndexConfig.DEFAULT_FOREGROUND;
            }

            public void setTypedValue(Color val) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setForeground(val);
            }

            public Color getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().getForeground();
            }

            @Override
            public void writeValue(Object val) {
                setTypedValue((Color)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        prop.setDisplayName("Foreground color");
        prop.setDescription("The foreground color for the index panel. Set to \"None\" to restore the default color.");
        prop.setVisibilityDiscriminator(NEW_STEP_VISIBILITY);
        wizardIndex.addChild(prop);
    }

    /**
     * Adds the background image path as a text item and returns it, so the anchor can become its
     * child. The declared return type is SortablePropertyBase, so TextPropertyItem must be a
     * subclass of it.
     */
    private SortablePropertyBase addBackgroundImageProperty(SortablePropertyBase wizardIndex) {
        // Only the key is passed, with no sort order, as for the other wizard index children.
        TextPropertyItem prop = new TextPropertyItem(BACKGROUND_IMAGE_KEY) {
            @Override
            protected String getDefaultText() {
                return "";
            }

            @Override
            protected String getText() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().getBackgroundImage();
            }

            @Override
            protected void setText(String string) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setBackgroundImage(string);
            }
        };
        // Picks one external file, not a directory. An empty path is the default and means no
        // background image.
        prop.setEditorContext(new FileChooserEditorContext(FileLocationMode.EXTERNAL, FileSelectionMode.FILES_ONLY.getJFileChooserMode(), "All files", FileFilters.ALL_FILES, FileContentType.OTHER, true, ""));
        prop.setDisplayName("Background image");
        prop.setDescription("The image file for the background of the wizard index panel. Leave empty if no background image is required.");
        prop.setVisibilityDiscriminator(NEW_STEP_VISIBILITY);
        wizardIndex.addChild(prop);
        return prop;
    }

    /**
     * Adds the anchor that positions the background image, stored on WizardIndexConfig. It is a
     * grandchild of the wizard index, so it can appear only beneath the background image node.
     */
    private void addBackgroundImageAnchorProperty(SortablePropertyBase backgroundImage) {
        SortablePropertyBase prop = new SortablePropertyBase(BACKGROUND_IMAGE_ANCHOR_KEY, Anchor.class) {
            public Anchor getTypedDefault() {
                return WizardIndexConfig.DEFAULT_BACKGROUND_IMAGE_ANCHOR;
            }

            public void setTypedValue(Anchor val) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setBackgroundImageAnchor(val);
            }

            public Anchor getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().getBackgroundImageAnchor();
            }

            @Override
            public void writeValue(Object val) {
                // The grid hands back one of the Anchor constants offered by the shared enum
                // context. Any other type fails at this cast.
                setTypedValue((Anchor)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        // Uses the shared enum editor context registered under this key, while the other enum
        // properties here create their own context.
        prop.setEditorContextKey("defaultEnumContext");
        prop.setDisplayName("Image anchor");
        prop.setDescription("The anchor for the background image. The default value is \"North\".");
        // only shown when a background image has been set
        prop.setVisibilityDiscriminator((bean, value) -> value != null && !value.toString().isEmpty());
        // Attached to the image property, so its discriminator receives the path. For example, a
        // path of "" hides the anchor, and "logo.png" shows it.
        backgroundImage.addChild(prop);
    }

    /**
     * Adds the initial key under the wizard index, shown only for NEW and stored on
     * WizardIndexConfig, unlike the step key, which lives on ScreenConfig.
     */
    private void addInitialKeyProperty(SortablePropertyBase wizardIndex) {
        SortablePropertyBase initialKey = new SortablePropertyBase(INITIAL_KEY_KEY, String.class) {
            public String getTypedDefault() {
                return "";
            }

            public void setTypedValue(String key) {
                ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().setInitialKey(key);
            }

            public String getTypedValue() {
                return ((ScreenConfig)WizardIndexScreenBeanInfo.this.getBeanConfig()).getWizardIndexConfig().getInitialKey();
            }

            @Override
            public void writeValue(Object val) {
                setTypedValue((String)val);
            }

            @Override
            public Object readValue() {
                return getTypedValue();
            }

            @Override
            public Object defaultValue() {
                return getTypedDefault();
            }
        };
        initialKey.setDisplayName("Initial key");
        initialKey.setDescription("The key of the step in the wizard index that should be initially selected. Leave empty to select the first step.");
        initialKey.setVisibilityDiscriminator(NEW_STEP_VISIBILITY);
        wizardIndex.addChild(initialKey);
    }

    /**
     * Walks the screen's children depth-first, in list order. Only bean holders with external
     * parametrization switched on and a non-empty name get a subcategory. Group configs are
     * descended into, so beans nested in groups are promoted as well.
     */
    private void addPromotedProperties(List items, List children) {
        // Subcategories are appended to items in the order the beans appear on the screen, with
        // groups expanded where they stand.
        for (Object child : children) {
            if (child instanceof BeanHolder) {
                BeanHolder bh = (BeanHolder)child;
                ExternalParametrization externalParametrization = bh.getExternalParametrization();
                // A holder with external parametrization off is skipped, whatever its name.
                if (externalParametrization.getUseExternalParametrization()) {
                    String subcategoryName = externalParametrization.getExternalParametrizationName();
                    // An empty name skips the holder too. isEmpty does not trim, so a name of only
                    // spaces still creates a subcategory.
                    if (!subcategoryName.isEmpty()) {
                        // The subcategory is labelled with the parametrization name. Two holders
                        // with the same name produce two separate subcategories with equal labels.
                        SubcategoryProperty subcategory = new SubcategoryProperty(subcategoryName);
                        // Every promoted subcategory shares this one category, which keeps them
                        // together and apart from the screen's own categories.
                        subcategory.setCategory("__i4j_promoted_subcategories");
                        // Filled before it is added to items, so it is complete by the time it
                        // enters the list.
                        promoteSubcategory(bh, subcategory);
                        items.add(subcategory);
                    }
                }
            }
            // This check is independent of the BeanHolder branch. An object that is both a bean
            // holder and a group is promoted itself, and its children are visited too.
            if (child instanceof GroupConfig) addPromotedProperties(items, ((GroupConfig)child).getBeanConfigs());
        }
    }

    /**
     * Builds the subcategory for one promoted child. Each of its properties goes under a category
     * node chosen from its descriptor, then a lone category node is collapsed. For example, if all
     * properties land in one category, they become direct children of the subcategory with no node
     * in between.
     */
    private void promoteSubcategory(BeanHolder bh, SubcategoryProperty subcategory) {
        // createBeanProperties builds the grid properties of the child holder, while the
        // descriptors come from the child bean's own bean info. Property names link the two.
        List properties = createBeanProperties(bh);
        PropertyDescriptor[] propertyDescriptors = bh.getBeanConfig().getBeanInfo().getPropertyDescriptors();
        for (Object property : properties) {
            Property subProperty = (Property)property;
            // Evaluated inside out: the descriptor is looked up by the grid property's name, then
            // its category is chosen, then the node for that category receives the property.
            getCategoryProperty(subcategory, getPropertyCategory(findPropertyDescriptor(subProperty.getName(), propertyDescriptors), subProperty)).addChild(subProperty);
        }
        // a single category node is flattened into its children
        List children = subcategory.getChildren();
        // Both null and zero children skip flattening, and two or more category nodes are kept as
        // they are. For example, properties spread over categories A and B keep both nodes.
        if (children != null && children.size() == 1) {
            // The size check just above guarantees that this element exists.
            Property singleChild = (Property)children.getFirst();
            // The single category node is detached first, so its children replace it rather than
            // sit beside it.
            subcategory.removeAllChildren();
            // Taken from the detached node and added back to the subcategory in their existing
            // order.
            List subChildren = singleChild.getChildren();
            // A lone category node with no children leaves the subcategory empty.
            if (subChildren != null) for (Object subChild : subChildren) subcategory.addChild(subChild);
        }
    }

    @Override
    public BeanInfoContext getInfoContext() {
        // The declared type stays BeanInfoContext, so callers that need the application context
        // call getScreenContext. Both return the same object.
        return getScreenContext();
    }

    @Override
    protected BeanConfig castBeanConfig(BeanConfig beanConfig) {
        // Routes the base class cast through toScreenConfig, so both fail the same way on a config
        // that is not a ScreenConfig.
        return toScreenConfig(beanConfig);
    }
}
