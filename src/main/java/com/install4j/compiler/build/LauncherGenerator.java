package com.install4j.compiler.build;

import com.welneria.internal.io.FileUtil;
import com.install4j.Install4JApplication;
import com.install4j.dsl.annotations.ClassPathMode;
import com.install4j.dsl.annotations.ClasspathMode;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.b.b.classpath.SplashText;
import com.install4j.launcher2.BuildException;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.macos.MacosCompiler;
import com.install4j.config.ConfigPaths;
import com.install4j.config.InstallerType;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.config.settings.MergedProject;
import com.install4j.runtime.launcher.UnixLauncher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates a small wrapper class for a <em>launcher</em>.
 * <p>
 * The main method of this class starts the launcher through
 * {@link UnixLauncher} with properties that identify the <em>launcher</em>.
 * The resulting class can be used as the main class of a runnable JAR.
 */
public class LauncherGenerator {

  private static final String OBJECT_CLASS_NAME = Type.getInternalName(Object.class);
  private static final String LAUNCHER_CLASS_NAME = Type.getInternalName(UnixLauncher.class);

  private static final String CONSTRUCTOR_NAME = "<init>";
  private static final String NO_ARG_DESCRIPTOR = "()V";

  private static final String MAIN_NAME = "main";
  private static final String MAIN_DESCRIPTOR = "([Ljava/lang/String;)V";

  private static final String START_NAME = "start";
  private static final String START_DESCRIPTOR =
      "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Properties;[Ljava/lang/String;)V";

  private static final String INSTALL4J_PREFIX = "install4j.";

  private static final String WINDOW_CLASS_PREFIX = "windowClass.";

  private static final String WRAPPER_CLASS_PREFIX = "wrapperClass.";

  /** Method descriptor: {@code ()Ljava/util/Properties;} */
  public static final String GET_PROPERTIES_DESCRIPTOR = "()Ljava/util/Properties;";
  public static final String GET_PROPERTIES_NAME = "getProperties";

  /**
   * Name of the subdirectory containing the compiled JAR {@code .class} files.
   */
  public static final String CLASSES_DIR_NAME = "classes";

  private final MediaSetCompiler compiler;
  /** Whether only console and service launchers are supported. */
  private final boolean consoleMode;
  private final File launcherDir;
  private final String projectHash;
  private final Map<ConfigKey, String> wrapperClassNames = new HashMap<>();
  private final Set<ConfigKey> generatedConfigs = new HashSet<>();

  /**
   * Creates a generator of wrapper classes for the given launcher list.
   *
   * @param compiler to obtain configuration settings from
   * @param launchers for which wrapper class names are assigned
   * @throws IOException on failure to read the configuration
   * @throws BuildException on build configuration errors
   */
  public LauncherGenerator(MediaSetCompiler compiler, List<Launcher2> launchers) throws IOException, BuildException {
    this.compiler = compiler;
    launcherDir = new File(compiler.getOutputDirectory(), "launcher_jar");
    // Appended to the fixed installer, uninstaller and application class names, so they differ
    // between applications with different names.
    projectHash = checksumOf(compiler.getProjectConfig().getTemplates().getName(true));
    // Any media set of type MacosCommonConfig switches to console mode, which drops GUI launchers
    // from wrapper naming.
    consoleMode = compiler.getProject() instanceof MacosCommonConfig;
    assignWrapperClassNames(launchers);
  }

