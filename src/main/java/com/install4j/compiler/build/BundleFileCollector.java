/*
 * Turns class path entries into class sources by resolving them against the compiler's in-memory
 * file tree rather than against disk paths. The constructor collects the search roots: the file
 * store itself plus each top-level directory whose name starts with ".i4j_". Each visit method
 * resolves its entry under every root in turn and follows symlinks with readSymlinkTarget. Archive
 * entries become JarClassSource objects. Directory entries become one FileClassSource per .class
 * file found. Fail-on-error entries become one JarClassSource per .jar or .zip file directly
 * inside the resolved node. An entry that resolves under several roots adds one source per match.
 */
package com.install4j.compiler.build;

import com.welneria.internal.classpath.ClassPath;
import com.welneria.internal.classpath.FileClassSource;
import com.welneria.internal.classpath.JarClassSource;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.b.b.classpath.ClassPathVisitor;
import com.install4j.b.b.classpath.FailOnErrorEntry;
import com.install4j.compiler.MediaSetCompiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BundleFileCollector extends ClassPathVisitor {
    private MediaSetCompiler compiler;
    /**
     * Search roots in fixed order: the file store first, then the ".i4j_" directories in the order
     * getChildren returns them; filled only by the constructor.
     */
    private List<FileTreeNode> entries = new ArrayList<>();

    public BundleFileCollector(MediaSetCompiler compiler) {
        this.compiler = compiler;
        entries.add(compiler.getFileStore());

        FileTreeNode root = compiler.getFileStore();
        // Only direct children of the file store are checked, so a ".i4j_" directory nested deeper
        // is never a root; matching is case-sensitive on getName2.
        for (FileTreeNode childNode : root.getChildren()) {
            if (childNode.isDirectory()) {
                if (childNode.getName2().startsWith(".i4j_")) {
                    entries.add(childNode);
                }
            }
        }
    }

    @Override
    protected void visitArchive(ClassPathList.Archive archive, ClassPath sink) {
        for (FileTreeNode entry : entries) {
            FileTreeNode treeNode = entry.readSymlinkTarget(archive.resolveWildcard(entry));
            // A null result means the entry did not resolve under this root; a match that is a
            // directory is skipped here because only files can be archives.
            if (treeNode != null && treeNode.isFile()) {
                JarClassSource jarClassSource = new JarClassSource();
                jarClassSource.setSourcePath(getSourcePath(treeNode));
                sink.add(jarClassSource);
            }
        }
    }

    @Override
    protected void visitDirectory(ClassPathList.Directory directory, ClassPath sink) {
        for (FileTreeNode entry : entries) {
            FileTreeNode treeNode = entry.readSymlinkTarget(directory.resolveWildcard(entry));
            // A match that is a plain file is ignored, which is the mirror of visitArchive.
            if (treeNode != null && treeNode.isDirectory()) {
                collectClassFiles(treeNode, sink);
            }
        }
    }

    /**
     * Depth-first walk collecting every ".class" file at any depth; the suffix test is
     * case-sensitive, and the path is the node's own absolute disk path, not the compiled-file
     * mapping used by getSourcePath.
     */
    private void collectClassFiles(FileTreeNode node, ClassPath sink) {
        for (FileTreeNode child : node.getChildren()) {
            if (child.isDirectory()) {
                collectClassFiles(child, sink);
            } else {
                if (child.getFile().getName().endsWith(".class")) {
                    FileClassSource fileClassSource = new FileClassSource();
                    fileClassSource.setPath(child.getFile().getAbsolutePath());
                    sink.add(fileClassSource);
                }
            }
        }
    }


    @Override
    protected void visitFailOnErrorEntry(FailOnErrorEntry entry, ClassPath sink) {
        for (FileTreeNode bundleEntry : entries) {
            FileTreeNode candidate = bundleEntry.readSymlinkTarget(entry.resolveWildcard(bundleEntry));

            // The node is not checked for being a directory; for a file, getChildren is simply
            // iterated as returned.
            if (candidate != null) {
                // Only direct children are scanned, with no recursion into subdirectories.
                for (FileTreeNode child : candidate.getChildren()) {
                    // Lower-casing makes the suffix test case-insensitive, so "LIB.JAR" and
                    // "x.Zip" both match.
                    String nodeName = child.getName2().toLowerCase();
                    if (child.isFile() && (nodeName.endsWith(".jar") || nodeName.endsWith(".zip"))) {
                        JarClassSource jarClassSource = new JarClassSource();
                        jarClassSource.setSourcePath(getSourcePath(child));
                        sink.add(jarClassSource);
                    }
                }
            }
        }
    }

    /**
     * Prefers the compiler's compiled-file mapping for this node and falls back to the node's own
     * file, e.g. a node mapped to /tmp/build/a.jar yields that path instead of the node's original
     * location.
     */
    private String getSourcePath(FileTreeNode node) {
        File sourceFile = compiler.getCompiledFiles().get(node);
        if (sourceFile != null) {
            return sourceFile.getAbsolutePath();
        } else {
            return node.getFile().getAbsolutePath();
        }
    }
}
