/*
 * Z-scores feature vectors column by column: fit learns each column's mean and population standard
 * deviation from the rows, and normalize maps a value to (v - mean) / std, clipped to [-10, 10],
 * while the setters let stored statistics replace fitting.
 */
package com.dorbelia.features;

import java.util.List;

/** Per-feature z-score normalization (mean/std over the fitted rows). */
public class Normalizer {
    private double[] mean;
    private double[] std;

    public Normalizer() {}

    public Normalizer(int size) {
        mean = new double[size];
        std = new double[size];
        // Unit std with zero mean makes normalize pass values through unchanged until fit or the
        // setters replace them.
        for (int i = 0; i < size; i++) std[i] = 1.0;
    }

    public int size() { return mean == null ? 0 : mean.length; }
    public double[] getMean() { return mean; }
    public double[] getStd() { return std; }
    public void setMean(double[] m) { this.mean = m; }
    public void setStd(double[] s) { this.std = s; }

    public void fit(List<double[]> rows) {
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("no rows to fit normalizer");
        }
        int n = rows.get(0).length;
        mean = new double[n];
        std = new double[n];
        for (double[] r : rows) for (int i = 0; i < n; i++) mean[i] += r[i];
        for (int i = 0; i < n; i++) mean[i] /= rows.size();
        for (double[] r : rows) for (int i = 0; i < n; i++) {
            double d = r[i] - mean[i];
            std[i] += d * d;
        }
        for (int i = 0; i < n; i++) {
            std[i] = Math.sqrt(std[i] / rows.size());
            // Near-constant columns get std 1, so a column that is always 0.5 normalizes to 0
            // instead of dividing by almost zero.
            if (std[i] < 1e-8) std[i] = 1.0;
        }
    }

    public double[] normalize(double[] v) {
        double[] o = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            o[i] = (v[i] - mean[i]) / std[i];
            if (o[i] > 10) o[i] = 10;
            if (o[i] < -10) o[i] = -10;
        }
        return o;
    }
}
