/*
 * Represents a folder in the component tree: an expanded flag plus a list of child nodes kept
 * under a <components> element. Reading and writing add these to what ComponentNode handles. The
 * child list is filled and saved through ComponentNode.loadChildren and saveChildren, which reach
 * nested folders because each Folder calls them again.
 */
package com.install4j.config.component;

import com.welneria.internal.gui.Icons;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Grouping folder in the component tree shown on the component selection screen. → doc/concepts/files.md (Filesets and components)
 */
@XsdComplexType
public class Folder extends ComponentNode {
  @XsdElementName
  @XsdDoc("Grouping folder in the component tree shown on the component selection screen. \u2192 doc/concepts/files.md (Filesets and components)")
  public static final String ELEMENT_NAME = "folder";

  private static final String COMPONENTS_ELEMENT = "components";

  /**
   * When true, the folder is initially expanded on the component selection screen.
   */
  @XsdDoc("When true, the folder is initially expanded on the component selection screen.")
  private final static String EXPANDED_ATTRIBUTE = "expanded";

  private final static boolean DEFAULT_EXPANDED = true;

  private boolean expanded = DEFAULT_EXPANDED;

  /**
   * Child nodes in file order; readChildren empties whichever list is current, including one
   * handed in through setChildren.
   */
  private List<ComponentNode> children = new ArrayList<ComponentNode>();

  public Folder(ProjectFile config) {
    super(config, ELEMENT_NAME);
  }

  public boolean getExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    firePropertyChange(EXPANDED_ATTRIBUTE, this.expanded, expanded);
    this.expanded = expanded;
  }

  public List<ComponentNode> getChildren() {
    return children;
  }

  public void setChildren(List<ComponentNode> children) {
    // Swaps the list reference without firing a property change.
    this.children = children;
  }

  @Override
  protected void readChildren(Element element) {
    super.readChildren(element);

    expanded = getBooleanAttribute(element, EXPANDED_ATTRIBUTE, expanded);

    // Cleared here as well as inside loadChildren, so a folder with no <components> child ends up
    // with no children.
    children.clear();
    Element child = element.getChild(COMPONENTS_ELEMENT);
    if (child != null) {
      loadChildren(child, children, getConfig());
    }
  }

  @Override
  protected void writeChildren(Element element) {
    super.writeChildren(element);

    setBooleanAttribute(element, EXPANDED_ATTRIBUTE, expanded, DEFAULT_EXPANDED);

    // The <components> container is written even when the folder has no children.
    Element container = new Element(COMPONENTS_ELEMENT);
    saveChildren(container, children);
    addChildElement(container, element);
  }

  public void writeHtml(PrintWriter writer) {
    // Only this folder's own settings are rendered; its children are not visited here.
    writeHeader(writer, Icons.FOLDER);

    String manuallyWrappedDescription = getDescription(false).trim();
    if (manuallyWrappedDescription.isEmpty()) {
      manuallyWrappedDescription = "(none)";
    }

    String[][] rows = new String[][]{
      {"Initially expanded", TableWriter.formatBoolean(expanded)},
      {"Description", manuallyWrappedDescription},
      {"Expand description automatically", TableWriter.formatBoolean(getDisplayDescription())}
    };

    TableWriter.writeTable(writer, rows);

    writeFooter(writer);
  }
}
