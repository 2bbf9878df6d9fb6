/*
 * Search sequence table set up to find a JDK through the Windows registry and standard locations.
 * It supplies the title, the labels and the allowed entry types that the base table displays.
 * Files are resolved without using the project file.
 */
package com.install4j.searchsequence2;

import java.awt.Component;
import java.io.File;
import java.util.List;

import com.install4j.dsl.annotations.BaseConfigProvider;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.variables.ComponentFactory;
import com.install4j.gui.launcher.ChooserFactory;
import com.install4j.searchsequence.SearchSequenceTable;
import com.install4j.searchsequence.SearchSource;

public class WindowsRegistryJdkSearch extends SearchSequenceTable {

    public WindowsRegistryJdkSearch(Component owner, ComponentFactory componentFactory, BaseConfigProvider projectFileProvider, ChooserFactory chooserFactory) {
        super(owner, componentFactory, projectFileProvider, chooserFactory);
    }

    @Override
    protected String getTitle() {
        return "Search Windows registry and standard locations";
    }

    @Override
    protected String getEntryLabel() {
        return "Search the Windows registry and all standard locations for a suitable JDK. ";
    }

    @Override
    protected List<SearchSource> getEntryTypes() {
        // These four source types are offered, in this order.
        return List.of(SearchSource.INSTALLATIONS, SearchSource.REGISTRY, SearchSource.DIRECTORY, SearchSource.ENVVAR);
    }

    @Override
    protected String getRegistryLabel() {
        return "Registry and standard locations";
    }

    @Override
    protected File resolveFile(File rootRelative, ProjectFile projectFile) {
        // The path is returned unchanged; the project file argument plays no part in resolving it.
        return rootRelative;
    }
}
