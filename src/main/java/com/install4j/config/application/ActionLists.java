/*
 * Owns the project's collection of reusable action lists, serialized under a single actionLists
 * element, and passes each operation on to every contained ActionList. read discards the current
 * lists and rebuilds them from the XML, and write emits nothing when there are no lists. The
 * lookups search either by id or by a bean filter, always in list order. addActionList creates a
 * list bound to the same config that read uses for the lists it builds.
 */
package com.install4j.config.application;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType(inline = true)
public class ActionLists extends ConfigSection {
    @XsdElementName
    private final static String ELEMENT_NAME = "actionLists";

    /**
     * Insertion-ordered; getActionLists exposes this list itself, and its order is the order used
     * both for writing and for searching.
     */
    private List<ActionList> actionLists;

    public ActionLists(ProjectFile projectFile) {
        super(projectFile);
        actionLists = new ArrayList<>();
    }

    public List<ActionList> getActionLists() {
        return actionLists;
    }

    public boolean makeActionListsRelative(File oldFileDir, File newFileDir) {
        boolean result = false;
        for (ActionList actionList : actionLists) {
            // The |= operator keeps visiting all lists, and the result is true if any of them
            // rewrote a path.
            result |= actionList.makeActionsRelative(oldFileDir, newFileDir);
        }
        return result;
    }

    @Override
    public void setRoot(ProjectFile projectFile, boolean root) {
        super.setRoot(projectFile, root);
        for (ActionList actionList : actionLists) {
            actionList.setRoot(projectFile, root);
        }
    }

    @Override
    public void write(Element root) {
        // A project without action lists therefore gets no actionLists element, and read treats a
        // missing element as an empty collection.
        if (!actionLists.isEmpty()) {
            Element actionListsElement = new Element(ELEMENT_NAME);
            for (ActionList actionList : actionLists) {
                actionList.write(actionListsElement);
            }
            addChild(actionListsElement, root);
        }
    }

    @Override
    public void read(Element root) {
        // Clearing first makes read replace rather than append, so reading twice does not
        // duplicate lists; when the element is missing the collection ends up empty.
        actionLists.clear();

        Element actionListsElement = root.getChild(ELEMENT_NAME);
        if (actionListsElement == null) {
            return;
        }
        // Only children named actionList are read, and any other child elements are ignored.
        for (Element actionListElement : actionListsElement.getChildren(ActionList.ELEMENT_NAME)) {
            ActionList actionList = new ActionList(getConfig());
            actionList.read(actionListElement);
            actionLists.add(actionList);
        }
    }

    public boolean releaseBeanInstances(boolean configure) {
        boolean result = false;
        for (ActionList actionList : actionLists) {
            result |= actionList.releaseBeanInstances(configure);
        }
        return result;
    }

    public ActionList findActionList(String id) {
        for (ActionList actionList : actionLists) {
            // Linear search comparing ids with equals, where the first match wins.
            if (actionList.getId().equals(id)) {
                return actionList;
            }
        }
        return null;
    }

    public ActionList addActionList() {
        ActionList actionList = new ActionList(getConfig());
        actionLists.add(actionList);
        return actionList;
    }

    public void removeActionList(ActionList actionList) {
        // Removes by equals; a list that is not present leaves the collection unchanged.
        actionLists.remove(actionList);
    }

    public BeanConfig findAction(BeanConfig.BeanFilter beanFilter) {
        for (ActionList actionList : actionLists) {
            // Asks each list in order and returns the first action any of them accepts, so matches
            // in earlier lists shadow matches in later ones.
            BeanConfig result = actionList.findAction(beanFilter);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public List<String> getActionListIds() {
        // Builds a fresh list on each call, in the same order as the action lists, and keeps
        // duplicates if two lists share an id.
        List<String> idList = new ArrayList<>();
        for (ActionList actionList : actionLists) {
            idList.add(actionList.getId());
        }
        return idList;
    }
}
