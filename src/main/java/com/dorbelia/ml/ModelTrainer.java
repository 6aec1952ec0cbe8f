/*
 * Turns recorded sequences into feature rows, splits them into train, validation and test sets,
 * fits a normalizer on the train rows only, trains a multilayer perceptron with a single sigmoid
 * output using mini-batch Adam, and scores it on the test set. The train method drives the whole
 * flow. It first picks a session-grouped split or a per-class sequence split. It then calls
 * adamTrain, which writes the best validation F1 and the epoch count into two static one-slot
 * arrays that train reads right afterwards. The returned bundle pairs the model with the
 * normalizer its inputs were scaled by during training. formatResult renders a TrainResult as chat
 * lines.
 */
package com.dorbelia.ml;

import com.dorbelia.data.Label;
import com.dorbelia.data.RecordedSequence;
import com.dorbelia.features.FeatureExtractor;
import com.dorbelia.features.Normalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Trains a BINARY KILLAURA detector (LEGIT vs KILLAURA).
 *
 *  Data-leak-free split: sequences are grouped by sessionId. Sequences from
 *  one player / one session must ALL land in the same bucket, otherwise the
 *  network would memorise specific players instead of generalising.
 *  When there are too few labelled sessions we fall back to a stratified random
 *  sequence split (a warning is reported in that case).
 *
 *  Optimizer: Adam. Loss: binary cross-entropy. Regularisation: L2.
 *  Early stopping by best F1 on the validation split. */
public final class ModelTrainer {
    /**
     * Only static methods are used, so no instance is ever created.
     */
    private ModelTrainer() {}

    /**
     * The test fraction is not stored; it is derived as 1 - trainFraction - valFraction, which is
     * 0.15 with the defaults.
     */
    public static class TrainConfig {
        /**
         * Widths of the hidden layers only; train prepends the feature count and appends a single
         * output unit.
         */
        public int[] hidden = new int[]{64, 32};
        public double learningRate = 1e-3;
        /**
         * Upper bound only; early stopping can end training sooner.
         */
        public int epochs = 250;
        /**
         * The last batch of an epoch may be smaller, and its gradients are averaged over its real
         * size.
         */
        public int batchSize = 32;
        public double l2 = 1e-4;          // L2 weight decay
        /**
         * Number of consecutive epochs without a better validation score before training stops.
         */
        public int patience = 20;         // early-stop patience (epochs)
        /**
         * Seeds every shuffle and is passed to He initialisation; the offsets +1, +2, +3, +7 and
         * +99 give each random stream its own sequence.
         */
        public long seed = 42L;
        public double trainFraction = 0.70;
        public double valFraction = 0.15; // testFraction = 1 - train - val
    }

    public static class TrainResult {
        public int trainSize;
        public int valSize;
        public int testSize;
        /**
         * Totals count valid sequences before splitting, so they cover all three partitions.
         */
        public int killAuraTotal;
        public int legitTotal;
        public boolean sessionSplit;      // true = leak-free split by session
        public int epochsRun;
        /**
         * Validation F1 at the best-scoring epoch, clamped to at least 0.
         */
        public double bestValF1;
        public double accuracy;
        public double precision;
        public double recall;
        public double f1;
        /** confusion[actual][predicted]; 0=LEGIT,1=KILLAURA */
        public long[][] confusion = new long[2][2];
        public String note = "";
        /**
         * Each pair reads actual-LEGIT/actual-KILLAURA for one predicted class, so "pred
         * LEGIT=8/2" means 8 legit and 2 killaura sequences were predicted LEGIT.
         */
        public String confusionString() {
            return "pred LEGIT=" + confusion[0][0] + "/" + confusion[1][0]
                    + " pred KILLAURA=" + confusion[0][1] + "/" + confusion[1][1]
                    + " (rows: actual LEGIT/KILLAURA)";
        }
    }

    public static class TrainedBundle {
        public MlpModel model;
        public Normalizer normalizer;
        public TrainResult result;
    }

    /**
     * x holds raw, unnormalized features; y is 1 for KILLAURA and 0 for every other label.
     */
    private static class Row { double[] x; int y; String session; }

