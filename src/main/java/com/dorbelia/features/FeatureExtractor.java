package com.dorbelia.features;

import com.dorbelia.data.CombatFrame;
import com.dorbelia.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the 354-feature vector from a 21-frame window.
 *
 * Layout: 21 frames x 16 per-frame features = 336, followed by 18
 * aggregated features (indices 336..353). Yaw/pitch deltas are normalized
 * by 180/90, rotation velocities by 720, angles by 180, distances and
 * speeds by 10, and all scalars are clamped to [-1,1] or [0,1].
 *
 * Per-frame feature order:
 * 0 dYaw/180
 * 1 dPitch/90
 * 2 yawVel/720
 * 3 pitchVel/720
 * 4 distToTarget/10 (clamped [0,1], negative -> 1)
 * 5 angleToTarget/180 (clamped, negative -> 1)
 * 6 deltaAngle/180 (vs last known angle in the window)
 * 7 attackerSpeed/10
 * 8 targetSpeed/10
 * 9 relSpeed/10
 * 10 sprint flag
 * 11 sneak flag
 * 12 onGround flag
 * 13 jumping flag
 * 14 velMag/10
 * 15 moveVsLook/180
 *
 * Aggregated order (18):
 * 0 mean |dYaw|/180
 * 1 std |dYaw|/180
 * 2 max |dYaw|/180
 * 3 mean |dPitch|/90
 * 4 max |dPitch|/90
 * 5 mean angleToTarget/180
 * 6 std angleToTarget/180
 * 7 min angle to target/180 in window
 * 8 attack interval of center frame / (2000ms) [1.0 if none]
 * 9 attacks in window / 2 clamped
 * 10 click irregularity clamp(std/mean, 0, 2) / 2 [0.5 if fewer than 2 intervals]
 * 11 number of target switches in window /5 clamped
 * 12 (20 - index of last switch) / 21 [1.0 if no switch in window]
 * 13 mean relSpeed/10
 * 14 ping/1000 clamped
 * 15 tpsDeficit = (20-tps)/20 clamped
 * 16 nearbyCount/10 clamped
 * 17 recency of knockback = 1 - min(ticksSinceKnockback/20, 1)
 */
public final class FeatureExtractor {

    public static final int WINDOW_SIZE = 21;
    public static final int PER_FRAME = 16;
    public static final int AGG = 18;
    public static final int FEATURE_SIZE = WINDOW_SIZE * PER_FRAME + AGG; // 354

    private FeatureExtractor() {
    }