  private void assignWrapperClassNames(List<Launcher2> launchers) throws IOException, BuildException {
    // Skip launchers that cannot be included in the JAR.
    if (consoleMode) {
      launchers = launchers.stream()
          .filter((l) -> l.getExecutableSettings().getExecutableConfig().getMode() != ExecutableMode.GUI)
          .collect(Collectors.toList());
    }

    // Build a map from target paths to the executable names of the launchers
    // that use that target.
    Map<String, List<String>> launchersByTarget = new HashMap<>();
    for (Launcher2 launcher : launchers) {
      if (launcher.isPredefined()) {
        continue;
      }
      String targetPath = getTargetPath(launcher);
      // singletonList is immutable, so the merge function copies into a new ArrayList rather than
      // adding to the existing value.
      launchersByTarget.merge(
          targetPath,
          Collections.singletonList(getExecutableName(launcher)),
          (first, second) -> {
            List<String> result = new ArrayList<>(first);
            result.addAll(second);
            return result;
          });
    }

    Map<String, WrapperStrategy> wrapperStrategies = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : launchersByTarget.entrySet()) {
      List<String> executableNames = entry.getValue();
      // Checksum naming is the default. Only regular installers get shorter names: a single
      // launcher per target uses the bare class name, and several launchers with distinct ASCII
      // identifier names get a suffix. For example, two launchers of com.example.Main named "app"
      // and "tool" become com.example.Main_app and com.example.Main_tool. A duplicate or
      // non-identifier name sends the whole target group back to checksums.
      WrapperStrategy strategy = WrapperStrategy.EXECUTABLE_PATH_CHECK_SUM;
      // Shorter names are only used for regular installers.
      if (compiler.getProjectConfig().getMedia().getInstallerType() == InstallerType.REGULAR) {
        if (executableNames.size() == 1) {
          strategy = WrapperStrategy.CLASS_ONLY;
        } else {
          Set<String> uniqueNames = new HashSet<>(executableNames);
          if (uniqueNames.size() == executableNames.size()
              && executableNames.stream().allMatch(LauncherGenerator::isAsciiIdentifier)) {
            strategy = WrapperStrategy.EXECUTABLE_NAME;
          }
        }
      }
      wrapperStrategies.put(entry.getKey(), strategy);
    }

