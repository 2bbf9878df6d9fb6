/*
 * Tree model of application templates. The root always holds an "Empty custom application" entry
 * with a null source. Unless the flag is true, each loaded template is added under a folder node
 * obtained from its path segments.
 */
package com.install4j.autoupdate.template;

import com.welneria.internal.gui.tree.FolderNode;
import com.welneria.internal.gui.tree.RootNode;
import com.welneria.internal.gui.tree.SelectionTreeModel;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationConfig;

public class ApplicationTemplateTree extends SelectionTreeModel {
    public ApplicationTemplateTree(boolean templatesDisabled) throws Exception {
        ((RootNode)root).add(new TemplateTreeNode(new TemplateEntry("Empty custom application", null, "You can use this empty template as a starting point for any custom application.")));
        if (!templatesDisabled) {
            for (ApplicationConfig applicationConfig : ProjectConfig.loadTemplates().getMedia().getApplications()) {
                // the template path is slash-separated, the leading segments form the folder hierarchy
                String[] parts = applicationConfig.getTemplatePath(false).split("/");
                FolderNode parent = getFolderNode(parts);
                // The last path segment is the displayed name; for example "A/B/Name" splits into
                // [A, B, Name] and gives "Name".
                String shortName = parts[parts.length - 1];
                parent.add(new TemplateTreeNode(new TemplateEntry(shortName, applicationConfig)));
            }
        }
    }
}
