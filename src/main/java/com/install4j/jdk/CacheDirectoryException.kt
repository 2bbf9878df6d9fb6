/*
 * Signals a build failure that concerns a cache directory, and keeps that directory.
 */
package com.install4j.jdk

import com.install4j.launcher2.BuildException
import java.io.File

class CacheDirectoryException(message: String, val cacheDirectory: File) : BuildException(message)
