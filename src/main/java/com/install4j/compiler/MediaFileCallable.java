package com.install4j.compiler;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The deferred part of a media file build; returns the finished media file.
 */
public interface MediaFileCallable extends Callable<File> {
}
