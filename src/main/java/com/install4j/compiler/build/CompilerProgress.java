/*
 * Sums progress from several sub-monitors into one float and passes it, along with log messages,
 * to a single parent Logger. createMonitor hands out ThrottledProgressMonitor instances, each
 * covering a slice given by a start and end value. Each monitor adds its own forward progress to
 * the shared total in steps above a small threshold, and reports that total to the parent. Each
 * monitor also prefixes its messages with its current title, and can hold messages in a buffer
 * until buffering is switched off. Calling setActive(false) on the owner stops any monitor from
 * starting a new buffer.
 */
package com.install4j.compiler.build;

import com.welneria.internal.util.ProgressRange;
import com.install4j.launcher.LogMessage;
import com.install4j.launcher.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CompilerProgress {
    /**
     * Total of the increments reported by every monitor created here; only addProgress changes it.
     */
    private float progress;
    private final Logger monitor;
    private final boolean verbose;
    /**
     * Volatile because monitors read it in setBuffering, possibly on other threads; once it is
     * false, no monitor can start buffering.
     */
    private volatile boolean active = true;

    public CompilerProgress(Logger monitor, boolean verbose) {
        this.monitor = monitor;
        this.verbose = verbose;
    }

    public Logger createMonitor(float relativeStart, float relativeEnd) {
        return new ThrottledProgressMonitor(relativeStart, relativeEnd);
    }

    private float getProgress() {
        return progress;
    }

    /**
     * Synchronized so that increments from monitors sharing this object are not lost.
     */
    private synchronized void addProgress(float delta) {
        progress += delta;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public class ThrottledProgressMonitor extends ProgressRange implements Logger {
        private final Stack<String> messagePrefixes = new Stack<>();

        /**
         * Null means messages go straight to the parent logger; a list means they are held until
         * setBuffering(false).
         */
        private List<LogMessage> bufferedMessages;
        private float lastProgress;

        public ThrottledProgressMonitor(float relativeStart, float relativeEnd) {
            super(relativeStart, relativeEnd);
            // Deltas are measured from the start of this monitor's slice, so the first report
            // counts everything done since relativeStart.
            lastProgress = relativeStart;
            // Base prefix, so peek always has an entry. Every end must pair with an earlier
            // setTitle or setStatus; otherwise the base is popped and the next publish throws
            // EmptyStackException.
            messagePrefixes.push("");
        }

        @Override
        public float updateProgress(float progress) {
            progress = super.updateProgress(progress);

            final float eps = 0.005f;
            // Only steps larger than eps are added, and lastProgress moves only then, so small
            // steps accumulate. From 0.100, a report of 0.103 adds nothing; a later 0.106 adds
            // 0.006. A lower value never subtracts.
            if (progress - lastProgress > eps) {
                addProgress(progress - lastProgress);
                lastProgress = progress;
            }
            return getProgress();
        }

        @Override
        public synchronized void publish(LogMessage logMessage) {
            LogMessage prefixedMessage = logMessage.withPrefix(messagePrefixes.peek());
            if (bufferedMessages == null) {
                monitor.publish(prefixedMessage);
            } else {
                // While buffering, verbose messages are dropped unless the owner is verbose; when
                // not buffering, every message is forwarded.
                if (!logMessage.isVerbose() || verbose) {
                    bufferedMessages.add(prefixedMessage);
                }
            }
        }

        @Override
        public void updateProgress(String status, float progress) {
            // Passes the shared total of all monitors to the parent, not this monitor's own value.
            monitor.updateProgress(status, updateProgress(progress));
        }

        @Override
        public void setTitle(String title) {
            messagePrefixes.push(title);
        }

        @Override
        public void setStatus(String status) {
            // Pushes the current prefix plus the status, so a later end returns to the previous
            // prefix.
            setTitle(messagePrefixes.peek() + status);
        }

        @Override
        public void end() {
            messagePrefixes.pop();
        }

        @Override
        public void setProgress(int i) {
            monitor.setProgress(i);
        }

        /**
         * Returns whether buffering is now on. Turning it on keeps any existing buffer. Turning it
         * off writes a blank line, then the held messages in order, drops the buffer and returns
         * false.
         */
        public synchronized boolean setBuffering(boolean b) {
            if (b) {
                if (!active) return false;
                if (bufferedMessages == null) {
                    bufferedMessages = new ArrayList<>();
                }
                return true;
            } else {
                if (bufferedMessages != null && !bufferedMessages.isEmpty()) {
                    monitor.info("");
                    for (LogMessage logMessage : bufferedMessages) {
                        monitor.publish(logMessage);
                    }
                }
                bufferedMessages = null;
                return false;
            }
        }
    }
}
