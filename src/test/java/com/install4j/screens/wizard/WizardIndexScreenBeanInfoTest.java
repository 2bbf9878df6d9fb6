/*
 * Builds the wizard index bean info for a welcome screen of an installer and checks the grid
 * properties it exposes. Setting a property value writes into the ScreenConfig the bean info was
 * initialised with, the properties arrive in a fixed order, and the children of the wizard index
 * property are visible depending on the chosen action. The screen list bean info is checked for
 * how many screen beans it offers. setUp builds fresh objects before every test, so no edit
 * carries over.
 */
package com.install4j.screens.wizard;

import com.install4j.api.beans.ScriptProperty;
import com.install4j.beancatalog.SortablePropertyBase;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.ScreenConfig;
import com.install4j.config.application.WizardIndexAction;
import com.install4j.runtime.beans.screens.BackButtonType;
import com.install4j.runtime.beans.screens.WelcomeScreen;
import com.jidesoft.grid.Property;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WizardIndexScreenBeanInfoTest {
    private ScreenConfig screen;
    private List<Property> properties;

    @BeforeEach
    void setUp() throws Exception {
        screen = new ScreenConfig(ProjectConfig.createRootElement(), new WelcomeScreen());
        WizardIndexScreenBeanInfo beanInfo = new WizardIndexScreenBeanInfo(() -> ApplicationType.INSTALL);
        beanInfo.initBean(screen);
        properties = beanInfo.getProperties();
    }

    @Test
    void gridPropertiesWriteTheScreenConfig() {
        find(WizardIndexScreenBeanInfo.FINISH_SCREEN_KEY).setValue(true);
        find("__install4j$preActivate").setValue(new ScriptProperty("context.goForward(1, true, true);"));
        find(WizardIndexScreenBeanInfo.WIZARD_INDEX_CHANGE_TYPE_KEY).setValue(WizardIndexAction.NEW);

        assertTrue(screen.isFinishScreen());
        assertEquals("context.goForward(1, true, true);", screen.getPreActivationScript(false));
        assertEquals(WizardIndexAction.NEW, screen.getWizardIndexChangeType());
        // The safe back button is never set here, so SAFE is the value the property reports by
        // default.
        assertEquals(BackButtonType.SAFE, find(WizardIndexScreenBeanInfo.SAFE_BACK_BUTTON_KEY).getValue());
    }

    @Test
    void controlFlowComesBeforeActivationInSortKeyOrder() {
        List<String> names = properties.stream().map(Property::getName).toList();
        assertEquals(List.of("__install4j$condition", "__install4j$validation", WizardIndexScreenBeanInfo.FINISH_SCREEN_KEY,
                WizardIndexScreenBeanInfo.SAFE_BACK_BUTTON_KEY, "__install4j$preActivate", "__install4j$postActivate",
                WizardIndexScreenBeanInfo.WIZARD_INDEX_CHANGE_TYPE_KEY), names);
    }

    @Test
    void wizardIndexChildrenDependOnTheAction() {
        List<Object> children = find(WizardIndexScreenBeanInfo.WIZARD_INDEX_CHANGE_TYPE_KEY).getChildren();
        // Child 0 is expected to be visible only for STEP, and child 1 for NEW but not UNCHANGED.
        // isVisible receives the parent's value and no bean.
        SortablePropertyBase stepKey = (SortablePropertyBase) children.get(0);
        SortablePropertyBase steps = (SortablePropertyBase) children.get(1);
        assertTrue(stepKey.isVisible(null, WizardIndexAction.STEP));
        assertFalse(stepKey.isVisible(null, WizardIndexAction.NEW));
        assertTrue(steps.isVisible(null, WizardIndexAction.NEW));
        assertFalse(steps.isVisible(null, WizardIndexAction.UNCHANGED));
    }

    @Test
    void screenCatalogListsTheScreenBeans() {
        List<String> names = new ScreenListBeanInfo(null, ApplicationType.INSTALL).getBeanClassNames();
        assertEquals(11, names.size());
        assertEquals(WelcomeScreen.class.getName(), names.get(0));
    }

    private Property find(String name) {
        // orElseThrow raises NoSuchElementException when no property has that name, so a renamed
        // key fails the test at once.
        return properties.stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }
}
