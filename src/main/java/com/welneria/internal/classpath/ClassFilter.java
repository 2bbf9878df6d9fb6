package com.welneria.internal.classpath;

import java.io.IOException;

public interface ClassFilter {
	/**
	 * May throw IOException, for example when deciding requires reading the entry.
	 */
	boolean isIncluded(ClassEntry cs) throws IOException;
	
	/**
	 * Indicates whether or not to the filter is to only deal with classes.
	 * 
	 * @return {@code true} if only classes are to be accepted.
	 */
	default boolean isClassesOnly() {
		// By default, non-class entries are never passed on.
		return true;
	}
}
