/*
 * Abstract list editor for a JRE search sequence whose elements are ConfigSection lookups, such as
 * registry, directory, environment variable and previous-installation entries. New entries are
 * defined in a SearchSequenceEntryDialog built from this table's parent component and
 * configuration. Subclasses supply the texts, entry types and file resolution that the dialog and
 * the renderer ask for. Entries that are NamedElementEntry instances may appear once per class,
 * and every modification is announced as a CONFIG_MODIFIED property change.
 */
package com.install4j.searchsequence;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.StyledLabelUtil;
import com.welneria.internal.gui.list.ElementRenderer;
import com.welneria.internal.gui.list.StyledElementRenderer;
import com.install4j.launcher.AlertDialogs;
import com.install4j.launcher.SvgIcons;
import com.install4j.dsl.annotations.BaseConfigProvider;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.b.b.classpath.NamedElementEntry;
import com.install4j.variables.ComponentFactory;
import com.install4j.editor.model.ConfigSelector;
import com.install4j.editor.model.EntryTypeDialog;
import com.install4j.gui.launcher.ChooserFactory;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public abstract class SearchSequenceTable extends ConfigSelector<ConfigSection> {
  public static final String CONFIG_MODIFIED = "configModified";

  private static final Icon REGISTRY_ICON = SvgIcons.sseRegistryIcon;
  private static final Icon INSTALLATIONS_ICON = Icons.FOLDER;
  private static final Icon ENVVAR_ICON = SvgIcons.envVarIcon;

  private ComponentFactory parentConfig;
  private BaseConfigProvider context;
  private ChooserFactory configuration;

  public SearchSequenceTable(Component parentComponent, ComponentFactory parentConfig,
                             BaseConfigProvider context, ChooserFactory editedConfig) {
    super(parentComponent);
    this.parentConfig = parentConfig;
    this.context = context;
    this.configuration = editedConfig;
  }

  @Override
  protected EntryTypeDialog createDialog() {
    // The parent component must be a JComponent for this cast to succeed.
    return new SearchSequenceEntryDialog(this, (JComponent) getParentComponent(), parentConfig, context, configuration);
  }

  /**
   * Shown as the label of registry entries in the list renderer.
   */
  protected abstract String getTitle();

  /**
   * Used by the entry dialog as the title of the registry entry type.
   */
  protected abstract String getRegistryLabel();

  /**
   * Used as the label text of the registry entry panel.
   */
  protected abstract String getEntryLabel();

  protected abstract List<SearchSource> getEntryTypes();

  protected abstract File resolveFile(File inputFile, ProjectFile projectFile);

  @Override
  protected ConfigSection createElement(ConfigSection element) {
    return element;
  }

  @Override
  protected ElementRenderer createCellRenderer() {
    return new SearchSequenceCellRenderer(getTitle());
  }

  @Override
  protected boolean acceptsConfig(ConfigSection config) {
    // Only NamedElementEntry configs get the uniqueness check. It compares exact runtime classes,
    // so a subclass of an existing entry's class is not treated as a duplicate. Other configs go
    // straight to the inherited check.
    if (config instanceof NamedElementEntry) {
      final int elementCount = getElementCount();
      for (int i = 0; i < elementCount; i++) {
        final ConfigSection existing = (ConfigSection) getElementsInternal().get(i);
        if (existing.getClass() == config.getClass()) {
          AlertDialogs.showInfo(SwingUtilities.getAncestorOfClass(Window.class, getParentComponent()),
              "This entry can only be contained once in the search sequence.", null, 2);
          return false;
        }

      }
    }
    return super.acceptsConfig(config);
  }

  @Override
  public void modified() {
    // The old and new values differ, so the event is delivered on every call rather than being
    // suppressed as unchanged.
    firePropertyChange(CONFIG_MODIFIED, Boolean.FALSE, Boolean.TRUE);
  }

  @Override
  public String getItemName(boolean plural) {
    return plural ? "search sequence entries" : "search sequence entry";
  }

  public static class SearchSequenceCellRenderer extends StyledElementRenderer {
    private final String title;

    public SearchSequenceCellRenderer(String title) {
      this.title = title;
    }

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // The background is painted only for the selected row.
      setOpaque(isSelected);

      // Values matching none of the lookup types keep the default icon and no label, which renders
      // as a red "unknown entry".
      Icon icon = GuiUtil.DEFAULT_ICON;
      String iconLabel = null;
      String detail = null;

      if (value instanceof JreSearchSequence.RegistryLookup) {
        icon = REGISTRY_ICON;
        iconLabel = title;
      } else if (value instanceof JreSearchSequence.InstallationsLookup) {
        icon = INSTALLATIONS_ICON;
        iconLabel = "Previous installations";
      } else if (value instanceof JreSearchSequence.DirectoryLookup) {
        icon = INSTALLATIONS_ICON;
        detail = ((JreSearchSequence.DirectoryLookup) value).getDirectory(false);
        iconLabel = "Directory";
      } else if (value instanceof JreSearchSequence.EnvVarLookup) {
        icon = ENVVAR_ICON;
        detail = ((JreSearchSequence.EnvVarLookup) value).getName(false);
        iconLabel = "Environment variable";
      }

      setIcon(icon);
      StringBuilder text = new StringBuilder();

      // The detail is escaped so that characters in it are not read as style markup. For a
      // DirectoryLookup with directory "jre", the text becomes Directory {jre:bold}, which shows
      // jre in bold.
      if (iconLabel != null) {
        text.append(iconLabel);
        if (detail != null) {
          text.append(" {");
          text.append(StyledLabelUtil.escape(detail));
          text.append(":bold");
          text.append("}");
        }
      } else {
        text.append("{unknown entry:f:(255,0,0)}");
      }
      // Clears styles left over from the previous cell this renderer painted.
      clearStyleRanges();
      StyledLabelBuilder.setStyledText(this, text.toString());

    }
  }
}
