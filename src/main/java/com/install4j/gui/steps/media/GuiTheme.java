/*
 * List cell renderer for media file configurations, plus static helpers that map each
 * configuration type to a large or small SVG icon. All icons are loaded once into static fields
 * when the class is loaded. Each lookup switch picks an icon by the configuration's runtime class.
 * resolveIcon then swaps in the disabled variant when the configuration needs the multi-platform
 * edition and the current installation is not multi-platform. customizeStyledLabel draws list
 * entries with the large icon and an escaped name, while getIcons produces the small icons for a
 * whole list of configurations.
 */
package com.install4j.gui.steps.media;

import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.gui.StyledLabelUtil;
import com.install4j.GuiSupport;
import com.install4j.config.ConfigPaths;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.LinuxInstallerConfig;
import com.install4j.config.media.LinuxRpmMedia;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.config.macos.MacosArchiveMedia;
import com.install4j.config.macos.MacosFolderArchiveMedia;
import com.install4j.config.macos.MacosFolderMedia;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.steps.MediaFilesStep;
import com.install4j.gui.steps.common.items.ItemListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;

public class GuiTheme extends ItemListRenderer {
   /**
    * The platform icons are public, unlike the installer and archive icons below, which are
    * reached only through the two lookup methods.
    */
   public static final SvgIcon windowsIcon = GuiSupport.loadSmallIcon("platform_windows.svg");
   public static final SvgIcon windowsArchiveIcon = GuiSupport.loadSmallIcon("platform_windows_archive.svg");
   public static final SvgIcon unixIcon = GuiSupport.loadSmallIcon("platform_unix.svg");
   public static final SvgIcon macOsFolderIcon = GuiSupport.loadSmallIcon("platform_macos_folder.svg");
   public static final SvgIcon rpmIcon = GuiSupport.loadSmallIcon("platform_rpm.svg");
   public static final SvgIcon debianIcon = GuiSupport.loadSmallIcon("platform_debian.svg");
   public static final SvgIcon macOsBundleIcon = GuiSupport.loadSmallIcon("platform_macos_bundle.svg");
   private static final SvgIcon installerWindowsLargeIcon = GuiSupport.loadLargeIcon("installer_windows_large.svg");
   private static final SvgIcon installerWindowsSmallIcon = GuiSupport.loadSmallIcon("installer_windows_small.svg");
   private static final SvgIcon installerUnixLargeIcon = GuiSupport.loadLargeIcon("installer_unix_large.svg");
   private static final SvgIcon installerUnixSmallIcon = GuiSupport.loadSmallIcon("installer_unix_small.svg");
   private static final SvgIcon installerMacOsFolderLargeIcon = GuiSupport.loadLargeIcon("installer_macos_folder_large.svg");
   private static final SvgIcon installerMacOsFolderSmallIcon = GuiSupport.loadSmallIcon("installer_macos_folder_small.svg");
   private static final SvgIcon archiveWindowsLargeIcon = GuiSupport.loadLargeIcon("archive_windows_large.svg");
   private static final SvgIcon archiveWindowsSmallIcon = GuiSupport.loadSmallIcon("archive_windows_small.svg");
   private static final SvgIcon archiveMsixLargeIcon = GuiSupport.loadLargeIcon("archive_msix_large.svg");
   private static final SvgIcon archiveMsixSmallIcon = GuiSupport.loadSmallIcon("archive_msix_small.svg");
   private static final SvgIcon archiveUnixLargeIcon = GuiSupport.loadLargeIcon("archive_unix_large.svg");
   private static final SvgIcon archiveUnixSmallIcon = GuiSupport.loadSmallIcon("archive_unix_small.svg");
   private static final SvgIcon archiveRpmLargeIcon = GuiSupport.loadLargeIcon("archive_rpm_large.svg");
   private static final SvgIcon archiveRpmSmallIcon = GuiSupport.loadSmallIcon("archive_rpm_small.svg");
   private static final SvgIcon archiveDebianLargeIcon = GuiSupport.loadLargeIcon("archive_debian_large.svg");
   private static final SvgIcon archiveDebianSmallIcon = GuiSupport.loadSmallIcon("archive_debian_small.svg");
   private static final SvgIcon archiveMacOsBundleLargeIcon = GuiSupport.loadLargeIcon("archive_macos_bundle_large.svg");
   private static final SvgIcon archiveMacOsBundleSmallIcon = GuiSupport.loadSmallIcon("archive_macos_bundle_small.svg");
   private static final SvgIcon archiveMacOsFolderLargeIcon = GuiSupport.loadLargeIcon("archive_macos_folder_large.svg");
   private static final SvgIcon archiveMacOsFolderSmallIcon = GuiSupport.loadSmallIcon("archive_macos_folder_small.svg");

