/*
 * Models one selectable installer component as a node in the component tree, pairing its own flags
 * and dependency ids with an Inclusion that describes the files it brings. Project XML is read in
 * readChildren and written in writeChildren. Each first delegates to ComponentNode, then handles
 * the four boolean attributes, then the fileset, then the <dependencies> list. Property listeners
 * are registered on both the component and its fileset, so one listener hears edits to either.
 * writeHtml renders a report table, resolving dependency ids to display names through
 * FileSettings.
 */
package com.install4j.config.component;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.config.FileSettings;
import com.install4j.config.distribution.Inclusion;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.report.TableWriter;
import com.install4j.report.resources.gui.icons.ComponentIcons;

import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * A user-selectable installable component built from one or more filesets. Users pick components on the component selection screen. → doc/concepts/files.md (Filesets and components)
 */
@XsdComplexType
public class Component2 extends ComponentNode {
  @XsdElementName
  @XsdDoc("A user-selectable installable component built from one or more filesets. Users pick components on the component selection screen. \u2192 doc/concepts/files.md (Filesets and components)")
  public static final String ELEMENT_NAME = "component";

  /**
   * When true, this component is selected by default on the selection screen.
   */
  @XsdDoc("When true, this component is selected by default on the selection screen.")
  private static final String SELECTED_ATTRIBUTE = "selected";
  /**
   * When false, the component is mandatory: the user cannot deselect it on the component selection screen.
   */
  @XsdDoc("When false, the component is mandatory: the user cannot deselect it on the component selection screen.")
  private static final String CHANGEABLE_ATTRIBUTE = "changeable";
  /**
   * When true, the component's files are downloaded on demand instead of being embedded in the installer.
   */
  @XsdDoc("When true, the component's files are downloaded on demand instead of being embedded in the installer.")
  private static final String DOWNLOADABLE_ATTRIBUTE = "downloadable";
  /**
   * When true, the component is hidden on the selection screen but still installable programmatically.
   */
  @XsdDoc("When true, the component is hidden on the selection screen but still installable programmatically.")
  private static final String HIDDEN_ATTRIBUTE = "hidden";

  /**
   * Components that must be selected together with this one.
   */
  @XsdDoc("Components that must be selected together with this one.")
  private static final String DEPENDENCIES_ELEMENT = "dependencies";
  /**
   * Tag of each entry inside <dependencies>; it equals ELEMENT_NAME, but here it names a reference
   * by id, not a nested component definition.
   */
  private static final String COMPONENT_ELEMENT = "component";
  /**
   * Id of a depended-on component. Must match the 'id' attribute of another <component> in this project.
   */
  @XsdDoc("Id of a depended-on component. Must match the 'id' attribute of another <component> in this project.")
  private static final String ID_ATTRIBUTE2 = "id";

  /**
   * Defaults for a new object, also passed to setBooleanAttribute on write; selected and
   * changeable start true, downloadable and hidden start false.
   */
  private static final boolean DEFAULT_SELECTED = true;

  private static final boolean DEFAULT_CHANGEABLE = true;

  private static final boolean DEFAULT_DOWNLOADABLE = false;

  private static final boolean DEFAULT_HIDDEN = false;

  /**
   * Created once in the constructor and never replaced, so listeners added through
   * addPropertyChangeListener stay attached to the same Inclusion for the component's lifetime.
   */
  private final Inclusion fileset;

  private boolean selected = DEFAULT_SELECTED;
  private boolean changeable = DEFAULT_CHANGEABLE;
  private boolean downloadable = DEFAULT_DOWNLOADABLE;
  private boolean hidden = DEFAULT_HIDDEN;
  /**
   * Ids of other components, kept in file order; duplicate ids are not filtered out.
   */
  private List<String> dependencies = new ArrayList<String>();

  public Component2(ProjectFile config) {
    super(config, ELEMENT_NAME);
    fileset = new Inclusion(getConfig());
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    super.addPropertyChangeListener(listener);
    // Registering on the fileset too means edits to the included files reach the same listener as
    // edits to the component's flags.
    fileset.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    super.removePropertyChangeListener(listener);
    // Mirrors addPropertyChangeListener so the listener is detached from both objects.
    fileset.removePropertyChangeListener(listener);
  }