    /**
     * Throws unless the window has exactly 21 frames; the output always has 354 entries, filled in
     * the fixed order listed above.
     */
    public static double[] extract(List<CombatFrame> window) {
        if (window == null || window.size() != WINDOW_SIZE) {
            throw new IllegalArgumentException("window must have " + WINDOW_SIZE + " frames");
        }
        double[] out = new double[FEATURE_SIZE];
        int p = 0;
        // per-frame
        float prevAngle = window.get(0).angleToTarget;
        for (int i = 0; i < WINDOW_SIZE; i++) {
            CombatFrame f = window.get(i);
            float delta = 0f;
            // A negative angle means no target in that frame; such frames give delta 0 and are
            // skipped when tracking the previous angle, so delta is measured against the last
            // frame that had a target.
            if (i != 0 && !(f.angleToTarget < 0f) && !(prevAngle < 0f)) {
                delta = f.angleToTarget - prevAngle;
            }
            // prevAngle only advances on frames with a target, so a gap of no-target frames does
            // not reset the comparison base.
            if (f.angleToTarget >= 0f) prevAngle = f.angleToTarget;

            // A negative distance or angle (no target) maps to 1.0, the same as the farthest or
            // widest value, so "no target" reads as maximally off-target.
            double distNorm = f.distToTarget < 0 ? 1.0 : MathUtil.clamp(f.distToTarget / 10.0, 0, 1);
            double angNorm = f.angleToTarget < 0 ? 1.0 : MathUtil.clamp(f.angleToTarget / 180.0, 0, 1);

            out[p++] = MathUtil.clamp(f.deltaYaw / 180.0f, -1, 1);
            out[p++] = MathUtil.clamp(f.deltaPitch / 90.0f, -1, 1);
            out[p++] = MathUtil.clamp(f.yawVel / 720.0f, -1, 1);
            out[p++] = MathUtil.clamp(f.pitchVel / 720.0f, -1, 1);
            out[p++] = distNorm;
            out[p++] = angNorm;
            out[p++] = MathUtil.clamp(delta / 180.0f, -1, 1);
            out[p++] = MathUtil.clamp(f.attackerSpeed / 10.0, 0, 1);
            out[p++] = MathUtil.clamp(f.targetSpeed / 10.0, 0, 1);
            out[p++] = MathUtil.clamp(f.relSpeed / 10.0, 0, 1);
            out[p++] = f.sprint ? 1 : 0;
            out[p++] = f.sneak ? 1 : 0;
            out[p++] = f.onGround ? 1 : 0;
            out[p++] = f.jumping ? 1 : 0;
            out[p++] = MathUtil.clamp(f.velMag / 10.0, 0, 1);
            out[p++] = MathUtil.clamp(f.moveVsLook / 180.0f, 0, 1);
        }

        // aggregates
        double[] absYaw = new double[WINDOW_SIZE];
        double[] absPitch = new double[WINDOW_SIZE];
        double[] angles = new double[WINDOW_SIZE];
        int anglesCount = 0;
        // Only frames with a target feed minAngle and angles; if none have one, the defaults below
        // (mean 1, std 0, min 1) stand in.
        double minAngle = Double.MAX_VALUE;
        int switchCount = 0;
        int lastSwitchIdx = -1;
        int attackCount = 0;
        List<Double> intervals = new ArrayList<Double>();
        double relSpeedSum = 0;
        for (int i = 0; i < WINDOW_SIZE; i++) {
            CombatFrame f = window.get(i);
            absYaw[i] = Math.abs(f.deltaYaw) / 180.0;
            absPitch[i] = Math.abs(f.deltaPitch) / 90.0;
            if (f.angleToTarget >= 0f) {
                angles[anglesCount++] = f.angleToTarget / 180.0;
                if (f.angleToTarget < minAngle) minAngle = f.angleToTarget;
            }
            if (f.targetSwitch) {
                switchCount++;
                lastSwitchIdx = i;
            }
            if (f.isAttack) {
                attackCount++;
                // Only attacks with a non-negative interval count as intervals, so attackCount can
                // exceed intervals.size().
                if (f.attackIntervalMs >= 0) {
                    intervals.add((double) f.attackIntervalMs);
                }
            }
            // Each frame's relSpeed is capped at 1.0 after scaling before summing, so one fast
            // frame cannot push the mean past its share.
            relSpeedSum += Math.min(f.relSpeed / 10.0, 1.0);
        }
        double meanYaw = MathUtil.mean(absYaw);
        double stdYaw = MathUtil.std(absYaw, meanYaw);
        double maxYaw = 0;
        for (double v : absYaw) if (v > maxYaw) maxYaw = v;
        double meanPitch = MathUtil.mean(absPitch);
        double maxPitch = 0;
        for (double v : absPitch) if (v > maxPitch) maxPitch = v;
        double meanAngle = 1.0, stdAngle = 0.0, minAngleN = 1.0;
        if (anglesCount > 0) {
            double[] ang = new double[anglesCount];
            System.arraycopy(angles, 0, ang, 0, anglesCount);
            meanAngle = MathUtil.mean(ang);
            stdAngle = MathUtil.std(ang, meanAngle);
            minAngleN = minAngle / 180.0;
        }

        CombatFrame center = window.get(WINDOW_SIZE / 2);
        // The interval is scaled so 2000 ms maps to 1.0; e.g. 500 ms gives 0.25. A negative
        // interval (none) gives 1.0.
        double centerIntervalN = center.attackIntervalMs < 0 ? 1.0 : MathUtil.clamp(center.attackIntervalMs / 1000.0 / 2.0, 0, 1);
        // Two or more attacks in the window saturate this at 1.0.
        double cps = MathUtil.clamp(attackCount / 2.0, 0, 1);
        double regularity = 0.5;
        if (intervals.size() >= 2) {
            double[] iv = new double[intervals.size()];
            for (int i = 0; i < iv.length; i++) iv[i] = intervals.get(i);
            double m = MathUtil.mean(iv);
            double s = MathUtil.std(iv, m);
            // With a near-zero mean interval the ratio is skipped and regularity stays 0.5.
            // Example: intervals 100 and 300 give mean 200, std 100, ratio 0.5, feature 0.25.
            if (m > 1e-9) {
                regularity = MathUtil.clamp(s / m, 0, 2) / 2.0;
            }
        }
        double switchNorm = MathUtil.clamp(switchCount / 5.0, 0, 1);
        // frames from the last switch to the window end, as a fraction of the window
        double recencyAfterSwitch = lastSwitchIdx < 0 ? 1.0 : MathUtil.clamp((WINDOW_SIZE - 1 - lastSwitchIdx) / (double) WINDOW_SIZE, 0, 1);
        double meanRel = relSpeedSum / WINDOW_SIZE;
        // Ping, TPS, nearby count and knockback come from the center frame only, not from the
        // whole window.
        double pingN = MathUtil.clamp(center.ping / 1000.0, 0, 1);
        double tpsDef = MathUtil.clamp((20.0 - center.tps) / 20.0, 0, 1);
        double nearbyN = MathUtil.clamp(center.nearbyCount / 10.0, 0, 1);
        // Knockback in the same tick gives 1.0; 20 or more ticks since gives 0.
        double kbRecency = 1.0 - MathUtil.clamp(center.ticksSinceKnockback / 20.0, 0, 1);

        out[p++] = MathUtil.clamp(meanYaw, 0, 1);
        out[p++] = MathUtil.clamp(stdYaw, 0, 1);
        out[p++] = MathUtil.clamp(maxYaw, 0, 1);
        out[p++] = MathUtil.clamp(meanPitch, 0, 1);
        out[p++] = MathUtil.clamp(maxPitch, 0, 1);
        out[p++] = MathUtil.clamp(meanAngle, 0, 1);
        out[p++] = MathUtil.clamp(stdAngle, 0, 1);
        out[p++] = MathUtil.clamp(minAngleN, 0, 1);
        out[p++] = centerIntervalN;
        out[p++] = cps;
        out[p++] = regularity;
        out[p++] = switchNorm;
        out[p++] = recencyAfterSwitch;
        out[p++] = MathUtil.clamp(meanRel, 0, 1);
        out[p++] = pingN;
        out[p++] = tpsDef;
        out[p++] = nearbyN;
        out[p++] = kbRecency;

        return out;
    }

    /** Short human summary of a feature vector. */
    public static String summarize(double[] v) {
        // show key aggregates
        int idx = WINDOW_SIZE * PER_FRAME;
        double maxYawFull = 0;
        for (int i = 0; i < WINDOW_SIZE; i++) {
            // Index i * PER_FRAME is feature 0 (dYaw/180) of frame i; multiplying back by 180
            // shows degrees, capped at 180 by the earlier clamp.
            double a = Math.abs(v[i * PER_FRAME]);
            if (a > maxYawFull) maxYawFull = a;
        }
        // Feature 9 is attacks in the 21-tick (about one second) window / 2, so times 2 gives cps.
        return String.format("max|dYaw|=%.2f meanAngle=%.2f cps~%.1f ping=%dms",
                maxYawFull * 180,
                v[idx + 5] * 180,
                v[idx + 9] * 2,
                (int) (v[idx + 14] * 1000));
    }
}
