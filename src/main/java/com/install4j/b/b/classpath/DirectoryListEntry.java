/*
 * Stores an ordered list of directory strings and persists it as a wrapper element with one child
 * per directory, the path kept in a name attribute. readXml reads the wrapper named by getTagName,
 * while writeDirectories takes the wrapper tag as a parameter, so a subclass must pass that same
 * name for a saved list to read back. getDirectories and joinDirectories can expand compiler
 * variables in each entry.
 */
package com.install4j.b.b.classpath;

import com.welneria.xsdgen.api.XsdComplexType;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType
public abstract class DirectoryListEntry extends ConfigSection {
    public static final String directoriesTag = "directories";
    private static final String directoryTag = "directory";
    private static final String nameAttr = "name";

    private List<String> directories = new ArrayList<String>();

    public DirectoryListEntry(ProjectFile config) {
        super(config);
    }

    /**
     * Expanded mode returns a new list; unexpanded mode returns the live list, so edits to it
     * bypass setDirectories and fire no event.
     */
    public List<String> getDirectories(boolean expandCompilerVariables) {
        if (expandCompilerVariables) {
            List<String> directoriesCopy = new ArrayList<String>(directories.size());
            for (String directory : directories) {
                String expandedName = resolvePath(directory, true);
                directoriesCopy.add(expandedName);
            }
            return directoriesCopy;
        } else {
            return directories;
        }
    }

    public void setDirectories(List<String> directories) {
        // An equal list returns before the event; otherwise the event fires first and the contents
        // are then replaced in place.
        if (directories.equals(this.directories)) return;
        firePropertyChange(directoriesTag, false, true);
        this.directories.clear();
        this.directories.addAll(directories);
    }

    protected final void writeDirectories(Element parent, String tagName) {
        Element elementsElement = new Element(tagName);
        for (String entry : directories) {
            Element entryElement = new Element(directoryTag);
            writeValue(entryElement, nameAttr, entry);
            elementsElement.addContent(entryElement);
        }
        appendElement(elementsElement, parent);
    }

    protected abstract String getTagName();

    @Override
    public void readXml(Element project) {
        directories.clear();
        Element elementsElement = project.getChild(getTagName());
        if (elementsElement != null) {
            for (Element e : ((List<Element>) elementsElement.getChildren(directoryTag))) {
                String name = readAttribute(e, nameAttr, "");
                // Entries with a missing or empty name attribute are skipped.
                if (!name.isEmpty()) directories.add(name);
            }
        }
    }

    /**
     * Uses expanded directories and puts the separator only between items: ['a','b'] with ';'
     * gives 'a;b', and an empty list gives an empty string.
     */
    public String joinDirectories(String separator) {
        Iterator<String> iterator = getDirectories(true).iterator();
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) builder.append(separator);
        }
        return builder.toString();
    }
}
