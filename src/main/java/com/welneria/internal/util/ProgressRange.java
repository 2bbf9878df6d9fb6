/*
 * Each range stores absolute bounds: the constructor maps start and end through the parent's scale
 * once, so scale never needs the parent again and any depth of nesting costs one multiply per
 * call.
 */
package com.welneria.internal.util;

import org.jetbrains.annotations.Nullable;

/**
 * A part [start, end] of a parent range (or of 0..1 without a parent), so that nested steps can
 * report their own progress from 0 to 1.
 */
public class ProgressRange {
    private final float start;
    private final float end;

    public ProgressRange(float start, float end) {
        this(start, end, null);
    }

    public ProgressRange(float start, float end, @Nullable ProgressRange parent) {
        // Example: start 0.2 and end 0.4 in a parent of [0.5, 1] become 0.6 and 0.7.
        this.start = parent == null ? start : parent.scale(start);
        this.end = parent == null ? end : parent.scale(end);
    }

    /**
     * The overall progress for a fraction of this range, e.g. 0.5 of [0.2, 0.4] in [0.5, 1] gives 0.65.
     */
    public float scale(float fraction) {
        // Fractions are not clamped, so values below 0 or above 1 land outside the range.
        return start + fraction * (end - start);
    }

    /**
     * Takes the progress of this range's step, a fraction, and returns the overall progress.
     */
    public float updateProgress(float fraction) {
        return scale(fraction);
    }

    public float getAbsolute(float fraction) {
        return scale(fraction);
    }

    public float toAbsolute(float fraction) {
        return scale(fraction);
    }
}
