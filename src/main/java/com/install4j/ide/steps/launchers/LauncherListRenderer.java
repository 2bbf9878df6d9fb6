/*
 * Renders each launcher in the list as its escaped name plus the base item suffix, with a large
 * icon that depends on the launcher's kind. The static getLauncherIcon maps a launcher to one of
 * eight SVG icons loaded once when the class loads. It checks the external flag first and the
 * executable mode second, and the caller picks the small or large size.
 */
package com.install4j.ide.steps.launchers;

import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.gui.StyledLabelUtil;
import com.install4j.GuiSupport;
import com.install4j.config.launcher.Launcher2;
import com.install4j.steps.LaunchersStep;
import com.install4j.gui.steps.common.items.ItemListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JList;

public class LauncherListRenderer extends ItemListRenderer {
  
  /**
   * Loaded once and shared by all renderer instances and by every caller of getLauncherIcon.
   */
  private static final SvgIcon guiLargeIcon = GuiSupport.loadLargeIcon("launcher_gui_large.svg");
  private static final SvgIcon serviceLargeIcon = GuiSupport.loadLargeIcon("launcher_service_large.svg");
  private static final SvgIcon consoleLargeIcon = GuiSupport.loadLargeIcon("launcher_console_large.svg");
  private static final SvgIcon externalLargeIcon = GuiSupport.loadLargeIcon("launcher_external_large.svg");
  
  private static final SvgIcon guiSmallIcon = GuiSupport.loadSmallIcon("launcher_gui_small.svg");
  private static final SvgIcon serviceSmallIcon = GuiSupport.loadSmallIcon("launcher_service_small.svg");
  private static final SvgIcon consoleSmallIcon = GuiSupport.loadSmallIcon("launcher_console_small.svg");
  private static final SvgIcon externalSmallIcon = GuiSupport.loadSmallIcon("launcher_external_small.svg");

  public static SvgIcon getLauncherIcon(Launcher2 launcherConfig, boolean largeIcon) {
    // External launchers get the external icon whatever their executable mode is.
    if (launcherConfig.isExternal()) {
      return largeIcon ? externalLargeIcon : externalSmallIcon;
    } else {
      SvgIcon icon;
      switch (launcherConfig.getExecutableSettings().getExecutableConfig().getExecutableMode()) {
        case GUI:
          icon=largeIcon?guiLargeIcon:guiSmallIcon;
          break;

        case CONSOLE:
          icon=largeIcon?consoleLargeIcon:consoleSmallIcon;
          break;

        case SERVICE:
          icon=largeIcon?serviceLargeIcon:serviceSmallIcon;
          break;

        // Any other mode falls back to the external icon of the requested size.
        default:
          icon=largeIcon?externalLargeIcon:externalSmallIcon;
          break;
      }

      return icon;
    }
  }    

  public LauncherListRenderer(LaunchersStep container) {
    super(container);
  }

  @Override
  protected void customizeStyledLabel(JList list, Object value, int index, boolean selected, boolean hasFocus) {
    super.customizeStyledLabel(list, value, index, selected, hasFocus);
    // Other values keep the base rendering; finishRendering runs in either case.
    if (value instanceof Launcher2) {
      Launcher2 launcherConfig=(Launcher2)value;
      String iconText=launcherConfig.getName(false);
      StyledLabelBuilder.setStyledText(this, StyledLabelUtil.escape(iconText)+getItemSuffix(value));
      // The list always shows the large variant; getIcon receives the selection state and the list
      // so the icon can match a selected row.
      setIcon(getLauncherIcon(launcherConfig, true).getIcon(selected, list));
    }
    finishRendering();
  }
}