  public boolean getSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    // Fired before the assignment so this.selected still holds the old value when passed as the
    // event's old value; the other setters follow the same order.
    firePropertyChange(SELECTED_ATTRIBUTE, this.selected, selected);
    this.selected = selected;
  }

  public boolean getChangeable() {
    return changeable;
  }

  public void setChangeable(boolean changeable) {
    firePropertyChange(CHANGEABLE_ATTRIBUTE, this.changeable, changeable);
    this.changeable = changeable;
  }

  public boolean getDownloadable() {
    return downloadable;
  }

  public void setDownloadable(boolean downloadable) {
    firePropertyChange(DOWNLOADABLE_ATTRIBUTE, this.downloadable, downloadable);
    this.downloadable = downloadable;
  }

  public boolean getHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    firePropertyChange(HIDDEN_ATTRIBUTE, this.hidden, hidden);
    this.hidden = hidden;
  }

  public Inclusion getFileset() {
    return fileset;
  }

  public List<String> getDependencies() {
    // Returns the live list, not a copy; adding or removing ids here changes what
    // writeDependencies writes.
    return dependencies;
  }

  @Override
  protected void readChildren(Element element) {
    // ComponentNode reads its own attributes and the description first, then this class reads its
    // flags. Each getBooleanAttribute call gets the field's current value as its third argument,
    // which on a fresh object is the matching DEFAULT_ constant.
    super.readChildren(element);
    selected = getBooleanAttribute(element, SELECTED_ATTRIBUTE, selected);
    changeable = getBooleanAttribute(element, CHANGEABLE_ATTRIBUTE, changeable);
    downloadable = getBooleanAttribute(element, DOWNLOADABLE_ATTRIBUTE, downloadable);
    hidden = getBooleanAttribute(element, HIDDEN_ATTRIBUTE, hidden);
    // The fileset is given the whole <component> element to read from.
    fileset.readFrom(element);
    readDependencies(element);
  }

  private void readDependencies(Element element) {
    // Cleared first so that reading into an existing object replaces the ids instead of appending
    // to them; without a <dependencies> child the list stays empty.
    dependencies.clear();
    Element child = element.getChild(DEPENDENCIES_ELEMENT);
    if (child != null) {
      //noinspection unchecked
      List<Element> children = (List<Element>) child.getChildren(COMPONENT_ELEMENT);
      for (Element element1 : children) {
        String depId = getStringAttribute(element1, ID_ATTRIBUTE2, "");
        // Entries whose id reads as empty are dropped, so <component id=""/> adds nothing while
        // <component id="core"/> adds "core".
        if (!depId.isEmpty()) {
          dependencies.add(depId);
        }
      }
    }
  }

  @Override
  protected void writeChildren(Element element) {
    super.writeChildren(element);
    setBooleanAttribute(element, SELECTED_ATTRIBUTE, selected, DEFAULT_SELECTED);
    setBooleanAttribute(element, CHANGEABLE_ATTRIBUTE, changeable, DEFAULT_CHANGEABLE);
    setBooleanAttribute(element, DOWNLOADABLE_ATTRIBUTE, downloadable, DEFAULT_DOWNLOADABLE);
    setBooleanAttribute(element, HIDDEN_ATTRIBUTE, hidden, DEFAULT_HIDDEN);

    // Written in the same order as readChildren: base, attributes, fileset, dependencies.
    fileset.writeTo(element);

    writeDependencies(element);
  }

  private void writeDependencies(Element element) {
    // The <dependencies> element is built even for an empty list, with one <component id=...>
    // child per id in list order, and handed to addChildElement.
    Element out = new Element(DEPENDENCIES_ELEMENT);
    for (String id : dependencies) {
      Element dep = new Element(COMPONENT_ELEMENT);
      setStringAttribute(dep, ID_ATTRIBUTE2, id);
      out.addContent(dep);
    }
    addChildElement(out, element);
  }

  public void writeHtml(PrintWriter writer, FileSettings fileSettings) {
    writeHeader(writer, ComponentIcons.COMPONENT);

    // Raw description text with variables unresolved; because of trim, a description of only
    // spaces or newlines shows as "(none)", the same as an empty one.
    String manuallyWrappedDescription = getDescription(false).trim();
    if (manuallyWrappedDescription.isEmpty()) {
      manuallyWrappedDescription = "(none)";
    }

    // The Mandatory row is the inverse of changeable, so changeable=false prints as mandatory
    // true.
    String[][] rows = new String[][]{
      {"Includes", fileSettings.describeFileSelection(getFileset())},
      {"Initially selected", TableWriter.formatBoolean(selected)},
      {"Mandatory", TableWriter.formatBoolean(!changeable)},
      {"Downloadable", TableWriter.formatBoolean(downloadable)},
      {"Initially hidden", TableWriter.formatBoolean(hidden)},
      {"Description", manuallyWrappedDescription},
      {"Expand description automatically", TableWriter.formatBoolean(getDisplayDescription())},
      {"Dependencies", dependenciesHtml(fileSettings)},
      {"ID", getDisplayedId()},
    };

    TableWriter.writeTable(writer, rows);

    writeFooter(writer);
  }

  /**
   * Looks up each id through FileSettings.findComponent and lists the found node's name, skipping
   * ids with no match. With dependencies ["a","gone"] and only "a" found, the result has one list
   * item. If no id matches, the result is an empty <ul></ul> rather than "(none)".
   */
  private String dependenciesHtml(FileSettings fileSettings) {
    StringBuilder builder = new StringBuilder();
    if (dependencies.isEmpty()) {
      builder.append("(none)");
    } else {
      builder.append("<ul>");
      for (String dep : dependencies) {
        ComponentNode node = fileSettings.findComponent(dep);
        if (node != null) {
          builder.append("<li>");
          builder.append(node.getName(false));
          builder.append("</li>");
        }
      }
      builder.append("</ul>");
    }
    return builder.toString();
  }
}
