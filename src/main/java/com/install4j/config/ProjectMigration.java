/*
 * One depth-first pass over the project XML finds the highest numeric id anywhere in the file. The
 * same pass collects, in document order, the bean elements under installerGui that lack an id.
 * migrate then numbers them upwards from that maximum.
 */
package com.install4j.config;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Migration step 8 of project files: beans written by older versions may lack an ID. Each one
 * gets the next free number after the highest numeric ID in the file.
 */
public class ProjectMigration {
    private static final Set<String> BEAN_ELEMENTS = Set.of("application", "screen", "action", "formComponent", "group", "style", "widgetStyle", "link");
    private static final String ID_ATTRIBUTE = "id";

    public void migrate(Element root) {
        List<Element> beansWithoutId = new ArrayList<>();
        long maxId = collect(root, beansWithoutId, 0, false);
        for (Element bean : beansWithoutId) {
            // IDs 5, 12 and a non-numeric one give a maximum of 12, so two beans without an ID get
            // 13 and 14. A file without numeric IDs starts at 1.
            bean.setAttribute(ID_ATTRIBUTE, String.valueOf(++maxId));
        }
    }

    /**
     * Beans are the elements of these names under installerGui; the project's own application
     * settings element has the same name as an installer application but is no bean.
     */
    private long collect(Element element, List<Element> beansWithoutId, long maxId, boolean inInstallerGui) {
        String id = element.getAttributeValue(ID_ATTRIBUTE);
        if (id != null) {
            try {
                maxId = Math.max(maxId, Long.parseLong(id));
            } catch (NumberFormatException e) {
                // IDs of predefined applications are not numbers
            }
        } else if (inInstallerGui && BEAN_ELEMENTS.contains(element.getName())) {
            beansWithoutId.add(element);
        }
        for (Element child : element.getChildren()) {
            // Once an installerGui ancestor has been seen, the flag stays true for the whole
            // subtree.
            maxId = collect(child, beansWithoutId, maxId, inInstallerGui || element.getName().equals("installerGui"));
        }
        return maxId;
    }
}
