/*
 * Estimates ticks per second from the time between onTick calls, smoothed so that a single slow
 * tick moves the value only a tenth of the way.
 */
package com.dorbelia.telemetry;

/**
 * Tracks an estimated server TPS from tick intervals, smoothed with an EMA.
 */
public class TpsMonitor {
    private volatile double tps = 20.0;
    private long lastTickMs = -1;
    private static final double[] WEIGHTS = new double[]{0.9, 0.1};

    public void onTick(long nowMs) {
        if (lastTickMs < 0) {
            lastTickMs = nowMs;
            return;
        }
        long dt = nowMs - lastTickMs;
        lastTickMs = nowMs;
        if (dt <= 0) return;
        if (dt > 5000) dt = 5000;
        double instant = 1000.0 / Math.max(1, dt);
        if (instant > 20.0) instant = 20.0;
        // A 100 ms tick gives an instant rate of 10, so 20 becomes 20 × 0.9 + 10 × 0.1 = 19. Gaps
        // are clamped to 5000 ms, so the instant rate never falls below 0.2.
        tps = tps * WEIGHTS[0] + instant * WEIGHTS[1];
    }

    public double getTps() {
        double t = tps;
        if (t < 0) return 0;
        if (t > 20.0) return 20.0;
        return t;
    }
}