    for (Launcher2 launcher : launchers) {
      String targetPath = getTargetPath(launcher);
      if (launcher.isPredefined()) {
        continue;
      }
      // Always non-null, because the strategy map was keyed by the target paths of this same set
      // of non-predefined launchers.
      WrapperStrategy strategy = wrapperStrategies.get(targetPath);
      String propertyName = "wrapperClassName." + launcher.getDisplayedId();
      String parsedName = strategy.decorateName(launcher, targetPath, compiler);
      // If a wrapper name is predefined use that one.
      String value = compiler.getContext().getExtensionVariable(propertyName, parsedName);
      wrapperClassNames.put(new ConfigKey(launcher), value);
    }
  }

  /**
   * Builds the {@link #getLauncherJarName(Launcher2) launcher jar} for a given
   * launcher.
   *
   * @param launcher for which the launcher JAR is built
   * @return a file containing the built jar, or {@code null}
   * if no classes were generated for the launcher
   * @throws IOException on failure to write the jar
   * @throws BuildException on build configuration errors
   */
  @Nullable
  public final File buildLauncherJar(Launcher2 launcher) throws IOException, BuildException {
    final File dir = getClassesDir(launcherDir, launcher);
    // The directory exists only after generateWrapperClass ran for a launcher with this hash.
    // Otherwise no jar is written.
    if (!dir.isDirectory()) {
      return null;
    }
    // Must produce the same name as getLauncherJarName.
    final File jarFile = new File(compiler.getOutputDirectory(), "launcher" + getLauncherHash(launcher) + ".jar");
    try (JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jarFile)))) {
      addDirectoryToJar(jos, dir, "", compiler.getContext().getWriteTime());
    }
    return jarFile;
  }

  private static void addDirectoryToJar(JarOutputStream jos, final File dir, String relativeDir, long time) throws IOException {
    File[] files = dir.listFiles();
    // listFiles returns null when the path is not a readable directory; it is then skipped. Only
    // file entries are written; directories appear only as path prefixes.
    if (files != null) {
      for (File entry : files) {
        if (entry.isDirectory()) {
          addDirectoryToJar(jos, entry, relativeDir + entry.getName() + "/", time);
        } else {
          // Entry names are built with '/' on every platform, as JAR entry names require.
          JarEntry jarEntry = new JarEntry(relativeDir + entry.getName());
          jarEntry.setTime(time);
          jos.putNextEntry(jarEntry);
          try (InputStream entryInputStream = new BufferedInputStream(new FileInputStream(entry))) {
            FileUtil.copy(entryInputStream, jos);
          }
        }
      }
    }
  }

  /**
   * Generates the wrapper class of a launcher.
   *
   * @param launcher for which the wrapper class is generated
   * @throws BuildException on build configuration errors
   * @throws IOException on failure to write the generated class to a file
   */
  public void generateWrapperClass(Launcher2 launcher) throws IOException, BuildException {
    // Skip over identical launcher configurations.
    if (!generatedConfigs.add(new ConfigKey(launcher))) {
      return;
    }

    final String className = getWrapperClassName(launcher);

    // Prefix the target path with '/' for module launches.
    JavaLauncherConfig javaLauncherConfig = launcher.getExecutableSettings().getJavaLauncherConfig();
    // The full main class, including any module name, is kept here. The leading "/" marks a module
    // launch. getTargetPath strips the module only for naming.
    String targetPath = (javaLauncherConfig.getMainMode() == ClassPathMode.MODULE ? "/" : "") + javaLauncherConfig.getMainClass(true);
    final String internalClassName = className.replace('.', '/');
    // COMPUTE_MAXS recalculates max stack and locals, so the visitMaxs(0, 0) calls are
    // placeholders. Version 49 (V1_5) class files need no stack map frames, so COMPUTE_FRAMES is
    // not needed.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, internalClassName, null, OBJECT_CLASS_NAME, null);
    addConstructor(cw, OBJECT_CLASS_NAME);
    addMainMethod(cw, internalClassName, launcher, targetPath);
    addGetPropertiesMethod(cw, launcher);
    cw.visitEnd();
    // Classes are grouped per launcher hash, so each launcher jar contains only its own wrapper
    // class.
    final File file = new File(getClassesDir(launcherDir, launcher), internalClassName + ".class");
    // Creates the package directories of the class. A failure shows up when the FileOutputStream
    // is opened.
    file.getParentFile().mkdirs();
    try (OutputStream outputStream = new FileOutputStream(file)) {
      outputStream.write(cw.toByteArray());
    }
  }

  @NotNull
  private File getClassesDir(File dir, Launcher2 launcher) throws IOException, BuildException {
    return new File(dir, CLASSES_DIR_NAME + getLauncherHash(launcher));
  }

  public boolean isJvmParameterAllowed(Launcher2 launcher) {
    // Defaults to false when the property is not set.
    return compiler.getContext().getBooleanProperty("unixAllowJvmParameter." + launcher.getDisplayedId(), false);
  }

  /** Generates a method providing launcher properties. */
  private void addGetPropertiesMethod(ClassWriter cw, Launcher2 launcher) {
    MethodVisitor mv = cw.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE, GET_PROPERTIES_NAME, GET_PROPERTIES_DESCRIPTOR, null, null);
    mv.visitCode();
    final String propertiesClassShortName = Type.getInternalName(Properties.class);
    mv.visitTypeInsn(Opcodes.NEW, propertiesClassShortName);
    mv.visitInsn(Opcodes.DUP);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, propertiesClassShortName, CONSTRUCTOR_NAME, NO_ARG_DESCRIPTOR, false);
    // getProperties is static with no parameters, so slot 0 is free and holds the new Properties
    // object for the setProperty calls and the final return.
    mv.visitVarInsn(Opcodes.ASTORE, 0);
    for (Map.Entry<String, String> property : buildLauncherProperties(launcher).entrySet()) {
      addSetPropertyCall(mv, property.getKey(), property.getValue());
    }
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitInsn(Opcodes.ARETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  private void addSetPropertyCall(MethodVisitor mv, String key, String value) {
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitLdcInsn(key);
    mv.visitLdcInsn(value);
    final String propertiesClassShortName = Type.getInternalName(Properties.class);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, propertiesClassShortName, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", false);
    // Properties.setProperty returns the previous value. It must be popped so the operand stack is
    // empty again before the next call or the return.
    mv.visitInsn(Opcodes.POP);
  }

  private void addMainMethod(
      ClassWriter cw, String internalClassName, Launcher2 launcher, String targetPath)
      throws IOException, BuildException {
    MethodVisitor mv = cw.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC, MAIN_NAME, MAIN_DESCRIPTOR, null, null);
    mv.visitCode();

    // Every value is converted with String.valueOf and set before start runs, so the launcher sees
    // these properties from the beginning.
    for (Map.Entry<String, Object> entry : compiler.getLauncherProperties(launcher).entrySet()) {
      mv.visitLdcInsn(entry.getKey());
      mv.visitLdcInsn(String.valueOf(entry.getValue()));
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(System.class), "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", false);
      // System.setProperty returns the previous value, which is discarded to keep the stack
      // balanced.
      mv.visitInsn(Opcodes.POP);
    }

    mv.visitLdcInsn(targetPath);

    // Services pass null instead of "launch".
    if (launcher.getExecutableSettings().getExecutableConfig().getMode() == ExecutableMode.SERVICE) {
      mv.visitInsn(Opcodes.ACONST_NULL);
    } else {
      mv.visitLdcInsn("launch");
    }

    mv.visitLdcInsn(getLauncherHash(launcher));
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, internalClassName, GET_PROPERTIES_NAME, GET_PROPERTIES_DESCRIPTOR, false);
    // In the static main method, slot 0 is the String[] args parameter, passed through unchanged
    // as the last argument.
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    // The stack now holds, in order, the target path, the mode string or null, the launcher hash,
    // the Properties object and the args array, matching the five parameters of START_DESCRIPTOR.
    // Reordering the pushes above breaks verification of the generated class.
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, LAUNCHER_CLASS_NAME, START_NAME, START_DESCRIPTOR, false);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /** Returns a checksum identifying the launcher, {@code "0"} for installers. */
  private String getLauncherHash(Launcher2 launcher) throws IOException, BuildException {
    // All installer launchers share the hash "0", and so share the classes0 directory and
    // launcher0.jar.
    if (launcher.getExecutableSettings().getExecutableConfig().getMode() == ExecutableMode.INSTALLER) {
      return "0";
    }
    // Checksum of the executable path encoded as UTF-8.
    byte[] encoded = ExecutableHelper.getExecutablePath(launcher, compiler)
        .getBytes(StandardCharsets.UTF_8);
    CRC32 checksum = new CRC32();
    checksum.update(encoded);
    // Hex here, while checksumOf gives unsigned decimal. A CRC of 0xFFFFFFFF appears as "ffffffff"
    // in file names but as "4294967295" in class names.
    return Long.toHexString(checksum.getValue());
  }

  private static void addConstructor(ClassWriter classWriter, String preferredSuperClass) {
    // The constructor is private: the class is only a holder for its static main and getProperties
    // methods.
    MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PRIVATE, CONSTRUCTOR_NAME, NO_ARG_DESCRIPTOR, null, null);
    methodVisitor.visitCode();
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, preferredSuperClass, CONSTRUCTOR_NAME, NO_ARG_DESCRIPTOR, false);
    methodVisitor.visitInsn(Opcodes.RETURN);
    methodVisitor.visitMaxs(0, 0);
    methodVisitor.visitEnd();
  }

  /** Returns the name of a generated wrapper class. */
  @NotNull
  public String getWrapperClassName(Launcher2 launcher) {
    String configuredWrapperName = compiler.getContext().getExtensionVariable(WRAPPER_CLASS_PREFIX + launcher.getDisplayedId(), null);
    if (configuredWrapperName != null) {
      return configuredWrapperName;
    }
    if (launcher.getExecutableSettings().getExecutableConfig().getMode() == ExecutableMode.INSTALLER) {
      return "install4j.Installer" + projectHash;
    }
    if (launcher.isUninstaller()) {
      return "install4j.Uninstaller" + projectHash;
    }
    if (launcher.isInstallerApplication()) {
      if (launcher.getConfig() == compiler.getProjectConfig()) {
        // Launchers from merged projects also carry the merged-project index. This keeps the same
        // id from two merged projects from producing one class name.
        return "install4j.App" + projectHash + "Id" + launcher.getId();
      } else {
        // Distinguish between application launchers from the same project
        // used in different merged projects.
        return "install4j.App" + projectHash + "M" + findProjectIndex(launcher) + "Id" + launcher.getId();
      }
    }

    // Predefined launchers, and GUI launchers filtered out in console mode, have no entry here.
    // They reach this point only if no earlier branch or configured name applies, and then they
    // throw.
    String result = wrapperClassNames.get(new ConfigKey(launcher));
    if (result == null) {
      throw new IllegalArgumentException("launcher not generated " + launcher.getId());
    }
    return "install4j." + result;
  }

  private int findProjectIndex(Launcher2 launcher) {
    List<MergedProject> mergedProjects = compiler.getProjectConfig().getTemplates().getMergedProjects().getProjects();
    for (int index = 0; index < mergedProjects.size(); index++) {
      MergedProject mergedProject = mergedProjects.get(index);
      try {
        // Projects are matched by identity, the same rule ConfigKey uses. The checked IOException
        // is rethrown unchecked because this method declares none.
        if (compiler.getProjectConfig().getCompiledProject(mergedProject) != launcher.getConfig()) {
          continue;
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      return index;
    }
    // Reached when no merged project loads to the launcher's project instance.
    throw new RuntimeException("merged project not found");
  }

  /**
   * Returns the window class name of the given launcher.
   *
   * @param launcher for which the window class is provided
   * @return the window class name of the launcher
   */
  public String getWindowClass(Launcher2 launcher) {
    // The fallback is computed only when no window class property is set. "install4j.Installer123"
    // becomes "install4j-Installer123".
    return Objects.requireNonNullElseGet(
        compiler.getContext().getExtensionVariable(WINDOW_CLASS_PREFIX + launcher.getDisplayedId(), null),
        // Provide a name based on the wrapper class name by default.
        () -> getWrapperClassName(launcher).replace('.', '-'));
  }

  private static String getTargetPath(Launcher2 launcher) {
    String targetPath = launcher.getExecutableSettings().getJavaLauncherConfig().getMainClass(true);
    // Strip the module name from a module-relative target.
    int modSeparatorIndex = targetPath.indexOf('/');
    if (modSeparatorIndex > -1) {
      return targetPath.substring(modSeparatorIndex + 1);
    }
    return targetPath;
  }

  private static boolean isAsciiIdentifier(String candidate) {
    // Identifier-part characters are checked, not identifier-start characters, so a leading digit
    // passes, and so does an empty string. Each name is only ever appended after a target path and
    // "_".
    if (!StandardCharsets.US_ASCII.newEncoder().canEncode(candidate)) {
      return false;
    }
    for (int index = 0; index < candidate.length(); index++) {
      char character = candidate.charAt(index);
      if (!Character.isJavaIdentifierPart(character)) {
        return false;
      }
    }
    return true;
  }

  private static String getExecutableName(Launcher2 launcher) {
    String result = launcher.getExecutableSettings().getExecutableConfig().getExecutableName(true);
    // Only the last path segment is used, so "bin/app" becomes "app".
    int lastIndex = result.lastIndexOf('/');
    if (lastIndex > -1) {
      return result.substring(lastIndex + 1);
    }
    return result;
  }

  private static String checksumOf(String s) {
    CRC32 checksum = new CRC32();
    checksum.update(s.getBytes(StandardCharsets.UTF_8));
    // CRC32.getValue is always within 0 to 2^32-1, so the result contains only digits. That keeps
    // it valid when appended to a class name.
    return Long.toUnsignedString(checksum.getValue());
  }

  private Map<String, String> buildLauncherProperties(Launcher2 launcher) {
    // TreeMap sorts keys as strings, so the generated setProperty calls have a fixed order, with
    // "10005" sorting before "102".
    Map<String, String> properties = new TreeMap<>();
    ExecutableConfig executableConfig = launcher.getExecutableSettings().getExecutableConfig();
    putBoolean(properties, 102, executableConfig.isIconSet());
    if (executableConfig.isIconSet()) {
      String iconDirectory = toForwardSlashes(executableConfig.getExecutableDir(true) + "/");
      String iconName = new File(executableConfig.getIconFile(true)).getName();
      putString(properties, 103, iconDirectory + iconName);
    }
    putBoolean(properties, 104, executableConfig.isIconSet());
    if (executableConfig.isIconSet()) {
      String largeIconDirectory = toForwardSlashes(executableConfig.getExecutableDir(true) + "/");
      String largeIconName = new File(executableConfig.getIconFile(true)).getName();
      putString(properties, 105, largeIconDirectory + largeIconName);
    }
    boolean installerMode = executableConfig.getMode() == ExecutableMode.INSTALLER;
    putBoolean(properties, 162, executableConfig.getMode() == ExecutableMode.GUI || installerMode);
    putBoolean(properties, 148, executableConfig.getExecutableType() == ClasspathMode.EMBED);
    putBoolean(properties, 106, executableConfig.isSingleExternalSplash());
    putInt(properties, 164, 1);
    putBoolean(properties, 10005, executableConfig.isReloadCpuCount());
    putBoolean(properties, 158, executableConfig.isChangeWorkingDirectory());
    putString(properties, 10011, Install4JApplication.getInstance().getInstallDir().getPath());
    putString(properties, 125, launcher.getExecutableSettings().getJavaLauncherConfig().getApplicationJarFile());
    putBoolean(properties, 169, isJvmParameterAllowed(launcher));
    if (MacosCompiler.shouldSkipSplashBundle(compiler, launcher)) {
      // Include settings for an external splash screen on macOS.
      SplashScreenConfig splashConfig = launcher.getExecutableSettings().getSplashScreenConfig();
      putBoolean(properties, 108, true);
      putBoolean(properties, 163, splashConfig.isTextOverlay());
      addSettingsGroup(properties, splashConfig.getVersionLine(), 10109);
      addSettingsGroup(properties, splashConfig.getStatusLine(), 10116);
    }
    if (!installerMode) {
      // Installers get no executablePath. Backslashes become '/' so the value is the same whatever
      // the build platform.
      properties.put("executablePath", launcher.buildFullPath(true, compiler, false, consoleMode).replace('\\', '/'));
    }
    return properties;
  }

  private static String toForwardSlashes(String path) {
    if (path == null) {
      return null;
    } else {
      return path.replace('\\', '/');
    }
  }

  private void addSettingsGroup(Map<String, String> properties, SplashText splashText, int startOffset) {
    // Each group uses offsets 0 to 6, with offset 3 unset. The two groups at 10109 and 10116
    // therefore occupy 10109..10115 and 10116..10122 without overlapping.
    putInt(properties, startOffset + 0, splashText.getX());
    putInt(properties, startOffset + 1, splashText.getY());
    putString(properties, startOffset + 2, resolvePath(splashText.getText(true)));
    putInt(properties, startOffset + 4, splashText.getFontSize());
    putString(properties, startOffset + 5, splashText.getFontColor());
    putInt(properties, startOffset + 6, splashText.isBold() ? 700 : 500);
  }

  /**
   * Replaces variables in the specified string.
   */
  private String resolvePath(String path) {
    return compiler.getProjectConfig().getVariables().resolveValue(path);
  }

  private void putBoolean(Map<String,String> map, int propKey, boolean propValue) {
    map.put(String.valueOf(propKey), propValue ? "1" : "0");
  }

  private void putInt(Map<String,String> map, int propKey, int propValue) {
    map.put(String.valueOf(propKey), String.valueOf(propValue));
  }

  private void putString(Map<String,String> map, int propKey, String propValue) {
    map.put(String.valueOf(propKey), propValue);
  }

  /**
   * Whether a given launcher is supported by this generator.
   * A generator that is restricted to {@link #consoleMode console mode} only
   * accepts launchers of mode {@link ExecutableMode#CONSOLE CONSOLE} and
   * {@link ExecutableMode#SERVICE SERVICE}. Launchers of all modes are
   * accepted by generators not restricted to console mode.
   *
   * @param launcher to be checked
   * @return {@code true} if the launcher can be handled by this generator
   */
  public boolean isLaunchable(Launcher2 launcher) {
    ExecutableMode mode = launcher.getExecutableSettings().getExecutableConfig().getMode();
    // Not restricted to console mode, every mode is accepted. Otherwise only CONSOLE and SERVICE
    // are.
    return !consoleMode
        || mode == ExecutableMode.CONSOLE
        || mode == ExecutableMode.SERVICE;
  }

  /** @return name of the launcher jar for the launcher */
  public String getLauncherJarName(Launcher2 launcher) throws IOException, BuildException {
    return "launcher" + getLauncherHash(launcher) + ".jar";
  }

  /** The strategy to use to generate wrapper class names. */
  private enum WrapperStrategy {

    /** Class names consisting of the target path only. */
    CLASS_ONLY {
      @Override
      public String decorateName(Launcher2 launcher, String targetPath, MediaSetCompiler compiler) {
        return targetPath;
      }
    },

    /** Class names built from the target path and the executable name. */
    EXECUTABLE_NAME {
      @Override
      public String decorateName(Launcher2 launcher, String targetPath, MediaSetCompiler compiler) {
        return targetPath + "_" + getExecutableName(launcher);
      }
    },

    /**
     * Class names built from the target path and a checksum of the executable
     * path.
     */
    EXECUTABLE_PATH_CHECK_SUM {
      @Override
      public String decorateName(Launcher2 launcher, String target,MediaSetCompiler compiler) throws IOException, BuildException {
        return target + executablePathChecksum(launcher, compiler);
      }
    };

    /**
     * Derives a wrapper class name from the specified launcher according to
     * this strategy.
     *
     * @param launcher for which the name should be constructed
     * @param targetPath string of the launcher's executable target
     * @param compiler to obtain information about the configuration
     * @return the computed name
     */
    public abstract String decorateName(Launcher2 launcher, String targetPath,
        MediaSetCompiler compiler)
        throws IOException, BuildException;
  }

  /**
   * Returns the CRC32 checksum, as an unsigned decimal string, of the UTF-8
   * encoded executable path of the launcher.
   *
   * @param launcher the launcher
   * @param compiler the generating MediaSetCompiler
   * @return the checksum string
   * @throws IOException on failure to read installer config
   * @throws BuildException on failure to resolve the executable path
   */
  public static String executablePathChecksum(Launcher2 launcher, MediaSetCompiler compiler)
      throws IOException, BuildException {
    return checksumOf(ExecutableHelper.getExecutablePath(launcher, compiler));
  }

  /**
   * A value class representing the combination of a launcher id and the
   * project it belongs to. It is used as map key to look up information on
   * generated wrapper classes. Projects are compared by identity.
   */
  private static final class ConfigKey {
    /** Configuration ID of the launcher. */
    private final String configId;
    /** The project the launcher belongs to. */
    private final ProjectFile edition;

    /**
     * Creates a {@code ConfigKey} for a given launcher configuration.
     * @param launcher for which the instance is created
     */
    public ConfigKey(Launcher2 launcher) {
      this.configId = launcher.getId();
      this.edition = launcher.getConfig();
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      ConfigKey otherKey = (ConfigKey) other;
      if (!configId.equals(otherKey.configId)) {
        return false;
      }
      if (edition != otherKey.edition) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Uses the identity hash of the project because equals compares projects with ==. A
      // value-based hash would break the equals/hashCode contract.
      return 31 * configId.hashCode()
          + System.identityHashCode(edition);
    }
  }
}