    /**
     * Throws IllegalArgumentException for a null or empty list, fewer than 4 valid sequences, a
     * missing class, or an empty train or test set after splitting.
     */
    public static TrainedBundle train(List<RecordedSequence> data, TrainConfig cfg) {
        if (data == null || data.isEmpty()) throw new IllegalArgumentException("Dataset is empty. Record with /uac rec and /uac reclegit first.");
        List<Row> rows = new ArrayList<>(data.size());
        int ka = 0, legit = 0;
        for (RecordedSequence s : data) {
            // Invalid sequences are dropped without being counted in either class total.
            if (!s.isValid()) continue;
            Row r = new Row();
            r.x = FeatureExtractor.extract(s.frames);
            r.y = (s.labelEnum() == Label.KILLAURA) ? 1 : 0;
            // Sequences without a session id share the "default" key, so they all count as one
            // session.
            r.session = s.sessionId == null ? "default" : s.sessionId;
            rows.add(r);
            if (r.y == 1) ka++; else legit++;
        }
        if (rows.size() < 4) throw new IllegalArgumentException("Not enough sequences (" + rows.size() + "). Need at least 4.");
        if (ka == 0 || legit == 0) throw new IllegalArgumentException("Need both classes. Have KILLAURA=" + ka + " LEGIT=" + legit
                + ". Use /uac rec <nick> and /uac reclegit <nick>.");

        // group by session
        Map<String, List<Row>> bySession = new LinkedHashMap<>();
        // A LinkedHashMap keeps sessions in first-seen order, so the seeded shuffles below see the
        // same input order on every run with the same data.
        for (Row r : rows) bySession.computeIfAbsent(r.session, k -> new ArrayList<>()).add(r);

        List<Row> train, val, test;
        boolean sessionSplit;
        // Session-grouped split needs at least 3 sessions, with each class in at least two of them;
        // otherwise fall back to a stratified SEQUENCE split and warn.
        if (bySession.size() >= 3 && hasBothClassesInAtLeastTwoSessions(bySession)) {
            sessionSplit = true;
            train = new ArrayList<>(); val = new ArrayList<>(); test = new ArrayList<>();
            // Split KA and LEGIT sessions independently so each class is spread over the partitions.
            List<String> kaS = sessionsOf(bySession, 1);
            List<String> legS = sessionsOf(bySession, 0);
            // Each class list gets its own Random, so the KILLAURA and LEGIT sessions are permuted
            // independently.
            Collections.shuffle(kaS, new Random(cfg.seed));
            Collections.shuffle(legS, new Random(cfg.seed + 7));
            // sessionsOf puts every session in exactly one of the two lists, so a session's rows
            // never span partitions at this point.
            distributeSessions(kaS, bySession, train, val, test, cfg);
            distributeSessions(legS, bySession, train, val, test, cfg);
            // Rows arrive grouped by class and session; shuffling mixes them before the
            // val-borrowing step below takes rows from the end of train.
            Collections.shuffle(train, new Random(cfg.seed + 1));
            Collections.shuffle(val, new Random(cfg.seed + 2));
            Collections.shuffle(test, new Random(cfg.seed + 3));
            // re-split if any partition ended up empty; sessions may then span partitions, so the
            // split no longer counts as leak-free
            if (repairSplit(train, val, test, bySession)) sessionSplit = false;
        } else {
            sessionSplit = false;
            List<Row> shuffled = new ArrayList<>(rows);
            // Shuffling before the per-class split makes each class's partitions a random sample
            // rather than the first and last recordings.
            Collections.shuffle(shuffled, new Random(cfg.seed));
            List<Row> pos = new ArrayList<>(), neg = new ArrayList<>();
            for (Row r : shuffled) (r.y == 1 ? pos : neg).add(r);
            train = new ArrayList<>(); val = new ArrayList<>(); test = new ArrayList<>();
            stratifiedInto(pos, train, val, test, cfg);
            stratifiedInto(neg, train, val, test, cfg);
            Collections.shuffle(train, new Random(cfg.seed + 1));
            Collections.shuffle(val, new Random(cfg.seed + 2));
            Collections.shuffle(test, new Random(cfg.seed + 3));
        }

        // The test set must be non-empty for the final metrics, and the train set must be
        // non-empty for the normalizer and the input width.
        if (train.isEmpty() || test.isEmpty()) throw new IllegalArgumentException("Split produced an empty train/test set. Record more sessions.");
        // Borrow a few train samples when val is empty so early stopping has data to score.
        if (val.isEmpty()) {
            // Moves one tenth of train, at least 1 row, but never shrinks train below 2. With 25
            // train rows, 2 move; with 3 rows, 1 moves; with 2 rows, none move and val stays
            // empty.
            int moveVal = Math.max(1, train.size() / 10);
            for (int i = 0; i < moveVal && train.size() > 2; i++)
                val.add(train.remove(train.size() - 1));
        }

        // normalizer over TRAIN ONLY
        List<double[]> trainRaw = new ArrayList<>(train.size());
        for (Row r : train) trainRaw.add(r.x);
        Normalizer norm = new Normalizer();
        // Fitting on train rows only keeps validation and test statistics out of the scaling.
        norm.fit(trainRaw);

        List<double[]> trX = normed(train, norm);
        int[] trY = labels(train);
        List<double[]> vaX = normed(val, norm);
        int[] vaY = labels(val);
        List<double[]> teX = normed(test, norm);
        int[] teY = labels(test);

        // Input width comes from the first train row, which exists because train was checked
        // non-empty. If extract returned 20 values, the defaults would give layers {20, 64, 32,
        // 1}.
        int feat = trX.get(0).length;
        int[] layers = new int[cfg.hidden.length + 2];
        layers[0] = feat;
        for (int i = 0; i < cfg.hidden.length; i++) layers[i + 1] = cfg.hidden[i];
        layers[layers.length - 1] = 1;

        MlpModel model = new MlpModel("killaura", layers);
        model.initHe(cfg.seed);

        TrainResult res = new TrainResult();
        res.trainSize = train.size(); res.valSize = val.size(); res.testSize = test.size();
        res.killAuraTotal = ka; res.legitTotal = legit; res.sessionSplit = sessionSplit;

        // Updates the arrays returned by getWeights and getBiases, copies the best epoch's values
        // back into them, and fills the static holders read below.
        adamTrain(model, trX, trY, vaX, vaY, cfg);

        // evaluate on test
        long tp = 0, tn = 0, fp = 0, fn = 0;
        for (int i = 0; i < teX.size(); i++) {
            double p = model.predict(teX.get(i));
            // A score of 0.5 or more counts as KILLAURA, the same cut used by f1 and accuracy
            // during validation.
            int pred = p >= 0.5 ? 1 : 0;
            int actual = teY[i];
            res.confusion[actual][pred]++;
            if (actual == 1 && pred == 1) tp++;
            else if (actual == 0 && pred == 0) tn++;
            else if (actual == 0 && pred == 1) fp++;
            else fn++;
        }
        // With tp=8, fp=2 and fn=8, precision is 0.8, recall is 0.5 and F1 is 2·0.4/1.3 ≈ 0.615;
        // each zero denominator yields 0 instead of dividing.
        res.accuracy = (double) (tp + tn) / Math.max(1, teX.size());
        res.precision = (tp + fp) == 0 ? 0 : (double) tp / (tp + fp);
        res.recall = (tp + fn) == 0 ? 0 : (double) tp / (tp + fn);
        res.f1 = (res.precision + res.recall) == 0 ? 0 : 2 * res.precision * res.recall / (res.precision + res.recall);
        // These holders were written by the adamTrain call above, so reading them earlier would
        // return the previous run's values.
        res.bestValF1 = bestValF1Holder[0];
        res.epochsRun = epochsRunHolder[0];
        if (!sessionSplit) res.note = "WARNING: too few labelled sessions per class — fell back to a sequence split. Record more sessions (/uac rec / reclegit on different players/times) for a leak-free evaluation.";

        TrainedBundle b = new TrainedBundle();
        b.model = model; b.normalizer = norm; b.result = res;
        return b;
    }

