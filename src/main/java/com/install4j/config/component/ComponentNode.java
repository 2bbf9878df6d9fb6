/*
 * Holds the description and two display flags shared by folders and components, and turns XML
 * children into Component2 or Folder objects by tag name. loadChildren and saveChildren move whole
 * lists of nodes between a container element and a List. Folder calls them for its own
 * <components> element, which is how nested trees are read and written. writeHeader and
 * writeFooter bracket the HTML that a subclass's writeHtml emits between them.
 */
package com.install4j.config.component;

import com.welneria.internal.text.HtmlUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdPolymorphicBase;
import com.install4j.config.CustomizableConfigItem;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.report.TableWriter;

import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Icon;

import org.jdom2.Element;

/**
 * Base class for a node in the component tree shown on the component selection screen. Concrete subclasses are Folder and Component2.
 */
@XsdComplexType
@XsdPolymorphicBase
public class ComponentNode extends CustomizableConfigItem {

  /**
   * Free-form description shown next to the component on the selection screen. Plain text.
   */
  @XsdDoc("Free-form description shown next to the component on the selection screen. Plain text.")
  private final static String DESCRIPTION_ELEMENT = "description";
  /**
   * When true, the description is shown directly below the component name; otherwise it is only visible via the help button.
   */
  @XsdDoc("When true, the description is shown directly below the component name; otherwise it is only visible via the help button.")
  private final static String DISPLAY_DESCRIPTION_ATTRIBUTE = "displayDescription";
  /**
   * When true, the per-component help button is hidden on the selection screen.
   */
  @XsdDoc("When true, the per-component help button is hidden on the selection screen.")
  private final static String HIDE_HELP_BUTTON_ATTRIBUTE = "hideHelpButton";

  private final static String EMPTY_DESCRIPTION = "";

  private final static boolean DEFAULT_DISPLAY_DESCRIPTION = false;

  private final static boolean DEFAULT_HIDE_HELP_BUTTON = false;

  /**
   * Plain delegation that Component2 overrides to also register the listener on its fileset.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    super.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    super.removePropertyChangeListener(listener);
  }

  /**
   * Clears the target list, then builds a node for each direct child named component or folder and
   * lets it read itself before adding it; any other tag is skipped. For example, children
   * <component>, <note>, <folder> give a list of two nodes, a Component2 then a Folder.
   */
  public static void loadChildren(Element element, List<ComponentNode> list, ProjectFile config) {
    list.clear();

    List<Element> elements = (List<Element>) element.getChildren();
    for (Element element1 : elements) {
      ComponentNode node;
      if (element1.getName().equals(Component2.ELEMENT_NAME)) {
        node = new Component2(config);
      } else if (element1.getName().equals(Folder.ELEMENT_NAME)) {
        node = new Folder(config);
      } else {
        continue;
      }
      node.readFrom(element1);
      list.add(node);
    }
  }

  /**
   * Each child writes itself into the container, in list order.
   */
  public static void saveChildren(Element container, List<ComponentNode> list) {
    for (ComponentNode child : list) {
      child.writeTo(container);
    }
  }

  private String description = EMPTY_DESCRIPTION;
  private boolean displayDescription = DEFAULT_DISPLAY_DESCRIPTION;
  private boolean hideHelpButton = DEFAULT_HIDE_HELP_BUTTON;

  public ComponentNode(ProjectFile config, String elementName) {
    super(config, elementName);
  }

  /**
   * Passes the stored text through resolvePath; the HTML writers pass false and so show the text
   * as entered.
   */
  public String getDescription(boolean resolveVariables) {
    return resolvePath(description, resolveVariables);
  }

  public void setDescription(String description) {
    // The event uses the element's tag as its property name, since the description is stored as a
    // child element, not an attribute.
    firePropertyChange(DESCRIPTION_ELEMENT, this.description, description);
    this.description = description;
  }

  public boolean getDisplayDescription() {
    return displayDescription;
  }

  public void setDisplayDescription(boolean displayDescription) {
    firePropertyChange(DISPLAY_DESCRIPTION_ATTRIBUTE, this.displayDescription, displayDescription);
    this.displayDescription = displayDescription;
  }

  public boolean getHideHelpButton() {
    return hideHelpButton;
  }

  public void setHideHelpButton(boolean hideHelpButton) {
    firePropertyChange(HIDE_HELP_BUTTON_ATTRIBUTE, this.hideHelpButton, hideHelpButton);
    this.hideHelpButton = hideHelpButton;
  }

  @Override
  protected void readChildren(Element element) {
    super.readChildren(element);

    displayDescription = getBooleanAttribute(element, DISPLAY_DESCRIPTION_ATTRIBUTE, displayDescription);
    hideHelpButton = getBooleanAttribute(element, HIDE_HELP_BUTTON_ATTRIBUTE, hideHelpButton);
    // Without a <description> child the field keeps its current value, which is the empty default
    // on a new object, rather than being cleared.
    Element child = element.getChild(DESCRIPTION_ELEMENT);
    if (child != null) {
      description = child.getText();
    }
  }

  @Override
  protected void writeChildren(Element element) {
    super.writeChildren(element);

    setBooleanAttribute(element, DISPLAY_DESCRIPTION_ATTRIBUTE, displayDescription, DEFAULT_DISPLAY_DESCRIPTION);
    setBooleanAttribute(element, HIDE_HELP_BUTTON_ATTRIBUTE, hideHelpButton, DEFAULT_HIDE_HELP_BUTTON);

    // A <description> element is created on every write, even for empty text.
    Element descriptionElement = new Element(DESCRIPTION_ELEMENT);
    descriptionElement.setText(description);
    addChildElement(descriptionElement, element);
  }

  /**
   * Writes a row with the icon and the bold, HTML-escaped name, then opens a second row with a
   * spacer cell and leaves its content cell open. Callers must emit their body next and then call
   * writeFooter, which closes that cell and row.
   */
  protected void writeHeader(PrintWriter writer, Icon icon) {
    writer.print("<tr><td style=\"padding-bottom:15\">");

    HtmlUtil.writeImage(writer, TableWriter.getIconUrl(icon), icon.getIconWidth(), icon.getIconHeight(), false);
    writer.print("</td><td style=\"padding-bottom:15\">");
    writer.print("<b>");
    writer.print(HtmlUtil.escapeHtml(getName(false)));
    writer.print("</b>");

    writer.print("</tr>\n<tr><td>&nbsp;</td><td>");
  }

  protected void writeFooter(PrintWriter writer) {
    writer.print("</td></tr>\n");
  }
}
