/*
 * Checks ModelTrainer's refusal of unusable datasets, its train/validation/test split by whole
 * sessions with a per-sequence fallback, and ModelStorage's version numbering and width check on
 * load.
 */
package com.dorbelia.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorbelia.data.CombatFrame;
import com.dorbelia.data.Label;
import com.dorbelia.data.RecordedSequence;
import com.dorbelia.features.FeatureExtractor;
import com.dorbelia.features.Normalizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelRulesTest {

    /** count sequences per session; KILLAURA ones turn fast, LEGIT ones slowly. */
    static List<RecordedSequence> data(int sessions, int perSession, Label label) {
        // Each session id is label plus index, so all sequences of one call and index share a
        // session; for example a KILLAURA frame with i = 0 and f = 4 turns 90 + 0 + 1 = 91
        // degrees, against 3 for LEGIT.
        List<RecordedSequence> out = new ArrayList<RecordedSequence>();
        for (int s = 0; s < sessions; s++) {
            for (int i = 0; i < perSession; i++) {
                List<CombatFrame> frames = new ArrayList<CombatFrame>();
                for (int f = 0; f < FeatureExtractor.WINDOW_SIZE; f++) {
                    CombatFrame frame = new CombatFrame();
                    frame.deltaYaw = (label == Label.KILLAURA ? 90 : 2) + i + f % 3;
                    frames.add(frame);
                }
                out.add(new RecordedSequence(label + "-" + s, label, frames));
            }
        }
        return out;
    }

    static ModelTrainer.TrainConfig quick() {
        ModelTrainer.TrainConfig cfg = new ModelTrainer.TrainConfig();
        // A single 4-unit hidden layer and 30 epochs keep each training run short.
        cfg.hidden = new int[] { 4 };
        cfg.epochs = 30;
        return cfg;
    }

    @Test
    void trainerRefusesEmptyTinyAndOneClassData() {
        assertThrows(IllegalArgumentException.class, () -> ModelTrainer.train(new ArrayList<RecordedSequence>(), quick()));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ModelTrainer.train(data(1, 3, Label.LEGIT), quick()))
                .getMessage().startsWith("Not enough sequences (3)"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ModelTrainer.train(data(2, 5, Label.LEGIT), quick()))
                .getMessage().startsWith("Need both classes. Have KILLAURA=0 LEGIT=10"));
        List<RecordedSequence> invalid = data(1, 4, Label.KILLAURA);
        for (RecordedSequence s : invalid) s.frames.remove(0);
        invalid.addAll(data(1, 4, Label.LEGIT));
        // Dropping one frame from each KILLAURA sequence makes it invalid, so those four are not
        // counted and only LEGIT=4 remains.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ModelTrainer.train(invalid, quick()))
                .getMessage().startsWith("Need both classes. Have KILLAURA=0 LEGIT=4"));
    }

    @Test
    void trainerSplitsWholeSessionsPerClassAndFallsBackToStratifiedSequences() {
        List<RecordedSequence> bySession = data(4, 3, Label.KILLAURA);
        bySession.addAll(data(4, 3, Label.LEGIT));
        // Four sessions per class are split whole, 2/1/1 per class, so the sizes are 12, 6 and 6
        // with no note.
        ModelTrainer.TrainResult r = ModelTrainer.train(bySession, quick()).result;
        assertTrue(r.sessionSplit);
        assertEquals(12, r.trainSize);
        assertEquals(6, r.valSize);
        assertEquals(6, r.testSize);
        assertEquals(12, r.killAuraTotal);
        assertEquals("", r.note);

        List<RecordedSequence> twoSessions = data(1, 10, Label.KILLAURA);
        twoSessions.addAll(data(1, 10, Label.LEGIT));
        // With one session per class, splitting falls back to sequences: 20 become 12/4/4, with a
        // WARNING note.
        ModelTrainer.TrainedBundle b = ModelTrainer.train(twoSessions, quick());
        assertFalse(b.result.sessionSplit);
        assertEquals(12, b.result.trainSize);
        assertEquals(4, b.result.valSize);
        assertEquals(4, b.result.testSize);
        assertTrue(b.result.note.startsWith("WARNING"));
        // The yaw gap makes the classes easy to separate, so test accuracy is exactly 1.0.
        assertEquals(1.0, b.result.accuracy);
        assertEquals(354, b.model.featureSize());

        List<RecordedSequence> oneKaSession = data(1, 6, Label.KILLAURA);
        oneKaSession.addAll(data(3, 6, Label.LEGIT));
        r = ModelTrainer.train(oneKaSession, quick()).result;
        assertFalse(r.sessionSplit);
        // The fallback still puts samples of confusion row 1's class into the test set.
        assertTrue(r.confusion[1][0] + r.confusion[1][1] > 0);

        List<RecordedSequence> noValSessions = data(2, 6, Label.KILLAURA);
        noValSessions.addAll(data(2, 6, Label.LEGIT));
        // Two sessions per class are too few to split whole sessions, so the run falls back and
        // warns.
        r = ModelTrainer.train(noValSessions, quick()).result;
        assertFalse(r.sessionSplit);
        assertTrue(r.note.startsWith("WARNING"));
    }

    @Test
    void storageRoundTripsVersionsAndRejectsWidthMismatch(@TempDir File dir) {
        ModelTrainer.TrainConfig cfg = quick();
        List<RecordedSequence> d = data(1, 10, Label.KILLAURA);
        d.addAll(data(1, 10, Label.LEGIT));
        ModelTrainer.TrainedBundle b = ModelTrainer.train(d, cfg);
        ModelStorage storage = new ModelStorage(dir, "models/m.json");
        // Nothing has been saved yet, so load returns null; each save bumps the version by one.
        assertNull(storage.load());
        assertEquals(1, storage.save(b.model, b.normalizer, cfg, b.result));
        ModelStorage.LoadedBundle loaded = storage.load();
        double[] x = b.normalizer.normalize(FeatureExtractor.extract(d.get(0).frames));
        assertEquals(b.model.predict(x), loaded.model.predict(loaded.normalizer.normalize(FeatureExtractor.extract(d.get(0).frames))), 1e-12);
        assertEquals(b.result.f1, loaded.meta.f1);
        assertEquals(2, storage.save(b.model, b.normalizer, cfg, b.result));
        assertEquals(3, storage.save(b.model, new Normalizer(10), cfg, b.result));
        // A normalizer 10 wide does not match the 354-input model, so load returns null, while the
        // metadata still reads version 3.
        assertNull(storage.load());
        assertEquals(3, storage.loadMetaOnly().version);

        b.result.accuracy = Double.NaN;
        // A NaN accuracy makes save throw, and the version stays at 3.
        assertThrows(IllegalStateException.class, () -> storage.save(b.model, b.normalizer, cfg, b.result));
        assertEquals(3, storage.loadMetaOnly().version);
    }
}
