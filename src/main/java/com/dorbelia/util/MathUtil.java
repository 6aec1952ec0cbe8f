package com.dorbelia.util;

/** Small numeric helpers for telemetry and features. */
public final class MathUtil {

    private MathUtil() {
    }

    /** to - from, wrapped into [-180, 180] degrees. */
    public static float angleDiff(float from, float to) {
        float d = (to - from) % 360f;
        if (d > 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /** The angle between two vectors in degrees, 0..180; 0 when either has no length. */
    public static float angleBetween(double ax, double ay, double az, double bx, double by, double bz) {
        double la = Math.sqrt(ax * ax + ay * ay + az * az);
        double lb = Math.sqrt(bx * bx + by * by + bz * bz);
        if (la < 1e-9 || lb < 1e-9) return 0f;
        double cos = clamp((ax * bx + ay * by + az * bz) / (la * lb), -1, 1);
        return (float) Math.toDegrees(Math.acos(cos));
    }

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static double mean(double[] v) {
        if (v.length == 0) return 0;
        double sum = 0;
        for (double x : v) sum += x;
        return sum / v.length;
    }

    /** Population standard deviation around the given mean. */
    public static double std(double[] v, double mean) {
        if (v.length == 0) return 0;
        double sum = 0;
        for (double x : v) sum += (x - mean) * (x - mean);
        return Math.sqrt(sum / v.length);
    }
}
