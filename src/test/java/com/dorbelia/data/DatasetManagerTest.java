/*
 * Checks the dataset file round trip: ordered appends on the background thread, lines built at
 * append time, a cut-off last line being skipped, the window-size validity rule and label
 * counting.
 */
package com.dorbelia.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatasetManagerTest {

    @Test
    void appendedSequencesReadBackInOrderSkippingBrokenLines(@TempDir File dir) throws Exception {
        DatasetManager ds = new DatasetManager(dir, "dataset/d.jsonl");
        assertTrue(ds.loadAll().isEmpty());
        List<CombatFrame> frames = new ArrayList<CombatFrame>();
        for (int i = 0; i < 21; i++) frames.add(new CombatFrame());
        frames.get(10).isAttack = true;
        frames.get(10).yaw = 12.5f;
        ds.appendAsync(new RecordedSequence("s1", Label.KILLAURA, frames));
        // The first line was already built by appendAsync, so this change doesn't reach it, and
        // the 12.5 yaw reads back.
        frames.get(10).yaw = 99f;
        ds.appendAsync(new RecordedSequence("s2", Label.LEGIT, frames.subList(0, 20)));
        // shutdown waits for both queued writes before the broken text is appended after them.
        ds.shutdown();
        Files.write(ds.getFile().toPath(), "{\"sessionId\":\"cut".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        DatasetManager again = new DatasetManager(dir, "dataset/d.jsonl");
        List<RecordedSequence> read = again.loadAll();
        assertEquals(2, read.size());
        RecordedSequence first = read.get(0);
        assertEquals("s1", first.sessionId);
        assertTrue(first.isValid());
        assertTrue(first.frames.get(10).isAttack);
        assertEquals(12.5f, first.frames.get(10).yaw);
        assertEquals("none", first.frames.get(0).targetId);
        assertFalse(read.get(1).isValid());
        // OTHER matches no Label, so balance leaves it out, giving KILLAURA 1 and LEGIT 0.
        read.get(1).label = "OTHER";
        Map<Label, Integer> balance = again.balance(read);
        assertEquals(1, balance.get(Label.KILLAURA));
        assertEquals(0, balance.get(Label.LEGIT));
    }
}
