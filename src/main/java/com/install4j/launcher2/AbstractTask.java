/*
 * Base for cancellable build tasks that own a temporary directory. cancel sets a flag that running
 * work polls through checkCancelled or isCanceled, and it runs the registered CancelCallbacks
 * before forgetting them. createTempDir must run before deleteTempDir, which reads the tempDir
 * field it sets. resolveFile delegates to LauncherFiles with the project passed to the
 * constructor.
 */
package com.install4j.launcher2;

import com.install4j.archive.ArchiveCallbacks;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.launcher.Logger;
import com.install4j.dsl.annotations.ProjectFile;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public abstract class AbstractTask implements ArchiveCallbacks.Monitor {
    protected Logger logger;
    protected File tempDir;
    protected AbstractLauncher context;
    private boolean cancelled = false;
    private HashSet<CancelCallback> cancelCallbacks = new HashSet<CancelCallback>();
    private ProjectFile project;

    public AbstractTask(Logger logger, AbstractLauncher context, ProjectFile project) {
        this.logger = logger;
        this.context = context;
        this.project = project;
    }

    public Logger getLogger() {
        return logger;
    }

    public void addCancelCallback(CancelCallback cancelCallback) {
        cancelCallbacks.add(cancelCallback);
    }

    public void removeCancelCallback(CancelCallback cancelCallback) {
        cancelCallbacks.remove(cancelCallback);
    }

    /**
     * Synchronized against other cancel calls. Clearing the set afterwards means each registered
     * callback runs once; one added later waits for the next cancel.
     */
    public synchronized void cancel() {
        this.cancelled = true;
        for (CancelCallback cancelCallback : cancelCallbacks) {
            cancelCallback.onCancel();
        }
        cancelCallbacks.clear();
    }

    @Override
    public boolean isCanceled() {
        return cancelled;
    }

    public File resolveFile(String path) {
        return LauncherFiles.resolveFile(path, project);
    }

    /**
     * Only clears the flag; the callbacks were already removed by cancel.
     */
    public void resetCancelled() throws BuildException, InterruptedException {
        cancelled = false;
    }

    protected abstract String getTempFilePrefix();

    protected void createTempDir() throws BuildException {
        File tempFile;
        try {
            // The temporary file only reserves a unique name. The directory is created next to it
            // with "_dir" appended, and the file is then deleted; for a file named xNNN the
            // directory is xNNN_dir.
            tempFile = File.createTempFile(getTempFilePrefix(), "");
        } catch (IOException e) {
            throw new BuildException("Cannot create temporary file");
        }
        tempDir = new File(tempFile.getParentFile(), tempFile.getName() + "_dir");
        if (!tempDir.exists()) {
            logger.verbose("Creating directory for temporary files");
            if (!tempDir.mkdir()) {
                throw new BuildException("Cannot create temporary directory " + tempDir);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        tempFile.delete();
    }

    protected void deleteTempDir() {
        // When the launcher is set to preserve temporary files, the directory is left untouched.
        if (AbstractLauncher.getInstance().isPreserve()) {
            return;
        }

        logger.info("Deleting temporary directory");
        File[] files = tempDir.listFiles();
        if (files != null) {
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            // If the directory cannot be removed now, its deletion is requested at JVM exit. When
            // listFiles returns null because the directory is missing, nothing is done.
            if (tempDir.exists()) {
                if (!tempDir.delete()) {
                    tempDir.deleteOnExit();
                }
            }
        }
    }

    public void checkCancelled() throws InterruptedException {
        // Cancellation is reported as InterruptedException, which callers must handle or
        // propagate.
        if (cancelled) {
            throw new InterruptedException();
        }
    }

    public static interface CancelCallback {
        public void onCancel();
    }
}
