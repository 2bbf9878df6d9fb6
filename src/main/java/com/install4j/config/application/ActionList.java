/*
 * Holds an ordered list of action bean configurations that is saved as one nested element, and
 * forwards persistence, root changes, path rewriting, instance release and search to each action
 * it contains. writeChildren and readChildren extend the base item's own serialization: actions
 * are written after the base content, and parsed back by ActionConfig.parseActions into the same
 * list object.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.config.ConfigItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public class ActionList extends ConfigItem {
    @XsdElementName
    @XsdDoc("Reusable list of actions referenced from beans (typically from form components or actions whose property type is ActionList). \u2192 doc/concepts/screensAndActions.md")
    public final static String ELEMENT_NAME = "actionList";

    /**
     * The list is shared by reference: getActions returns it and setActions stores the caller's
     * list without copying, so edits made through either are what writeChildren later saves.
     */
    private List<BeanConfig> actions = new ArrayList<>();

    public ActionList(ProjectFile projectFileConfig) {
        super(projectFileConfig, ELEMENT_NAME);
    }

    public List<BeanConfig> getActions() {
        return actions;
    }

    public void setActions(List<BeanConfig> actions) {
        this.actions = actions;
    }

    @Override
    protected boolean hasName() {
        // Reports to the base ConfigItem that this element has no name of its own.
        return false;
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        for (BeanConfig action : actions) {
            action.write(element);
        }
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        // Fills the existing list object in place, and hands parseActions the config from
        // getConfig().
        ActionConfig.parseActions(element, actions, getConfig());
    }

    @Override
    public void setRoot(ProjectFile projectFileConfig, boolean newRoot) {
        super.setRoot(projectFileConfig, newRoot);
        for (BeanConfig action : actions) {
            action.setRoot(projectFileConfig, newRoot);
        }
    }

    public boolean makeActionsRelative(File oldFileDir, File newFileDir) {
        boolean result = false;
        for (BeanConfig actionConfig : actions) {
            // The |= operator keeps visiting every action even after one reports a change, so the
            // result is true if any action changed a path and false for an empty list.
            result |= actionConfig.makeAllPathsRelative(oldFileDir, newFileDir);
        }
        return result;
    }

    public boolean releaseBeanInstances(boolean configure) {
        boolean result = false;
        for (BeanConfig action : actions) {
            // All actions are released, and the result is true if at least one call returned true.
            result |= action.releaseBeanInstance(configure);
        }
        return result;
    }

    public BeanConfig findAction(BeanConfig.BeanFilter beanFilter) {
        // Returns the first accepted action in list order, or null when none matches or the list
        // is empty.
        for (BeanConfig action : actions) {
            if (beanFilter.accept(action)) {
                return action;
            }
        }
        return null;
    }
}
