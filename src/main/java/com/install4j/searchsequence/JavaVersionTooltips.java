/*
 * Holds the help texts, marked with @HelpText, for the minimum version, maximum version and beta
 * version settings of the Java version check.
 */
package com.install4j.searchsequence;

import com.welneria.internal.annotations.HelpText;

public class JavaVersionTooltips {
  @HelpText
  public static final String MIN_VERSION_TOOLTIP = "The minimum Java version for your installer and your launchers. " +
      "The version number can have arbitrary detail, like <tt>11</tt>, <tt>1.8.0</tt> or <tt>1.8.0_171</tt>.";
  /**
   * The maximum may be less detailed than the minimum. With a minimum of 11.0.1 and a maximum of
   * 11, any 11.0.x from 11.0.1 up is allowed, but 12 is not.
   */
  @HelpText
  public static final String MAX_VERSION_TOOLTIP = "The maximum Java version for your installer and your launchers." +
      "<p>The maximum Java version can be entered with less numeric detail than the minimum Java version to prevent the use of a higher major or minor release. " +
      "For example, a minimum version of <tt>11.0.1</tt> and a maximum version of <tt>11</tt> " +
      "ensures that the highest available <tt>11.0.x >= 11.0.1</tt> JRE is used, but not a <tt>12+</tt> JRE.</p>";
  @HelpText
  public static final String BETA_VERSIONS_TOOLTIP = "By default, JREs with a beta version number or JREs from an early access release " +
      "cycle will not be used by the launcher. If you would like to enable the use of these JREs, select this option.";
}
