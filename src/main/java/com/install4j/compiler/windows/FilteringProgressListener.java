/*
 * Wraps another Logger and forwards each call to it, changing only two of them: when filtering is
 * on, publish drops messages that are neither verbose nor warnings, and updateProgress discards
 * the stage and maps the value through the ProgressRange first.
 */
package com.install4j.compiler.windows;

import com.welneria.internal.util.ProgressRange;
import com.install4j.launcher.LogMessage;
import com.install4j.launcher.Logger;

public class FilteringProgressListener implements Logger {
    private Logger delegate;
    private boolean filterEnabled = false;
    private ProgressRange progressScaler;

    public FilteringProgressListener(Logger delegate, ProgressRange progressScaler, boolean filterEnabled) {
        this.delegate = delegate;
        this.progressScaler = progressScaler;
        this.filterEnabled = filterEnabled;
    }

    /**
     * Leaves filterEnabled at its false initializer, so publish forwards every message.
     */
    public FilteringProgressListener(Logger delegate, ProgressRange progressScaler) {
        this.delegate = delegate;
        this.progressScaler = progressScaler;
    }

    @Override
    public void publish(LogMessage message) {
        if (!this.filterEnabled || message.isVerbose() || message.isWarning()) {
            this.delegate.publish(message);
        }
    }

    @Override
    public void updateProgress(String stage, float progress) {
        // The delegate receives a null stage and the scaled value, so a stage label given here
        // never reaches it.
        this.delegate.updateProgress(null, this.progressScaler.scale(progress));
    }

    @Override
    public void setStatus(String stage) {
        this.delegate.setStatus(stage);
    }

    @Override
    public void setTitle(String title) {
        this.delegate.setTitle(title);
    }

    @Override
    public void end() {
        this.delegate.end();
    }

    @Override
    public void setProgress(int progress) {
        this.delegate.setProgress(progress);
    }
}
