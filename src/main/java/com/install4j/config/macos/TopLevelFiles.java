/*
 * Holds the ordered list of items placed beside the .app bundle and serializes it as one
 * topLevelFiles element. readXml rebuilds the list from that element's children, choosing each
 * item class by child name through createItem. writeXml writes the items back in list order.
 * relativizePaths rebases source paths when the project root moves.
 */
package com.install4j.config.macos;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.b.b.classpath.NamedElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jetbrains.annotations.Nullable;

@XsdComplexType
public class TopLevelFiles extends ConfigSection {
    @XsdElementName
    @XsdDoc("Files, symlinks, extracted archives, and icon-location markers placed at the top level of the DMG/folder alongside the .app bundle. \u2192 doc/concepts/mediaFiles.md (macOS)")
    private static final String ELEMENT_NAME = "topLevelFiles";

    private List<TopLevelItem> items = new ArrayList<>();

    public TopLevelFiles(ProjectFile projectFile) {
        super(projectFile);
    }

    /**
     * Only items that are SourceFileSetting instances carry a source path, so other items are left
     * untouched.
     */
    public void relativizePaths(File oldRootDir, File newRootDir) {
        for (NamedElement item : items) {
            if (item instanceof SourceFileSetting) {
                SourceFileSetting sfs = (SourceFileSetting) item;
                sfs.setSourcePath(ProjectConfig.resolveReference(sfs.getSourcePath(false), oldRootDir, newRootDir));
            }
        }
    }

    /**
     * Returns the live field rather than a copy, so callers edit the configuration directly by
     * adding or removing entries.
     */
    public List<TopLevelItem> getItems() {
        return items;
    }

    @Override
    public void writeXml(Element parent) {
        Element el = new Element(ELEMENT_NAME);
        for (TopLevelItem setting : items) {
            setting.writeXml(el);
        }
        appendElement(el, parent);
    }

    @Override
    public void readXml(Element parent) {
        // Clearing first keeps a repeated read from appending to entries already loaded. If the
        // parent has no topLevelFiles child, the list stays empty.
        items.clear();
        Element topLevelFilesEl = parent.getChild(ELEMENT_NAME);
        if (topLevelFilesEl != null) {
            for (Element el : topLevelFilesEl.getChildren()) {
                TopLevelItem item = createItem(el);
                // Children with an unrecognized name get null from createItem and are skipped.
                if (item != null) {
                    item.readXml(el);
                    items.add(item);
                }
            }
        }
    }

    @Nullable
    private TopLevelItem createItem(Element el) {
        TopLevelItem item = null;
        switch (el.getName()) {
            case TopLevelFile.FILE_ELEMENT:
                item = new TopLevelFile(((ProjectConfig) getConfig()));
                break;
            case Symlink.SYMLINK_ELEMENT:
                item = new Symlink(((ProjectConfig) getConfig()));
                break;
            case ExtractedArchive.EXTRACTED_ARCHIVE_ELEMENT:
                item = new ExtractedArchive(((ProjectConfig) getConfig()));
                break;
            case IconLocation.ICON_LOCATION_ELEMENT:
                item = new IconLocation(((ProjectConfig) getConfig()));
                break;
        }
        return item;
    }
}
