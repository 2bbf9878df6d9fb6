/*
 * Works out which installation components each entry in the compiler's file tree belongs to, and
 * sums file sizes for each distinct set of components. identifyComponents walks the tree once. For
 * each entry it remaps the path by prefix, matches it against every component's fileset entries,
 * stores the ID set under the remapped path, and adds the file's size to the bucket for exactly
 * that set. The IDs are then added to every ancestor directory. ID 0 is used for paths under
 * ".install4j", for the extra launcher and for projects without components; its bucket is created
 * empty in the constructor. The query methods give meaningful results only after
 * identifyComponents.
 */
package com.install4j.compiler.build;

import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.macos.AbstractMacDmgCompiler;
import com.install4j.config.FileSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.component.Component2;
import com.install4j.config.distribution.EntryItem;
import com.install4j.config.distribution.Inclusion;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.launcher2.BuildException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileComponentMapper {
    private ProjectConfig projectConfig;
    private MediaSetCompiler compiler;

    /**
     * Maps an old prefix to a new prefix; the first matching entry in iteration order wins.
     */
    private Map<String, String> pathRemappings;
    /**
     * The key is an exact set of IDs; the value holds the bytes of regular files whose set equals
     * it.
     */
    private Map<Set<Integer>, ComponentSize> componentSizes = new HashMap<>();
    /**
     * Keyed by remapped path; directories also collect the IDs of all their descendants.
     */
    private Map<String, Set<Integer>> componentsByPath = new HashMap<>();
    // original path -> remapped path, used when walking up to the parent directories
    private Map<String, String> resolvedPaths = new HashMap<>();
    /**
     * Created on first use; if createExtraLauncher returns null, it is asked again on every later
     * call.
     */
    private Launcher2 installation;
    /**
     * Used only to decide whether a ".vmoptions" path belongs to a build-processed entry.
     */
    private Set<String> includedFiles;

    public FileComponentMapper(MediaSetCompiler compiler, Collection<String> resolvedFiles, Map<String, String> pathRemappings) {
        this.projectConfig = compiler.getContext().getProjectConfig();
        this.compiler = compiler;
        this.pathRemappings = pathRemappings;
        this.includedFiles = new HashSet<>(resolvedFiles);
        final Set<Integer> unselectedComponents = new HashSet<>();
        unselectedComponents.add(0);
        this.componentSizes.put(unselectedComponents, new ComponentSize());
    }

    public Set<Set<Integer>> getComponentSets() {
        return componentSizes.keySet();
    }

    /**
     * components must be a key from getComponentSets; any other set makes get return null, and
     * reading size then throws NullPointerException.
     */
    public long getComponentSize(Set<Integer> components) {
        return componentSizes.get(components).size;
    }

    /**
     * Sums every bucket whose set is not fully covered by the installer's IDs. Example: installer
     * IDs {1,2} with buckets {0}, {1} and {1,3}: {1} is skipped, while {0} and {1,3} are counted.
     */
    public long getSizeExcluding(InstallerConfigBase i) {
        long result = 0;
        for (Map.Entry<Set<Integer>, ComponentSize> entry : componentSizes.entrySet()) {
            if (!containsAllComponents(entry.getKey(), i)) {
                result += entry.getValue().size;
            }
        }
        return result;
    }

    /**
     * The path is remapped first, so callers can pass unmapped tree paths. The result is null for
     * a path the walk never saw.
     */
    public Set<Integer> getFileComponents(String path) {
        return componentsByPath.get(remapPath(path));
    }

    /**
     * Paths under ".install4j" and the extra launcher's executable get ID 0 and skip fileset
     * matching. A project with no components puts everything in 0. Otherwise every component whose
     * fileset matches contributes its ID. A warning is logged when nothing matches, but only for a
     * file that is not ignored or for an empty directory; a non-empty directory gets its IDs from
     * its children.
     */
    private Set<Integer> resolveComponents(String filePath, FileTreeNode file) throws IOException, BuildException {
        Set<Integer> componentIDs = new HashSet<>(8);
        String linkTarget = withoutExtension(filePath.replace('\\', '/'), ".i4jlnk");
        if (linkTarget.startsWith(".install4j")) {
            componentIDs.add(0);
        }
        if (installation == null) {
            installation = compiler.createExtraLauncher();
        }
        if (installation != null) {
            String installationName = ExecutableHelper.getExecutablePath(installation, compiler);
            if (installationName != null && !installationName.isEmpty()) {
                // The launcher matches as the bare path, with ".exe", or as anything whose path
                // starts with its ".app" bundle name.
                if (linkTarget.equals(installationName) || linkTarget.equals(installationName + ".exe") || linkTarget.startsWith(installationName + ".app")) {
                    componentIDs.add(0);
                }
            }
        }
        List<Component2> components = projectConfig.getFileSettings().getAllEntries();
        if (components.isEmpty()) {
            componentIDs.add(0);
        } else if (componentIDs.isEmpty()) {
            for (Component2 component : components) {
                // Component IDs must be decimal strings; anything else throws
                // NumberFormatException.
                int id = Integer.parseInt(component.getId());
                Inclusion inclusion = component.getFileset();
                if (matchesComponentPattern(linkTarget, inclusion)) {
                    componentIDs.add(id);
                }
            }
            if (componentIDs.isEmpty() && !IgnoredFiles.isIgnored(linkTarget) && (!file.isDirectory() || file.getChildren().isEmpty())) {
                compiler.getLogger().warning("\"" + compiler.getFileMapper().remapPath(linkTarget) + "\" is not included in any installation component.", "fileNotIncludedInAnyComponent");
            }
        }
        return componentIDs;
    }

    /**
     * E.g. ("lib/a.jar.i4jlnk", ".i4jlnk") gives "lib/a.jar"; other paths stay as they are.
     */
    private static String withoutExtension(String path, String extension) {
        return path.endsWith(extension) ? path.substring(0, path.length() - extension.length()) : path;
    }

    /**
     * Checks each entry of the fileset in turn and returns true on the first match; a fileset
     * marked "all" matches every path.
     */
    private boolean matchesComponentPattern(String creatingPath, Inclusion inclusion) {
        if (inclusion.isAll()) {
            return true;
        } else  {
            for (EntryItem entry : inclusion.getEntries()) {
                String path = entry.resolveLocation(true).replace('\\', '/');
                if (entry.getFileType().isBuildProcessed()) {
                    // A ".vmoptions" file that is part of the build matches an entry when its path
                    // without the extension does. Example: "bin/app.vmoptions" is tested as
                    // "bin/app".
                    if (includedFiles.contains(creatingPath) && creatingPath.endsWith(".vmoptions")) {
                        String vmOptionsRoot = creatingPath.substring(0, creatingPath.length() - ".vmoptions".length());
                        if (matchesFileset(path, vmOptionsRoot, projectConfig.getFileSettings()) ||
                            matchesPath(path, vmOptionsRoot)) {
                            return true;
                        }
                    }
                    // For the remaining checks, the entry's location is replaced by the compiler's
                    // executable file name for it.
                    path = compiler.getExecutableFileName(path);
                }

                if (matchesFileset(path, creatingPath, projectConfig.getFileSettings())) {
                    return true;
                }

                if (matchesPath(path, creatingPath)) {
                    return true;
                }

                // Only DMG compilers also accept the ".app" and ".command" forms of a
                // build-processed location.
                if (compiler instanceof AbstractMacDmgCompiler) {
                    if (entry.getFileType().isBuildProcessed()) {
                        if (matchesPath(path + ".app", creatingPath)) return true;
                        if (matchesPath(path + ".command", creatingPath)) return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * The prefix test is plain string comparison, so "lib" also matches "library/x". Example: with
     * {"a/" -> "b/"}, "a/x.jar" becomes "b/x.jar". Each change is recorded in resolvedPaths so
     * propagateComponents can find ancestors under their remapped keys.
     */
    private String remapPath(String path) {
        for (Map.Entry<String, String> remapEntry : pathRemappings.entrySet()) {
            String oldPrefix = remapEntry.getKey();
            if (path.startsWith(oldPrefix)) {
                String newPrefix = remapEntry.getValue();
                String newPath = newPrefix + path.substring(oldPrefix.length());
                resolvedPaths.put(path, newPath);
                return newPath;
            }
        }
        return path;
    }

    /**
     * A location ".i4j_fileset_<id>" matches only paths below ".i4j_external_<root>" whose root
     * maps to the same fileset id. Example: ".i4j_external_7/lib/a.jar" gives root "7", which is
     * looked up in fileSettings first and in the compiler's file mapper second.
     */
    public boolean matchesFileset(String location, String creatingPath, FileSettings fileSettings) {
        if (!location.startsWith(".i4j_fileset_")) return false;
        String filesetId = location.substring(".i4j_fileset_".length());
        String parentId = "";
        if (creatingPath.startsWith(".i4j_external_")) {
            int endIndex = creatingPath.indexOf('/');
            if (endIndex == -1) endIndex = creatingPath.length();
            String root = creatingPath.substring(".i4j_external_".length(), endIndex);
            parentId = fileSettings.findRootFileset(root);
            if (parentId == null) {
                parentId = compiler.getFileMapper().findRoot(root).getFileset();
            }
        }
        return parentId.equals(filesetId);
    }

    /**
     * Matches the location itself or anything below it, so "lib" matches "lib" and "lib/a.jar" but
     * not "library". A location of "." matches every path that does not start with ".i4j_".
     */
    protected static boolean matchesPath(String location, String path) {
        return location.equals(path) || path.startsWith(location + "/") || location.equals(".") && !path.startsWith(".i4j_");
    }

    /**
     * Depth first. A directory's entry is stored before its children are visited, so
     * propagateComponents always finds each ancestor in componentsByPath. Only regular files add
     * to the size, and an empty ID set gets neither a bucket nor propagation.
     */
    private void collectComponents(FileTreeNode file) throws IOException, BuildException {
        for (FileTreeNode child : file.getChildren()) {
            String path = remapPath(child.getPath());
            final Set<Integer> componentIDs = resolveComponents(path, child);
            componentsByPath.put(path, componentIDs);
            if (!componentIDs.isEmpty()) {
                ComponentSize componentSize = componentSizes.get(componentIDs);
                if (componentSize == null) {
                    componentSize = new ComponentSize();
                    // The bucket key must be a copy: the set stored in componentsByPath keeps
                    // growing as descendants propagate into it, and changing a HashMap key in
                    // place would break the lookup.
                    final Set<Integer> idCopy = new HashSet<>(componentIDs);
                    componentSizes.put(idCopy, componentSize);
                }
                if (!child.isDirectory()) {
                    componentSize.size += child.getSize();
                }

                propagateComponents(child, componentIDs);
            }
            if (child.isDirectory()) {
                collectComponents(child);
            }
        }
    }

    /**
     * Walks the parents up to, but not including, the root, adding the IDs to each one. A parent
     * whose path was remapped is looked up under its new path.
     */
    private void propagateComponents(FileTreeNode file, Set<Integer> componentIDs) {
        FileTreeNode parent = file.getParent2();
        while (parent != null && parent.getParent2() != null) {
            String path = parent.getPath();
            String remappedPath = resolvedPaths.get(path);
            if (remappedPath != null) {
                path = remappedPath;
            }
            Set<Integer> existingIDs = componentsByPath.get(path);
            existingIDs.addAll(componentIDs);
            parent = parent.getParent2();
        }
    }

    /**
     * Starts from the children of the compiler's file store root; the root itself gets no entry.
     */
    public void identifyComponents() throws IOException, BuildException  {
        compiler.getLogger().info("Identifying components");
        collectComponents(compiler.getFileStore());
    }

    /**
     * True when every ID in componentSet is among the installer's IDs, so an empty set always
     * counts as contained.
     */
    public static boolean containsAllComponents(Set<Integer> componentSet, InstallerConfigBase installer) {
        Set<Integer> idSet = new HashSet<>();
        for (String id : installer.getComponentIds()) {
            idSet.add(Integer.parseInt(id));
        }
        for (Integer componentID : componentSet) {
            if (!idSet.contains(componentID)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A mutable holder, so collectComponents can add to a bucket's size without putting the map
     * entry again.
     */
    private static class ComponentSize {
        long size;

        private ComponentSize() {
            size = 0;
        }
    }
}
