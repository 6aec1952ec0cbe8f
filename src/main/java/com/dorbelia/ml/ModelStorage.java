/*
 * Saves a trained network with its normalizer statistics, training settings and test metrics as
 * one pretty-printed JSON file, and rebuilds a model and normalizer from that file. save reads the
 * current file to number the new version, writes a temporary file, then moves it over the target.
 * save, loadMetaOnly and load are synchronized on this instance, so a save's read, number and
 * write steps do not interleave with another call through the same object.
 */
package com.dorbelia.ml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorbelia.features.Normalizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ModelStorage {
    private final File file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public ModelStorage(File dataFolder, String relativePath) {
        this.file = new File(dataFolder, relativePath);
    }

    public File getFile() {
        return file;
    }

    /**
     * Mirrors the JSON layout; Gson fills fields by name, and fields missing from the file keep
     * these initializers because the class has a no-argument constructor.
     */
    public static class StoredModel {
        public int version = 1;
        public long trainedAt = System.currentTimeMillis();
        public String modelId = "killaura";

        public int[] layers;
        public double[][][] weights;
        public double[][] biases;

        public double[] normMean;
        public double[] normStd;

        /**
         * load rebuilds nothing from the training settings and results; it only passes them on in
         * the bundle's meta.
         */
        public int[] hidden;
        public double learningRate;
        public int epochs;
        public int batchSize;
        public double l2;
        public long seed;

        public int trainSize;
        public int valSize;
        public int testSize;
        public int killAuraTotal;
        public int legitTotal;
        public boolean sessionSplit;
        public int epochsRun;
        public double bestValF1;
        public double accuracy;
        public double precision;
        public double recall;
        public double f1;
        public long[][] confusion;
        public String note = "";
    }

    public synchronized int save(MlpModel model, Normalizer norm, ModelTrainer.TrainConfig cfg, ModelTrainer.TrainResult result) {
        StoredModel prev = loadMetaOnly();
        // A missing or unreadable file restarts numbering at 1; otherwise a file holding version 3
        // makes this save write and return 4.
        int nextVersion = (prev == null) ? 1 : prev.version + 1;
        StoredModel sm = new StoredModel();
        sm.version = nextVersion;
        sm.trainedAt = System.currentTimeMillis();
        sm.modelId = model.id();
        sm.layers = model.getLayers();
        // The model's weight and bias arrays go into the record as they are, not copied, and are
        // serialized from there.
        sm.weights = model.getWeights();
        sm.biases = model.getBiases();

        sm.normMean = norm.getMean();
        sm.normStd = norm.getStd();

        sm.hidden = cfg.hidden.clone();
        sm.learningRate = cfg.learningRate;
        sm.epochs = cfg.epochs;
        sm.batchSize = cfg.batchSize;
        sm.l2 = cfg.l2;
        sm.seed = cfg.seed;

        sm.trainSize = result.trainSize;
        sm.valSize = result.valSize;
        sm.testSize = result.testSize;
        sm.killAuraTotal = result.killAuraTotal;
        sm.legitTotal = result.legitTotal;
        sm.sessionSplit = result.sessionSplit;
        sm.epochsRun = result.epochsRun;
        sm.bestValF1 = result.bestValF1;
        sm.accuracy = result.accuracy;
        sm.precision = result.precision;
        sm.recall = result.recall;
        sm.f1 = result.f1;
        sm.confusion = result.confusion;
        sm.note = result.note == null ? "" : result.note;

        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            // write to a temp file first, then swap it in
            File tmp = new File(parent, file.getName() + ".tmp");
            // Opening with append set to false truncates any temp file left behind by an earlier
            // failed save.
            FileOutputStream fos = new FileOutputStream(tmp, false);
            try {
                OutputStreamWriter w = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                BufferedWriter bw = new BufferedWriter(w);
                gson.toJson(sm, bw);
                // The writer chain is flushed before the underlying stream is closed, because
                // closing fos alone would drop text still held in the BufferedWriter.
                bw.flush();
            } finally {
                fos.close();
            }
            // The temp file replaces the old one in a single move, so a failed move leaves the
            // previous model in place.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // A model that was not written has no version; the caller reports the failure.
            throw new IllegalStateException("Could not save the model to " + file.getPath() + ": " + e, e);
        }
        return nextVersion;
    }

    public synchronized StoredModel loadMetaOnly() {
        // Returns null when the file is absent and, through the catch, when it cannot be read or
        // parsed.
        if (!file.exists()) return null;
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader r = new InputStreamReader(fis, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(r)) {

            return gson.fromJson(br, StoredModel.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null if the file is missing or unparseable, if layers or weights are absent, if the
     * normalizer's size differs from the model's input width, or if building throws; a stored null
     * modelId falls back to "killaura".
     */
    public synchronized LoadedBundle load() {
        StoredModel sm = loadMetaOnly();
        if (sm == null || sm.layers == null || sm.weights == null) return null;
        try {
            MlpModel m = new MlpModel(sm.modelId == null ? "killaura" : sm.modelId, sm.layers);
            m.setWeights(sm.weights);
            m.setBiases(sm.biases);
            Normalizer n = new Normalizer();
            n.setMean(sm.normMean);
            n.setStd(sm.normStd);
            if (n.size() != m.featureSize()) return null;
            LoadedBundle b = new LoadedBundle();
            b.model = m;
            b.normalizer = n;
            b.meta = sm;
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Result of load: the rebuilt model, its normalizer, and the full stored record for metrics
     * and settings.
     */
    public static class LoadedBundle {
        public MlpModel model;
        public Normalizer normalizer;
        public StoredModel meta;
    }

    /**
     * Builds three display lines: the version with its training time from Date.toString, the layer
     * widths, and the test metrics at three decimals, so an accuracy of 0.91234 shows as 0.912.
     */
    public static List<String> describe(StoredModel sm) {
        List<String> out = new ArrayList<>();
        out.add("model v" + sm.version + " trained " + new Date(sm.trainedAt));
        out.add("layers=" + Arrays.toString(sm.layers));
        out.add("test acc=" + String.format("%.3f", sm.accuracy)
                + " P=" + String.format("%.3f", sm.precision)
                + " R=" + String.format("%.3f", sm.recall)
                + " F1=" + String.format("%.3f", sm.f1));
        return out;
    }
}
