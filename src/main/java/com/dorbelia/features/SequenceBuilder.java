package com.dorbelia.features;

import com.dorbelia.data.CombatFrame;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Helpers for assembling attack-centered 21-frame windows: window
 * config validation and frame list copies.
 */
public final class SequenceBuilder {

    private SequenceBuilder() {
    }

    /** Clamp window config values to 1..20. */
    public static int windowBefore(int configured) {
        return Math.max(1, Math.min(20, configured));
    }

    public static int windowAfter(int configured) {
        return Math.max(1, Math.min(20, configured));
    }

    /** Copies of the last n frames of the buffer, oldest first. */
    public static List<CombatFrame> copyLast(Deque<CombatFrame> buffer, int n) {
        List<CombatFrame> out = new ArrayList<CombatFrame>();
        if (buffer == null || buffer.isEmpty() || n <= 0) return out;
        // When n is larger than the buffer, skip is 0 and every frame is copied; n <= 0 or an
        // empty buffer gives an empty list.
        int skip = Math.max(0, buffer.size() - n);
        int i = 0;
        for (CombatFrame f : buffer) {
            if (i++ < skip) continue;
            // Frames are copied so that later changes to buffered frames do not alter a window
            // already taken.
            out.add(f.copy());
        }
        return out;
    }

    /**
     * Assemble window = before + copy of center + after. The size is not checked here.
     */
    public static List<CombatFrame> assemble(List<CombatFrame> before, CombatFrame center,
                                             List<CombatFrame> after) {
        // For extract to accept the result, before.size() + after.size() must be 20; isValidWindow
        // checks that.
        List<CombatFrame> w = new ArrayList<CombatFrame>(FeatureExtractor.WINDOW_SIZE);
        if (before != null) w.addAll(before);
        // The center frame is required and must be non-null; before and after may be null.
        w.add(center.copy());
        if (after != null) w.addAll(after);
        return w;
    }

    public static boolean isValidWindow(List<CombatFrame> w) {
        return w != null && w.size() == FeatureExtractor.WINDOW_SIZE;
    }
}