    /**
     * Static slots that adamTrain writes and train reads; they are shared by every call of train.
     */
    private static final double[] bestValF1Holder = new double[1];
    private static final int[] epochsRunHolder = new int[1];

    private static List<double[]> normed(List<Row> rows, Normalizer n) {
        List<double[]> o = new ArrayList<>(rows.size());
        for (Row r : rows) o.add(n.normalize(r.x));
        return o;
    }
    private static int[] labels(List<Row> rows) {
        int[] o = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) o[i] = rows.get(i).y;
        return o;
    }

    /**
     * A mixed session counts toward both classes. Sessions A{KA}, B{KA, LEGIT} and C{LEGIT} give
     * ka=2 and legit=2, so this returns true.
     */
    private static boolean hasBothClassesInAtLeastTwoSessions(Map<String, List<Row>> bySession) {
        int ka = 0, legit = 0;
        for (List<Row> l : bySession.values()) {
            boolean k = false, g = false;
            for (Row r : l) { if (r.y == 1) k = true; else g = true; }
            if (k) ka++;
            if (g) legit++;
        }
        return ka >= 2 && legit >= 2 && bySession.size() >= 3;
    }

    /**
     * Assigns each session by majority label, with ties going to KILLAURA. A session with 2
     * KILLAURA rows out of 4 gives 4 >= 4, so it is listed under 1, and its LEGIT rows travel with
     * it.
     */
    private static List<String> sessionsOf(Map<String, List<Row>> bySession, int labelTo) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : bySession.entrySet()) {
            int pos = 0; for (Row r : e.getValue()) if (r.y == 1) pos++;
            int majority = (pos * 2 >= e.getValue().size()) ? 1 : 0;
            if (majority == labelTo) out.add(e.getKey());
        }
        return out;
    }

    /** Distribute an already-class-filtered list of sessions into train/val/test. Each
     *  partition therefore inherits sessions of this class only (homogeneous). */
    private static void distributeSessions(List<String> sessions, Map<String, List<Row>> bySession,
                                           List<Row> train, List<Row> val, List<Row> test, TrainConfig cfg) {
        int n = sessions.size();
        if (n == 0) return;
        int nTest, nVal;
        // need at least 1 test and 1 val when possible
        if (n >= 3) {
            // With n=20 sessions and the defaults, nTest=3 and nVal=3, leaving 14 for train; with
            // n=3 both round to 0 and are raised to 1, giving 1/1/1.
            nTest = Math.max(1, (int) Math.round(n * (1.0 - cfg.trainFraction - cfg.valFraction)));
            // The loops below act only when val and test would leave no session for train,
            // shrinking val before test.
            nVal = Math.max(1, (int) Math.round(n * cfg.valFraction));
            while (nTest + nVal >= n && nVal > 1) nVal--;
            while (nTest + nVal >= n && nTest > 1) nTest--;
        } else if (n == 2) {
            // Two sessions give one to train and one to test; a single session goes to train
            // alone.
            nTest = 1; nVal = 0;
        } else { // n==1
            nTest = 0; nVal = 0;
        }
        for (int i = 0; i < n; i++) {
            List<Row> grp = bySession.get(sessions.get(i));
            // Positions in the shuffled list decide the partition: train first, then val, then
            // test at the end.
            if (i < n - nTest - nVal) train.addAll(grp);
            else if (i < n - nTest) val.addAll(grp);
            else test.addAll(grp);
        }
    }

    /** If a split category ended up empty (tiny dataset), re-split all sequences
     *  70/15/15 in their current order (best-effort fallback) and return true. */
    private static boolean repairSplit(List<Row> train, List<Row> val, List<Row> test,
                                    Map<String, List<Row>> bySession) {
        // Rows are re-split only when a partition is empty; otherwise the session split is kept as
        // is.
        if (!train.isEmpty() && !val.isEmpty() && !test.isEmpty()) return false;
        // Rows are concatenated in train, val, test order and cut by position, so sessions can now
        // span partitions.
        List<Row> all = new ArrayList<>(); all.addAll(train); all.addAll(val); all.addAll(test);
        train.clear(); val.clear(); test.clear();
        int n = all.size();
        // The fractions here are fixed at 0.70 and 0.15, not read from TrainConfig. With n=10 the
        // cut is 7/1/2; with n=4, a=2 and b=1, giving 2/1/1.
        int a = Math.max(1, (int) (n * 0.70));
        int b = Math.max(1, (int) (n * 0.15));
        for (int i = 0; i < n; i++) {
            if (i < a) train.add(all.get(i));
            else if (i < a + b) val.add(all.get(i));
            else test.add(all.get(i));
        }
        return true;
    }

    /** Split one class's rows into train/val/test by fractions (always ≥1 test when possible). */
    private static void stratifiedInto(List<Row> cls, List<Row> train, List<Row> val, List<Row> test, TrainConfig cfg) {
        int n = cls.size();
        // With n=20 the defaults give 14/3/3. With n=3 the result is 1/1/1. With n=2 the reset
        // gives 1 train and 1 test. With n=1 the single row goes to test, not train.
        int nTest = Math.max(1, (int) Math.round(n * (1.0 - cfg.trainFraction - cfg.valFraction)));
        int nVal = Math.max(1, (int) Math.round(n * cfg.valFraction));
        if (nTest + nVal >= n) { nTest = 1; nVal = (n > 2) ? 1 : 0; }
        for (int i = 0; i < n; i++) {
            if (i < n - nTest - nVal) train.add(cls.get(i));
            else if (i < n - nTest) val.add(cls.get(i));
            else test.add(cls.get(i));
        }
    }

    /** Adam + L2 + early stopping on F1. Restores best-val parameters at the end. */
    private static void adamTrain(MlpModel model, List<double[]> trX, int[] trY, List<double[]> vaX, int[] vaY, TrainConfig cfg) {
        // L is the number of weight layers; W[l] has one row per output unit and one column per
        // input unit.
        int L = model.getLayers().length - 1;
        double[][][] W = model.getWeights();
        double[][] B = model.getBiases();
        // Adam moments
        double[][][] mW = new double[L][][], vW = new double[L][][];
        double[][] mB = new double[L][], vB = new double[L][];
        for (int l = 0; l < L; l++) {
            int out = W[l].length, in = W[l][0].length;
            mW[l] = new double[out][in]; vW[l] = new double[out][in];
            mB[l] = new double[out]; vB[l] = new double[out];
        }
        double beta1 = 0.9, beta2 = 0.999, eps = 1e-8;
        int step = 0;
        // Starting at -1 makes the first evaluated epoch always the best, since scores are at
        // least 0.
        double bestF1 = -1, bestScore = -1;
        double[][][] bestW = null;
        double[][] bestB = null;
        int bad = 0, epochsRun = 0;
        Random rnd = new Random(cfg.seed + 99);

        int n = trX.size();
        for (int epoch = 0; epoch < cfg.epochs; epoch++) {
            epochsRun = epoch + 1;
            // shuffle train order
            int[] idx = new int[n];
            for (int i = 0; i < n; i++) idx[i] = i;
            // A Fisher–Yates shuffle of indices gives a fresh sample order each epoch.
            for (int i = n - 1; i > 0; i--) { int j = rnd.nextInt(i + 1); int t = idx[i]; idx[i] = idx[j]; idx[j] = t; }

            for (int s = 0; s < n; s += cfg.batchSize) {
                int e = Math.min(n, s + cfg.batchSize);
                int bs = e - s;
                // batch gradients
                double[][][] gW = new double[L][][];
                double[][] gB = new double[L][];
                // Gradient accumulators are reset for each batch.
                for (int l = 0; l < L; l++) { int out = W[l].length, in = W[l][0].length; gW[l] = new double[out][in]; gB[l] = new double[out]; }
                for (int k = s; k < e; k++) {
                    double[] x = trX.get(idx[k]);
                    int y = trY[idx[k]];
                    MlpModel.Cache c = model.forwardCache(x);
                    // c.a[L][0] is the network output; c.a[l] is the input to weight layer l.
                    double p = c.a[L][0];
                    // The output is kept within [1e-7, 0.9999999] before forming the gradient p -
                    // y.
                    if (p < 1e-7) p = 1e-7;
                    if (p > 0.9999999) p = 0.9999999;
                    // dL/dz for sigmoid + BCE = p - y
                    double[] delta = new double[]{p - y};
                    // Weights are only changed after the whole batch, so every sample in it
                    // back-propagates through the same W.
                    for (int l = L - 1; l >= 0; l--) {
                        double[] aPrev = c.a[l];
                        for (int i = 0; i < gB[l].length; i++) {
                            gB[l][i] += delta[i];
                            for (int j = 0; j < aPrev.length; j++) gW[l][i][j] += delta[i] * aPrev[j];
                        }
                        if (l > 0) {
                            double[] prevDelta = new double[model.getLayers()[l]];
                            for (int j = 0; j < prevDelta.length; j++) {
                                double sum = 0;
                                for (int i = 0; i < delta.length; i++) sum += W[l][i][j] * delta[i];
                                // The backward pass treats hidden units as ReLU: the derivative is
                                // 1 when the pre-activation is positive, else 0.
                                double dz = (c.z[l - 1][j] > 0) ? 1 : 0;
                                prevDelta[j] = sum * dz;
                            }
                            delta = prevDelta;
                        }
                    }
                }
                // Adam update
                step++;
                // step counts batches across all epochs. At step 1, bc1=0.1 and bc2=0.001, which
                // rescales the still-small moment averages.
                double bc1 = 1 - Math.pow(beta1, step), bc2 = 1 - Math.pow(beta2, step);
                for (int l = 0; l < L; l++) {
                    for (int i = 0; i < W[l].length; i++) {
                        // Bias gradients are batch means with no L2 term.
                        double gb = gB[l][i] / bs;
                        mB[l][i] = beta1 * mB[l][i] + (1 - beta1) * gb;
                        vB[l][i] = beta2 * vB[l][i] + (1 - beta2) * gb * gb;
                        double mh = mB[l][i] / bc1, vh = vB[l][i] / bc2;
                        B[l][i] -= cfg.learningRate * mh / (Math.sqrt(vh) + eps);
                        for (int j = 0; j < W[l][i].length; j++) {
                            // L2 adds l2·w to the mean data gradient before the moment updates, so
                            // Adam scales it like the data gradient.
                            double gw = gW[l][i][j] / bs + cfg.l2 * W[l][i][j];
                            mW[l][i][j] = beta1 * mW[l][i][j] + (1 - beta1) * gw;
                            vW[l][i][j] = beta2 * vW[l][i][j] + (1 - beta2) * gw * gw;
                            double mhw = mW[l][i][j] / bc1, vhw = vW[l][i][j] / bc2;
                            W[l][i][j] -= cfg.learningRate * mhw / (Math.sqrt(vhw) + eps);
                        }
                    }
                }
            }
            // F1 on val for early stopping; tie-break on accuracy so a single-class
            // split (F1=0 always) still keeps the best-epoch weights instead of the last.
            double f1 = f1(model, vaX, vaY);
            double acc = accuracy(model, vaX, vaY);
            // Accuracy adds at most 0.001, so any F1 gain larger than that wins. For example, F1
            // 0.80 with accuracy 0.90 scores 0.8009.
            double score = f1 + 1e-3 * acc;
            if (score > bestScore + 1e-9) {
                bestScore = score;
                bestF1 = f1;
                // Deep copies keep the snapshot unchanged by later updates.
                bestW = copyW(W); bestB = copyB(B);
                bad = 0;
            } else {
                bad++;
                // With patience 20 and the best score at epoch 30, epochs 31–50 fail to improve
                // and training stops with epochsRun=50.
                if (bad >= cfg.patience) break;
            }
        }
        // bestW stays null only if no epoch ran; otherwise the best epoch's weights and biases
        // overwrite the last ones in place.
        if (bestW != null) { for (int l = 0; l < L; l++) { for (int i = 0; i < W[l].length; i++) System.arraycopy(bestW[l][i], 0, W[l][i], 0, W[l][i].length); System.arraycopy(bestB[l], 0, B[l], 0, B[l].length); } }
        // bestF1 is still -1 only when no epoch ran, so it is reported as 0.
        bestValF1Holder[0] = Math.max(0, bestF1);
        epochsRunHolder[0] = epochsRun;
    }

    private static double accuracy(MlpModel model, List<double[]> xs, int[] ys) {
        // An empty validation set scores 0, so every epoch after the first fails to improve and
        // stops after patience epochs.
        if (xs.isEmpty()) return 0;
        int ok = 0;
        for (int i = 0; i < xs.size(); i++) {
            int pred = model.predict(xs.get(i)) >= 0.5 ? 1 : 0;
            if (pred == ys[i]) ok++;
        }
        return (double) ok / xs.size();
    }

    /**
     * True negatives are not needed. With no positives actual or predicted, F1 is 0, which is why
     * adamTrain adds accuracy as a tie-break.
     */
    private static double f1(MlpModel model, List<double[]> xs, int[] ys) {
        if (xs.isEmpty()) return 0;
        long tp = 0, fp = 0, fn = 0;
        for (int i = 0; i < xs.size(); i++) {
            int pred = model.predict(xs.get(i)) >= 0.5 ? 1 : 0;
            if (ys[i] == 1 && pred == 1) tp++;
            else if (ys[i] == 0 && pred == 1) fp++;
            else if (ys[i] == 1 && pred == 0) fn++;
        }
        double prec = (tp + fp) == 0 ? 0 : (double) tp / (tp + fp);
        double rec = (tp + fn) == 0 ? 0 : (double) tp / (tp + fn);
        return (prec + rec) == 0 ? 0 : 2 * prec * rec / (prec + rec);
    }

    private static double[][][] copyW(double[][][] w) {
        double[][][] c = new double[w.length][][];
        for (int l = 0; l < w.length; l++) {
            c[l] = new double[w[l].length][];
            // Each row is cloned so later in-place updates of W leave the copy intact.
            for (int i = 0; i < w[l].length; i++) c[l][i] = w[l][i].clone();
        }
        return c;
    }
    private static double[][] copyB(double[][] b) { double[][] c = new double[b.length][]; for (int l = 0; l < b.length; l++) c[l] = b[l].clone(); return c; }

    /**
     * Each line starts with a section-sign formatting code for chat output; modelVersion is only
     * printed.
     */
    public static List<String> formatResult(TrainResult r, int modelVersion) {
        List<String> lines = new ArrayList<>();
        lines.add("§6[UAC] §fTraining finished (model v" + modelVersion + ")");
        lines.add("§7Samples: train=" + r.trainSize + " val=" + r.valSize + " test=" + r.testSize
                + " (KILLAURA=" + r.killAuraTotal + " LEGIT=" + r.legitTotal + ")");
        lines.add("§7Split: " + (r.sessionSplit ? "session-grouped (leak-free)" : "stratified-sequence (fallback)"));
        lines.add("§7Epochs: " + r.epochsRun + " bestValF1=" + String.format("%.3f", r.bestValF1));
        lines.add("§7Test acc=" + String.format("%.3f", r.accuracy) + " precision=" + String.format("%.3f", r.precision)
                + " recall=" + String.format("%.3f", r.recall) + " F1=" + String.format("%.3f", r.f1));
        // An entry such as LEGIT->KA counts actual LEGIT sequences that were predicted KILLAURA.
        lines.add("§7Confusion [actual\\pred]: LEGIT->LEGIT=" + r.confusion[0][0] + " LEGIT->KA=" + r.confusion[0][1]
                + " KA->LEGIT=" + r.confusion[1][0] + " KA->KA=" + r.confusion[1][1]);
        // The warning line is added only when a note was set, which train does only for a
        // non-session split.
        if (r.note != null && !r.note.isEmpty()) lines.add("§e" + r.note);
        return lines;
    }
}
