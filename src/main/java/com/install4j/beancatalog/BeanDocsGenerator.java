/*
 * Finds BeanInfo source files under the beans package of a source tree, loads each class by name
 * and writes Markdown reference pages from the bean and property descriptors it reports. generate
 * drives everything: it reads two system properties, scans and loads the classes, groups the
 * usable ones by doc file name, and writes one page per file, then an enums page and an index.
 * Enum types and their headings are collected as a side effect while property tables are built.
 * That shared static state is why the enums page can only be written after every category page.
 */
package com.install4j.beancatalog;

import com.install4j.Install4JApplication;
import com.install4j.api.beaninfo.ActionListPropertyDescriptor;
import com.install4j.api.beaninfo.EnumerationMapEntry;
import com.install4j.api.beaninfo.FilePropertyDescriptor;
import com.install4j.api.beaninfo.Install4JBeanInfo;
import com.install4j.api.beaninfo.ScriptPropertyDescriptor;
import com.install4j.api.beaninfo.VisibilityDiscriminator;
import com.install4j.runtime.beans.mappers.DefaultEnumerationMapper;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

public class BeanDocsGenerator {

  /**
   * Both names are read as -D system properties by generate; the source root must already exist,
   * while the output directory is created if missing.
   */
  private final static String sourceRootProperty = "beanCatalog.sourceRoot";
  private final static String outputDirProperty = "beanCatalog.outputDir";

  public final static String beansPackage = "com.install4j.runtime.beans";
  private static final String enumsFileName = "enums.md";

  /**
   * Filled only by describePropertyType and read by buildEnumsMarkdown. Enums are ordered by
   * simple name, with the full name breaking ties, so same-named enums from different packages are
   * kept side by side.
   */
  private static final Set<Class<?>> enumTypes = new TreeSet<>(Comparator.<Class<?>, String>comparing(Class::getSimpleName)
          .thenComparing(Class::getName));

  /**
   * The first enum met under each simple name. A later enum with the same simple name is headed
   * by its full class name, so its heading, and the link built from it, stay unique.
   */
  private static final Map<String, Class<?>> firstEnumBySimpleName = new HashMap<>();

  /**
   * Writes the docs; -DbeanCatalog.sourceRoot and -DbeanCatalog.outputDir name the directories.
   */
  public static void main(String[] args) throws Exception {
    generate();
  }

  static void generate() throws Exception {
    // Runs before any BeanInfo class is loaded or instantiated by the scan.
    Install4JApplication.initialize((File) null);

    Path sourceRoot = requireDirectory(sourceRootProperty);
    // Only resolved against the working directory, not checked like the source root, because it is
    // created on the next line.
    Path outputDir = Path.of(requireSystemProperty(outputDirProperty)).toAbsolutePath();
    Files.createDirectories(outputDir);

    List<BeanInfoWrapper> wrappers = scanBeanInfoClasses(sourceRoot);
    System.out.println("Discovered " + wrappers.size() + " concrete BeanInfo classes");

    // A TreeMap, so category pages are written in file name order, and each list holds every
    // wrapper that reports the same doc file name.
    Map<String, List<BeanInfoWrapper>> byFile = new TreeMap<>();
    for (BeanInfoWrapper wrapper : wrappers) {
      byFile.computeIfAbsent(wrapper.getDocFileName(), k -> new ArrayList<>()).add(wrapper);
    }

    Path beansDir = outputDir.resolve("beans");
    // Files.list is not recursive, so only .md files directly in beans are removed; this stops
    // pages for categories that no longer exist from lingering, while other files and
    // subdirectories stay.
    if (Files.isDirectory(beansDir)) {
      try (var stream = Files.list(beansDir)) {
        for (Path path : stream.filter(p -> p.toString().endsWith(".md")).toList()) {
          Files.delete(path);
        }
      }
    }
    Files.createDirectories(beansDir);

    for (Map.Entry<String, List<BeanInfoWrapper>> entry : byFile.entrySet()) {
      List<BeanInfoWrapper> fileWrappers = entry.getValue();
      // Sets the order of both the contents list and the bean sections of the page. It also sets
      // which same-named enum is met first and so keeps the short heading.
      fileWrappers.sort(Comparator.comparing(BeanInfoWrapper::getLowerDisplayName));
      String md = buildCategoryPage(entry.getKey(), fileWrappers);
      Files.writeString(beansDir.resolve(entry.getKey()), md, StandardCharsets.UTF_8);
    }

    // Must follow the category loop: enumTypes is empty until describePropertyType has run for
    // every property table.
    Files.writeString(beansDir.resolve(enumsFileName), buildEnumsMarkdown(), StandardCharsets.UTF_8);
    Files.writeString(outputDir.resolve("bean-index.md"), buildIndexPage(wrappers), StandardCharsets.UTF_8);
    // One page per doc file name plus the enums page and the index, e.g. 5 categories give 7
    // files.
    System.out.println("Wrote " + (byFile.size() + 2) + " Markdown files to " + outputDir);
  }

