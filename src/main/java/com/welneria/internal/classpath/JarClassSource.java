/*
 * Class source backed by one jar file, optionally limited to entries under a root prefix that is
 * dropped from reported names. setSourcePath opens a jar that is kept for single lookups
 * (findClass, openResource, module-info) until close. Listing and tree building open their own
 * copy of the file on each call. Both pass entry names through acceptEntry and stripRootPrefix, so
 * they see the same set of entries.
 */
package com.welneria.internal.classpath;

import com.welneria.internal.util.CancelIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.tree.DefaultTreeModel;

public class JarClassSource extends AbstractClassSource {
	private JarFile jarFile;
	private String rootPrefix = "";
	
	public String getRootPrefix() {
		return rootPrefix;
	}
	
	public void setRootPrefix(String rootPrefix) {
		this.rootPrefix = rootPrefix;
	}
	
	@Override
	public void setSourcePath(String sourcePath) {
		super.setSourcePath(sourcePath);
		
		File file = getSourceFile();
		if (file != null) {
			try {
				// Opened without verification. On an IOException jarFile keeps its earlier value,
				// which is null if none was opened; the lookups then return null and the source
				// name is empty.
				jarFile = new JarFile(file, false);
			} catch (IOException e) {
				// don't care
			}
		}
	}
	
	@org.jetbrains.annotations.NotNull
	@Override
	public String getSourceName() {
		if (jarFile == null) return "";
		
		return super.getSourceName();
	}
	
	@Override
	protected InputStream getModuleInfoStream() {
		if (jarFile == null) return null;
	
		ZipEntry ze = jarFile.getEntry("module-info.class");
		if (ze != null) {
			try {
				return jarFile.getInputStream(ze);
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public ClassEntry findClass(String className) {
		File sourcePathFile = getSourceFile();
		if (sourcePathFile == null) return null;
		
		if (jarFile == null) return null;
		// Class names map to entry paths: with rootPrefix lib/ the name a.b.C looks up
		// lib/a/b/C.class. The entry's path is then the jar file path, a '!', and that entry name.
		String path = rootPrefix + className.replace('.', '/') + ".class";
		
		if (jarFile.getJarEntry(path) != null) {
			return new ClassEntry(this, sourcePathFile.getPath()+"!"+path, className);
		} else {
			return null;
		}
	}
	
	@org.jetbrains.annotations.NotNull
	@Override
	public Iterator<ClassEntry> listClasses(boolean classesOnly) {
		File sourcePathFile = getSourceFile();
		if (sourcePathFile == null) return Collections.emptyIterator();
		
		List<ClassEntry> results = new LinkedList<>();
		try {
			JarFile jar = new JarFile(sourcePathFile, false);
			
			Enumeration<JarEntry> e = jar.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				if (acceptEntry(entry, classesOnly)) {
					results.add(new ClassEntry(this, entry.getName(), 
							stripRootPrefix(entry.getName(), classesOnly)));
				}
			}
			
			jar.close();
		} catch (IOException e) {
			// ignore
		}
		return results.iterator();
	}

	@Override
	public InputStream openResource(String resourcePath) throws IOException {
		if (resourcePath == null) return null;
		
		// Everything up to and including the first '!' is dropped, so x.jar!a/B.class opens entry
		// a/B.class; a path without '!' is used as it is.
		int sep = resourcePath.indexOf('!');
		if (sep > -1) {
			resourcePath = resourcePath.substring(sep + 1);
		}
		
		if (jarFile == null) return null;
		
		JarEntry entry = jarFile.getJarEntry(resourcePath);
		if (entry == null) return null;
		
		return jarFile.getInputStream(entry);
	}

	@Override
	public void populateTree(DefaultTreeModel model, boolean packagesOnly, CancelIndicator isc) {
		File sourcePathFile = getSourceFile();
		if (sourcePathFile == null) return;
		
		try {
			// Tree building always accepts only .class entries.
			boolean classesOnly = true;
			JarFile jar = new JarFile(sourcePathFile, false);
			
			Enumeration<JarEntry> e = jar.entries();
			while (e.hasMoreElements()) {
				// Cancellation is checked before each entry, so a cancelled build returns with the
				// nodes added so far.
				if (isc != null && isc.isCanceled()) {
					return;
				}
				
				JarEntry entry = e.nextElement();
				if (acceptEntry(entry, classesOnly)) {
					String name = stripRootPrefix(entry.getName(), classesOnly);
					addPathToTree(name, model, packagesOnly);
				}
			}
			
			jar.close();
		} catch (IOException e) {
			// ignore
		}
	}
	
	private void addPathToTree(String path, DefaultTreeModel model, boolean packagesOnly) {
		path = path.replace('\\', '/');
		// Backslashes are turned into '/' first, so "com\ejt\Foo" and "com/welneria/Foo" give the same
		// nodes.
		String[] bits = path.split("/");
		
		ClassTreeNode node = (ClassTreeNode)model.getRoot();
		// The node returned for each segment becomes the parent passed for the next segment,
		// starting at the model root.
		for (int i = 0; i < bits.length; i++) {
			// Every segment except the last is passed true for the flag; for "com/welneria/Foo" that is
			// "com" and "ejt".
			node = addTreeNode(bits[i], node, i < bits.length - 1, model, packagesOnly);
		}
	}
	
	@Override
	public void close() {
		if (jarFile != null) {
			try {
				jarFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected String stripRootPrefix(String path, boolean classesOnly) {
		// Drops rootPrefix.length() characters from the front of what the base method returns;
		// with an empty prefix the name is unchanged.
		return super.stripRootPrefix(path, classesOnly).substring(rootPrefix.length());
	}
	
	private boolean acceptEntry(JarEntry je, boolean classesOnly) {
		// Accepts files, not directories, under the root prefix; with classesOnly the name must
		// also end in .class, ignoring case, so A.CLASS counts.
		return !je.isDirectory() && je.getName().startsWith(rootPrefix) && 
			(!classesOnly || je.getName().toLowerCase().endsWith(".class"));
	}
}