   public static SvgIcon getInstallerLargeIcon(InstallerConfigBase installerConfig) {
      // Cases are matched top to bottom against the runtime class. A configuration whose type
      // matches none of them falls to default and gets null. Because there is no case null, a null
      // argument throws a NullPointerException.
      return switch (installerConfig) {
         case WindowsInstallerMedia windows -> installerWindowsLargeIcon;
         case WindowsArchiveMedia windows -> archiveWindowsLargeIcon;
         case MsixMedia msix -> archiveMsixLargeIcon;
         case LinuxRpmMedia linux -> archiveRpmLargeIcon;
         case LinuxInstallerConfig linux -> archiveDebianLargeIcon;
         case UnixArchiveMedia unix -> archiveUnixLargeIcon;
         case UnixInstallerMedia unix -> installerUnixLargeIcon;
         case MacosFolderMedia apple -> installerMacOsFolderLargeIcon;
         case MacosArchiveMedia apple -> archiveMacOsBundleLargeIcon;
         case MacosFolderArchiveMedia apple -> archiveMacOsFolderLargeIcon;
         default -> null;
      };
   }

   /**
    * This mirrors getInstallerLargeIcon case for case. A type added to one switch needs a matching
    * entry in the other, or the two icon sizes will disagree.
    */
   public static SvgIcon getInstallerSmallIcon(InstallerConfigBase installerConfig) {
      return switch (installerConfig) {
         case WindowsInstallerMedia windows -> installerWindowsSmallIcon;
         case WindowsArchiveMedia windows -> archiveWindowsSmallIcon;
         case MsixMedia msix -> archiveMsixSmallIcon;
         case LinuxRpmMedia linux -> archiveRpmSmallIcon;
         case LinuxInstallerConfig linux -> archiveDebianSmallIcon;
         case UnixArchiveMedia unix -> archiveUnixSmallIcon;
         case UnixInstallerMedia unix -> installerUnixSmallIcon;
         case MacosFolderMedia apple -> installerMacOsFolderSmallIcon;
         case MacosArchiveMedia apple -> archiveMacOsBundleSmallIcon;
         case MacosFolderArchiveMedia apple -> archiveMacOsFolderSmallIcon;
         default -> null;
      };
   }

   /**
    * The result has the same size and order as the input. Each icon is resolved as unselected and
    * without a list, so it never takes on selection styling.
    */
   public static List<Icon> getIcons(List<InstallerConfigBase> installerConfigs) {
      ArrayList<Icon> icons = new ArrayList<>(installerConfigs.size());

      for (InstallerConfigBase installerConfig : installerConfigs) {
         icons.add(resolveIcon(getInstallerSmallIcon(installerConfig), installerConfig, false, null));
      }

      return icons;
   }

   public GuiTheme(MediaFilesStep setup) {
      super(setup);
   }

   @Override
   protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
      if (value instanceof InstallerConfigBase installerConfigBase) {
         // The user-chosen name is escaped before the item suffix is appended, so characters in it
         // are not read as styled-text markup by setStyledText.
         StyledLabelBuilder.setStyledText(
            this, StyledLabelUtil.escape(installerConfigBase.getName(false)) + this.getItemSuffix(value)
         );
         // Clearing the preferred size makes the label compute it again from the new text and
         // icon, instead of keeping any fixed size set earlier.
         this.setPreferredSize(null);
         this.setIcon(resolveIcon(getInstallerLargeIcon(installerConfigBase), installerConfigBase, isSelected, list));
      }

      // This runs for every value, including values that are not media configurations and got only
      // the base rendering.
      this.finishRendering();
   }

   // media types of the multi-platform edition are shown disabled in other editions
   private static Icon resolveIcon(SvgIcon icon, InstallerConfigBase installerConfig, boolean isSelected, JList list) {
      // For example, a configuration that requires the multi-platform edition, shown in an
      // installation that is not multi-platform, gets the disabled icon whether or not its row is
      // selected. In every other case the icon is asked for its selected or unselected look for
      // the given list.
      boolean isDisabled = installerConfig.requiresMultiPlatformEdition()
         && !ConfigPaths.getInstance().isMultiPlatform();
      return isDisabled ? icon.getDisabledIcon() : icon.getIcon(isSelected, list);
   }

}