  private static String buildEnumsMarkdown() {
    StringBuilder sb = new StringBuilder();
    sb.append("# Bean enums\n\n");
    sb.append("Constants for the enum-typed properties referenced from the per-category bean files. ")
            .append("Inside a `<serializedBean>` blob the JDK XML encoder writes the constant via `Enum.name()`, ")
            .append("so the **Name** column is what goes into the `value=\"…\"` attribute (e.g. ")
            .append("`<property name=\"propertiesSource\" type=\"enum\" class=\"…\" value=\"VARIABLE\"/>`).\n\n");

    for (Class<?> enumType : enumTypes) {
      sb.append("## ").append(enumHeading(enumType)).append("\n");
      sb.append("- **Class:** `").append(enumType.getName()).append("`\n\n");
      Object[] constants = enumType.getEnumConstants();
      // An enum with no constants gets a placeholder line instead of an empty table.
      if (constants == null || constants.length == 0) {
        sb.append("_(no constants)_\n\n");
        continue;
      }
      // A table is used if at least one constant's toString differs from its name. For constants A
      // with label "Alpha" and plain B, the table shows "Alpha" for A and an empty label for B.
      boolean hasLabels = false;
      // The array returned for an enum class has that enum's own array type, so the cast to
      // Enum<?>[] succeeds.
      for (Enum<?> e : (Enum<?>[]) constants) {
        if (!e.toString().equals(e.name())) {
          hasLabels = true;
          break;
        }
      }
      if (hasLabels) {
        sb.append("| Name | Label |\n|---|---|\n");
        for (Enum<?> e : (Enum<?>[]) constants) {
          String label = e.toString();
          sb.append("| `").append(e.name()).append("` | ")
                  .append(escapeTableValue(label.equals(e.name()) ? "" : label))
                  .append(" |\n");
        }
      } else {
        // When no constant has a label, the names go on one line, e.g. "Constants: `A`, `B`".
        sb.append("Constants: ");
        StringJoiner joiner = new StringJoiner(", ");
        for (Enum<?> e : (Enum<?>[]) constants) joiner.add("`" + e.name() + "`");
        sb.append(joiner).append("\n");
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  private static List<BeanInfoWrapper> scanBeanInfoClasses(Path sourceRoot) throws IOException {
    // The package is turned into a path, so a source root of /src is searched under
    // /src/com/install4j/runtime/beans.
    Path rootDir = sourceRoot.resolve(beansPackage.replace('.', '/'));
    if (!Files.isDirectory(rootDir)) {
      throw new IllegalStateException("Beans package was not found under the source root: " + rootDir);
    }

    List<BeanInfoWrapper> wrappers = new ArrayList<>();
    try (var stream = Files.walk(rootDir)) {
      // Only the file name suffix is checked, across all subdirectories; sorting the paths keeps
      // the discovery order, and so the console output, the same from run to run.
      for (Path file : stream.filter(p -> p.getFileName().toString().endsWith("BeanInfo.java"))
              .sorted()
              .toList()) {
        String binaryName = toClassName(sourceRoot, file);
        BeanInfoWrapper wrapper;
        try {
          wrapper = loadBeanInfo(binaryName);
        } catch (Throwable t) {
          System.err.println("Skipped " + binaryName + ": " + t);
          continue;
        }
        // A null result means loadBeanInfo filtered the class out on purpose, so nothing is
        // logged.
        if (wrapper != null) wrappers.add(wrapper);
      }
    }
    return wrappers;
  }

  private static String toClassName(Path sourceRoot, Path file) {
    // Separators are normalized first so Windows paths convert too.
    // /src/com/install4j/runtime/beans/actions/FooBeanInfo.java becomes
    // com.install4j.runtime.beans.actions.FooBeanInfo.
    String rel = sourceRoot.relativize(file).toString().replace('\\', '/');
    String withoutExt = rel.substring(0, rel.length() - ".java".length());
    return withoutExt.replace('/', '.');
  }

  /**
   * Loads a BeanInfo class and returns a populated wrapper, or {@code null} if it
   * should not appear in the catalog (abstract, not Install4JBeanInfo, without a
   * no-arg constructor, or missing a displayName).
   */
  private static BeanInfoWrapper loadBeanInfo(String binaryName) throws Exception {
    // Class.forName also initializes the class, so static initializer failures surface here and
    // are caught by the scan.
    Class<?> clazz = Class.forName(binaryName);
    if (Modifier.isAbstract(clazz.getModifiers())) return null;
    if (!Install4JBeanInfo.class.isAssignableFrom(clazz)) return null;

    Constructor<?> ctor;
    try {
      // getDeclaredConstructor finds a no-arg constructor of any access. setAccessible is not
      // called, so a non-public one makes newInstance throw, and the scan then skips the class.
      ctor = clazz.getDeclaredConstructor();
    } catch (NoSuchMethodException e) {
      return null;
    }

    Install4JBeanInfo beanInfo = (Install4JBeanInfo) ctor.newInstance();
    // The catalog needs a display name for headings, anchors and sorting, so beans whose display
    // name is null or blank are dropped.
    String displayName = beanInfo.getBeanDescriptor().getDisplayName();
    if (displayName == null || displayName.trim().isEmpty()) return null;

    return new BeanInfoWrapper(beanInfo, binaryName);
  }

  private static String buildCategoryPage(String fileName, List<BeanInfoWrapper> wrappers) {
    StringBuilder sb = new StringBuilder();
    sb.append("# ").append(pageTitle(fileName)).append("\n\n");
    sb.append("install4j BeanInfo catalog. Each entry below documents a bean class that can ")
            .append("appear inside a `<serializedBean>` element in an install4j project file.\n\n");

    sb.append("## Contents\n\n");
    // Link text has pipes escaped, but the anchor is built from the raw display name with the same
    // toAnchor rule used for the "### " heading written in appendBeanSection.
    for (BeanInfoWrapper wrapper : wrappers) {
      sb.append("- [").append(escapePipes(wrapper.getDisplayName()))
              .append("](#").append(toAnchor(wrapper.getDisplayName())).append(") — `")
              .append(wrapper.getBeanClass().getName()).append("`\n");
    }
    sb.append("\n---\n\n");

    for (BeanInfoWrapper wrapper : wrappers) {
      appendBeanSection(sb, wrapper);
      sb.append("\n");
    }
    return sb.toString();
  }

  private static void appendBeanSection(StringBuilder sb, BeanInfoWrapper w) {
    sb.append("### ").append(escapePipes(w.getDisplayName())).append("\n");
    sb.append("- **Class:** `").append(w.getBeanClass().getName()).append("`\n");

    // Each optional bullet is written only when the bean reports a non-null value. Installed files
    // required is shown only when it is true, and multiple instances is shown as either yes or no.
    String category = w.getBeanProperty("beanCategory", String.class);
    if (category != null) sb.append("- **Category:** ").append(escapePipes(category)).append("\n");

    Boolean multipleInstances = w.getBeanProperty("multipleInstancesSupported", Boolean.class);
    if (multipleInstances != null) sb.append("- **Multiple instances:** ").append(multipleInstances ? "yes" : "no").append("\n");

    Boolean installedFilesRequired = w.getBeanProperty("installedFilesRequired", Boolean.class);
    if (installedFilesRequired != null && installedFilesRequired) sb.append("- **Installed files required:** yes\n");

    String minimumJavaVersion = w.getBeanProperty("minimumJavaVersion", String.class);
    if (minimumJavaVersion != null) sb.append("- **Minimum Java version:** ").append(escapePipes(minimumJavaVersion)).append("\n");

    Class<?> customizerClass = w.getBeanDescriptor().getCustomizerClass();
    if (customizerClass != null) {
      sb.append("- **Customizer:** `").append(customizerClass.getName()).append("`\n");
    }

    String beanDescription = w.getBeanDescriptor().getShortDescription();
    if (beanDescription != null && !beanDescription.isBlank()) {
      sb.append("\n").append(stripHtml(beanDescription)).append("\n");
    }

    // The table is skipped when the descriptor array is null or empty. appendPropertyTable may
    // also skip it when no property is visible.
    PropertyDescriptor[] props = w.getBeanInfo().getPropertyDescriptors();
    if (props != null && props.length > 0) {
      appendPropertyTable(sb, props);
    }
  }

  private static void appendPropertyTable(StringBuilder sb, PropertyDescriptor[] allProps) {
    // Only the rows are filtered. Category and condition lookups get the full array, so a visible
    // property whose parent is hidden still resolves that parent.
    List<PropertyDescriptor> visible = Arrays.stream(allProps)
            .filter(pd -> !pd.isHidden())
            .filter(pd -> pd.getDisplayName() != null && !pd.getDisplayName().trim().isEmpty())
            .toList();
    if (visible.isEmpty()) return;

    sb.append("\n| Property | Type | Category | Visible when | Description |\n");
    sb.append("|---|---|---|---|---|\n");
    for (PropertyDescriptor pd : visible) {
      sb.append("| `").append(pd.getName()).append("`")
              .append(" — ").append(escapeTableValue(pd.getDisplayName())).append(" |")
              .append(" ").append(escapeTableValue(describePropertyType(pd))).append(" |")
              .append(" ").append(escapeTableValue(resolveCategory(pd, allProps))).append(" |")
              .append(" ").append(escapeTableValue(describeCondition(pd, allProps))).append(" |")
              .append(" ").append(escapeTableValue(stripHtml(nullToEmpty(pd.getShortDescription())))).append(" |\n");
    }
  }

  private static String describePropertyType(PropertyDescriptor pd) {
    StringBuilder sb = new StringBuilder();
    Class<?> type = pd.getPropertyType();
    if (type != null && type.isEnum()) {
      // Registering the enum here is what puts it on the enums page. The link is built from
      // enumHeading, so it matches the heading written there, e.g. "[Mode](enums.md#mode)".
      enumTypes.add(type);
      sb.append("[").append(simpleTypeName(type)).append("](")
              .append(enumsFileName).append("#").append(toAnchor(enumHeading(type))).append(")");
    } else {
      sb.append(type == null ? "?" : simpleTypeName(type));
    }

    // Type patterns add descriptor-specific details. A file property with suffixes {"txt","log"}
    // reads "File suffixes=[txt, log]", and a script returning Boolean reads "Script → Boolean".
    switch (pd) {
      case FilePropertyDescriptor fpd -> {
        String[] suffixes = (String[]) pd.getValue("suffixes");
        if (suffixes != null && suffixes.length > 0) {
          sb.append(" suffixes=").append(Arrays.toString(suffixes));
        }
      }
      case ScriptPropertyDescriptor spd -> {
        Class<?> rt = (Class<?>) pd.getValue("returnType");
        if (rt != null) sb.append(" → ").append(simpleTypeName(rt));
      }
      case ActionListPropertyDescriptor apd -> {
        sb.append(" (action list)");
      }
      default -> {
      }
    }

    // Context and variable value class are appended for every descriptor kind, after any detail
    // from the switch.
    String context = (String) pd.getValue("context");
    if (context != null) sb.append(" [context=").append(context).append("]");
    Class<?> variableType = (Class<?>) pd.getValue("variableValueClass");
    if (variableType != null) sb.append(" (variable→ ").append(simpleTypeName(variableType)).append(")");
    return sb.toString();
  }

  private static String simpleTypeName(Class<?> c) {
    // Array types recurse on their component type, so String[][] becomes "String[][]".
    if (c.isArray()) return simpleTypeName(c.getComponentType()) + "[]";
    return c.getSimpleName();
  }

  private static String enumHeading(Class<?> enumType) {
    // putIfAbsent returns the earlier enum, or null when this call registered it. If a.Mode is met
    // first, it is headed "Mode"; a later b.Mode is headed "b.Mode" and linked as "#b-mode".
    // Repeat calls give the same answer, so links and headings agree.
    Class<?> first = firstEnumBySimpleName.putIfAbsent(simpleTypeName(enumType), enumType);
    return first == null || first == enumType ? simpleTypeName(enumType) : enumType.getName();
  }

  /**
   * Determines the category for a property. Walks {@code parentProperty}
   * upwards until an ancestor declares a {@code propertyCategory}; falls back
   * to "Configuration".
   */
  private static String resolveCategory(PropertyDescriptor pd, PropertyDescriptor[] all) {
    PropertyDescriptor current = pd;
    // Climbs parentProperty links until one declares a category. If c's parent is b and b's parent
    // a declares "Advanced", c gets "Advanced". An unknown parent name ends the climb with the
    // default.
    while (current != null) {
      String declared = (String) current.getValue("propertyCategory");
      if (declared != null) return declared;
      String parentName = (String) current.getValue("parentProperty");
      if (parentName == null) break;
      current = findProperty(parentName, all);
    }
    return "Configuration";
  }

  private static String describeCondition(PropertyDescriptor pd, PropertyDescriptor[] all) {
    String parentName = (String) pd.getValue("parentProperty");
    if (parentName == null) return "—";

    PropertyDescriptor parent = findProperty(parentName, all);
    if (parent == null) return "parent=" + parentName + " (not found)";

    Class<?> parentType = parent.getPropertyType();
    // A boolean parent is shown as required to be true, whatever discriminator the child has.
    if (parentType == boolean.class || parentType == Boolean.class) {
      return "`" + parentName + "`=true";
    }

    VisibilityDiscriminator vd = (VisibilityDiscriminator) pd.getValue("visibilityDiscriminator");
    if (vd == null) return "`" + parentName + "` set";

    try {
      // Each value the parent's type maps to is tested against the discriminator. For entries A, B
      // and C, visibility for B alone gives "`mode`=B", and for B and C gives "`mode` ∈ [B, C]".
      DefaultEnumerationMapper mapper = new DefaultEnumerationMapper(parentType, null);
      List<String> names = new ArrayList<>();
      for (EnumerationMapEntry entry : mapper.getEnumerationMapEntries()) {
        if (vd.isVisible(null, entry.getObject())) names.add(entry.getName());
      }
      if (names.isEmpty()) return "`" + parentName + "` (custom condition)";
      if (names.size() == 1) return "`" + parentName + "`=" + names.getFirst();
      return "`" + parentName + "` ∈ " + names;
    } catch (Throwable t) {
      return "`" + parentName + "` (custom condition)";
    }
  }

  private static PropertyDescriptor findProperty(String name, PropertyDescriptor[] all) {
    // Linear search; the first descriptor whose name matches is returned, or null when none does.
    for (PropertyDescriptor pd : all) {
      if (name.equals(pd.getName())) return pd;
    }
    return null;
  }

  private static String buildIndexPage(List<BeanInfoWrapper> wrappers) {
    StringBuilder sb = new StringBuilder();
    sb.append("# Bean index\n\n");
    sb.append("Master index of every install4j bean class. The `File` column points to the ")
            .append("per-category Markdown file under `beans/` that documents the bean's properties. ")
            .append("Use this when you know the bean class name (from a `beanClass=\"…\"` attribute ")
            .append("in the project XML) and want to look up its properties.\n\n");
    sb.append("| Bean class | Display name | Bean kind | Category | File |\n");
    sb.append("|---|---|---|---|---|\n");

    // Sorts a copy by full class name, so the caller's list keeps its order. Bean kind comes from
    // getCategoryName, while Category is the bean's beanCategory property.
    List<BeanInfoWrapper> sorted = new ArrayList<>(wrappers);
    sorted.sort(Comparator.comparing(w -> w.getBeanClass().getName()));
    for (BeanInfoWrapper wrapper : sorted) {
      sb.append("| `").append(wrapper.getBeanClass().getName()).append("` | ")
              .append(escapeTableValue(wrapper.getDisplayName())).append(" | ")
              .append(escapeTableValue(wrapper.getCategoryName())).append(" | ")
              .append(escapeTableValue(nullToEmpty(wrapper.getBeanProperty("beanCategory", String.class)))).append(" | ")
              .append("[beans/").append(wrapper.getDocFileName()).append("](beans/").append(wrapper.getDocFileName()).append(") |\n");
    }
    return sb.toString();
  }

  private static String requireSystemProperty(String name) {
    String value = System.getProperty(name);
    // A blank value is treated the same as an unset one.
    if (value == null || value.isBlank()) {
      throw new IllegalStateException("A required system property is not set: -D" + name);
    }
    return value;
  }

  private static Path requireDirectory(String propertyName) {
    // Relative paths are resolved against the working directory before the directory check.
    Path path = Path.of(requireSystemProperty(propertyName)).toAbsolutePath();
    if (!Files.isDirectory(path)) {
      throw new IllegalStateException("-D" + propertyName + " must point to an existing directory: " + path);
    }
    return path;
  }

  private static String nullToEmpty(String s) { return s == null ? "" : s; }

  /**
   * Crude HTML→text converter for short descriptions. Strips tags, normalizes
   * whitespace, decodes the most common entities.
   */
  private static String stripHtml(String s) {
    if (s == null) return "";
    // Line breaks and paragraph ends become spaces before the remaining tags are removed, so
    // "<p>A&nbsp;b</p><p>c</p>" yields "A b c", not "A bc".
    return s
      .replaceAll("(?is)<br\\s*/?>", " ")
      .replaceAll("(?is)</p>", " ")
      .replaceAll("(?is)<[^>]+>", "")
      .replace("&nbsp;", " ")
      .replace("&amp;", "&")
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&quot;", "\"")
      .replaceAll("\\s+", " ")
      .trim();
  }

  /** Escapes pipe characters for Markdown; {@code null} becomes an empty string. */
  private static String escapePipes(String s) {
    if (s == null) return "";
    return s.replace("|", "\\|");
  }

  /** Escapes a value for embedding inside a Markdown table cell, replacing line breaks with spaces. */
  private static String escapeTableValue(String s) {
    if (s == null) return "";
    // Backslashes are doubled first, so the backslash added before each pipe is not doubled again:
    // "a|b\c" becomes "a\|b\\c".
    return s.replace("\\", "\\\\").replace("|", "\\|").replace("\n", " ").replace("\r", " ");
  }

  private static String toAnchor(String heading) {
    // Each run of characters other than a-z and 0-9 becomes one hyphen, and any hyphen left at
    // either end is trimmed: "Run executable or batch file" gives "run-executable-or-batch-file".
    return heading.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
  }

  private static String pageTitle(String fileName) {
    String base = fileName.replace(".md", "");
    // Files with one of these prefixes get a two-part title: "actions-misc.md" gives "Actions:
    // Misc" and "form-components-text.md" gives "Form components: Text". Other names are only
    // capitalized, as in "Screens".
    String[] subHeadings = {"form-components-", "actions-"};
    for (String prefix : subHeadings) {
      if (base.startsWith(prefix)) {
        return capitalize(prefix.replace("-", " ").trim())
                + ": " + capitalize(base.substring(prefix.length()).replace('-', ' '));
      }
    }
    return capitalize(base.replace('-', ' '));
  }

  private static String capitalize(String s) {
    // The empty check guards charAt(0) against an empty base name.
    if (s.isEmpty()) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
