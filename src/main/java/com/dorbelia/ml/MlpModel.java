/*
 * Runs a fully connected network whose hidden layers use ReLU and whose output layer uses a
 * sigmoid, and reads the first output unit as the score. Weights must come from initHe or from
 * setWeights and setBiases before predict or forwardCache runs. Both walk the same layer loop, but
 * forwardCache keeps every activation and pre-activation sum, while predict keeps only the current
 * layer and clamps its result.
 */
package com.dorbelia.ml;

import com.dorbelia.features.FeatureExtractor;

import java.util.Random;

public class MlpModel implements CheatModel {
    private String modelId = "killaura";
    /**
     * Layer widths from input to output; weight layer l maps layers[l] inputs to layers[l+1]
     * outputs, so the default gives three weight layers.
     */
    private int[] layers = new int[]{FeatureExtractor.FEATURE_SIZE, 64, 32, 1};

    private double[][][] weights;
    private double[][] biases;

    public MlpModel() {

    }

    public MlpModel(String id, int[] layers) {
        this.modelId = id;
        // The array is cloned, so later edits to the caller's array do not change this model's
        // shape.
        this.layers = layers.clone();
    }

    @Override
    public String id() {
        return modelId;
    }

    @Override
    public int featureSize() {
        return layers[0];
    }

    public int[] getLayers() {
        return layers.clone();
    }

    public double[][][] getWeights() {
        return weights;
    }

    public double[][] getBiases() {
        return biases;
    }

    public void setModelId(String id) {
        this.modelId = id;
    }

    public void setLayers(int[] layers) {
        this.layers = layers.clone();
    }

    public void setWeights(double[][][] w) {
        this.weights = w;
    }

    public void setBiases(double[][] b) {
        this.biases = b;
    }

    /**
     * Draws each weight from a seeded Gaussian scaled by sqrt(2/in) for ReLU layers and sqrt(1/in)
     * for the output layer, with zero biases; with the default widths the 64-to-32 layer uses
     * sqrt(2/64)≈0.177 and the 32-to-1 layer sqrt(1/32)≈0.177, and the same seed reproduces the
     * same weights.
     */
    public void initHe(long seed) {
        Random rnd = new Random(seed);
        int L = layers.length - 1;
        weights = new double[L][][];
        biases = new double[L][];
        for (int l = 0; l < L; l++) {
            int in = layers[l];
            int out = layers[l + 1];
            // Rows are output units and columns are inputs, so weights[l][i][j] links input j to
            // unit i.
            weights[l] = new double[out][in];
            biases[l] = new double[out];
            boolean output = (l == L - 1);
            double scale = output ? Math.sqrt(1.0 / in) : Math.sqrt(2.0 / in);
            for (int i = 0; i < out; i++) {
                for (int j = 0; j < in; j++) weights[l][i][j] = rnd.nextGaussian() * scale;
                biases[l][i] = 0;
            }
        }
    }

    public static class Cache {

        // activations per layer, a[0] is the input
        public double[][] a;

        // pre-activation sums per weight layer
        public double[][] z;
    }

    public Cache forwardCache(double[] x) {
        int L = layers.length - 1;
        Cache c = new Cache();
        c.a = new double[layers.length][];
        c.z = new double[L][];
        // The input is copied, so the cache does not change if the caller reuses x.
        c.a[0] = x.clone();
        for (int l = 0; l < L; l++) {
            int out = layers[l + 1];
            double[] z = new double[out];
            double[] a = new double[out];
            boolean output = (l == L - 1);
            for (int i = 0; i < out; i++) {
                double s = biases[l][i];
                double[] w = weights[l][i];
                double[] prev = c.a[l];
                for (int j = 0; j < prev.length; j++) s += w[j] * prev[j];
                z[i] = s;
                a[i] = output ? sigmoid(s) : (s > 0.0 ? s : 0.0);
            }
            c.z[l] = z;
            c.a[l + 1] = a;
        }
        return c;
    }

    @Override
    public double predict(double[] x) {
        int L = layers.length - 1;
        double[] cur = x;
        double[] next = null;
        for (int l = 0; l < L; l++) {
            int out = layers[l + 1];
            next = new double[out];
            boolean output = (l == L - 1);
            for (int i = 0; i < out; i++) {
                double s = biases[l][i];
                double[] w = weights[l][i];
                // The sum runs over the previous layer's actual length, so an input longer than a
                // weight row throws, and a shorter one uses only the leading weights.
                for (int j = 0; j < cur.length; j++) s += w[j] * cur[j];
                next[i] = output ? sigmoid(s) : (s > 0.0 ? s : 0.0);
            }
            cur = next;
        }
        double p = cur[0];

        // Clamps to [1e-7, 0.9999999] so callers never receive exactly 0 or 1;
        // sigmoid(20)≈0.999999998 comes back as 0.9999999.
        if (p < 1e-7) p = 1e-7;
        if (p > 0.9999999) p = 0.9999999;
        return p;
    }

    private static double sigmoid(double x) {
        // Each branch keeps the exp argument at or below zero, so e stays in (0,1]; using e/(1+e)
        // with x=1000 would give Infinity/Infinity, which is NaN.
        if (x >= 0) {
            double e = Math.exp(-x);
            return 1.0 / (1.0 + e);
        } else {
            double e = Math.exp(x);
            return e / (1.0 + e);
        }
    }
}
