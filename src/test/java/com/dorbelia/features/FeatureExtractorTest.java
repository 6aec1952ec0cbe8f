/*
 * Checks FeatureExtractor's output layout: per-frame blocks of PER_FRAME slots for each of the
 * window's frames, then aggregate slots from AGG on, scaled and clamped into fixed ranges.
 */
package com.dorbelia.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorbelia.data.CombatFrame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeatureExtractorTest {
    /**
     * The index where the aggregate slots begin, right after every per-frame block.
     */
    static final int AGG = FeatureExtractor.WINDOW_SIZE * FeatureExtractor.PER_FRAME;

    static List<CombatFrame> window() {
        List<CombatFrame> w = new ArrayList<CombatFrame>();
        for (int i = 0; i < FeatureExtractor.WINDOW_SIZE; i++) w.add(new CombatFrame());
        return w;
    }

    @Test
    void rejectsWrongWindowAndReadsNoTargetAsFarthestAndWidest() {
        // A window of 20 frames is rejected.
        assertThrows(IllegalArgumentException.class, () -> FeatureExtractor.extract(window().subList(0, 20)));
        double[] v = FeatureExtractor.extract(window());
        assertEquals(354, v.length);
        // A default frame has distance and angle -1, meaning no target, and these read as the
        // maximum, 1.0.
        assertEquals(1.0, v[4]);
        assertEquals(1.0, v[5]);
        assertEquals(1.0, v[AGG + 5]);
        assertEquals(1.0, v[AGG + 7]);
        assertEquals(1.0, v[AGG + 8]);
        assertEquals(0.5, v[AGG + 10]);
        assertEquals(1.0, v[AGG + 12]);
        assertEquals(0.0, v[AGG + 15]);
        assertEquals(0.0, v[AGG + 17]);
    }

    @Test
    void scalesClampsAndAggregatesInTheDocumentedSlots() {
        List<CombatFrame> w = window();
        w.get(0).angleToTarget = 30f;
        w.get(3).angleToTarget = 60f;
        w.get(1).deltaYaw = 360f;
        w.get(2).distToTarget = 25;
        CombatFrame c = w.get(10);
        c.isAttack = true;
        c.attackIntervalMs = 500;
        w.get(12).isAttack = true;
        w.get(12).attackIntervalMs = 100;
        w.get(15).targetSwitch = true;
        c.ticksSinceKnockback = 0;
        c.ping = 250;
        c.tps = 15;
        double[] v = FeatureExtractor.extract(w);
        int f3 = 3 * FeatureExtractor.PER_FRAME;
        assertEquals(30 / 180.0, v[f3 + 6], 1e-6);
        // A deltaYaw of 360 and a distance of 25 both clamp to 1.0.
        assertEquals(1.0, v[FeatureExtractor.PER_FRAME]);
        assertEquals(1.0, v[2 * FeatureExtractor.PER_FRAME + 4]);
        // Only frames 0 and 3 have a target, and the expected 45/180 matches the mean of their
        // angles, 30 and 60.
        assertEquals(45 / 180.0, v[AGG + 5], 1e-6);
        assertEquals(30 / 180.0, v[AGG + 7], 1e-6);
        assertEquals(0.25, v[AGG + 8], 1e-9);
        assertEquals(1.0, v[AGG + 9]);
        assertEquals(1 / 3.0, v[AGG + 10], 1e-9);
        assertEquals(0.2, v[AGG + 11], 1e-9);
        assertEquals(5 / 21.0, v[AGG + 12], 1e-9);
        assertEquals(0.25, v[AGG + 14], 1e-9);
        // A TPS of 15 gives 0.25 where 20 gives 0.0, which matches (20 - 15) / 20.
        assertEquals(0.25, v[AGG + 15], 1e-9);
        assertEquals(1.0, v[AGG + 17]);
    }
}
